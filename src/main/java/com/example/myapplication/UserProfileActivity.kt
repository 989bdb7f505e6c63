/*
 * Shows the user's profile screen: name, ID, VIP tag, title, and coin and ticket counts, with taps
 * routed to login, reading history, membership, sharing, logout and a four-item bottom navigation
 * bar. onCreate binds views in initComponents, attaches listeners, marks the "my" tab selected and
 * calls handleUserInfo, and onResume calls handleUserInfo again on every return. handleUserInfo
 * reads the account from Intent extras or SharedPreferencesManager, then starts two
 * ComicApiService requests whose callbacks update views on the UI thread; the server counts are
 * also saved locally. The logged-out state is recognised only by the username label text, which
 * the avatar and signature handlers compare against. showRewardedVideoAd drives a rewarded-video
 * ad SDK entirely through reflection and a dynamic-proxy listener, and the ad object is kept in
 * the rewardedVideoAd field.
 */
package com.example.myapplication

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.example.myapplication.network.ComicApiService
import com.example.myapplication.util.SharedPreferencesManager
import com.example.myapplication.util.ToastManager
import java.lang.reflect.Proxy
import org.json.JSONObject

/**
 * Every lateinit view below is assigned in initComponents, which onCreate runs before
 * setupClickListeners and handleUserInfo; reading any of them earlier throws
 * UninitializedPropertyAccessException.
 */
class UserProfileActivity : AppCompatActivity() {
    // 广告位ID和广告对象
    private val PLACEMENT_ID = "YOUR_PLACEMENT_ID" // 替换为实际广告位ID
    /**
     * Typed as Any because the SDK classes are only reached by reflection. It is set in
     * showRewardedVideoAd and read from the load callback.
     */
    private var rewardedVideoAd: Any? = null // 动态存储广告对象

    private lateinit var ivAvatar: ImageView // 头像
    private lateinit var tvUsername: TextView // 用户名
    private lateinit var tvVipTag: TextView // VIP标识
    private lateinit var tvUserId: TextView // 用户ID
    private lateinit var tvSignature: TextView // 签名
    private lateinit var tvUserTitle: TextView // 用户称号
    private lateinit var tvCoinValue: TextView // 金币
    private lateinit var tvTicketValue: TextView // 月票
    private lateinit var btnLogout: Button // 退出登录
    /**
     * Typed as a plain View and bound to R.id.ll_option_item_1; it is used only for its click
     * listener, which opens ReadingHistoryActivity.
     */
    private lateinit var llReadingHistory: View // 阅读历史入口
    private lateinit var llShareButton: LinearLayout // 分享入口
    private lateinit var llMemberService: LinearLayout // 会员服务
    private lateinit var ivMorePermissions: ImageView // 更多权益
    private lateinit var llCertifiedAuthor: LinearLayout // 认证作者

    // 底部导航控件
    private lateinit var navItemHome: LinearLayout
    /**
     * Each nav item has a matching icon and text view, and setNavItemSelected keeps the selected
     * flag of all three in step.
     */
    private lateinit var navItemBookshelf: LinearLayout
    private lateinit var navItemCircle: LinearLayout
    private lateinit var navItemMy: LinearLayout
    private lateinit var navIconHome: ImageView
    private lateinit var navIconBookshelf: ImageView
    private lateinit var navIconCircle: ImageView
    private lateinit var navIconMy: ImageView
    private lateinit var navTextHome: TextView
    private lateinit var navTextBookshelf: TextView
    private lateinit var navTextCircle: TextView
    private lateinit var navTextMy: TextView

    // API服务实例
    private lateinit var comicApiService: ComicApiService

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // 隐藏标题栏
        supportActionBar?.hide()
        
        // Must come before initComponents, because findViewById only searches the layout inflated
        // here and would find none of the views otherwise.
        setContentView(R.layout.activity_user_profile)

        // Created before handleUserInfo, which uses it for the title request and the user info
        // refresh.
        comicApiService = ComicApiService()

        // 初始化组件
        initComponents()

        // 设置事件监听器
        setupClickListeners()

        // 设置默认选中：我的
        setNavItemSelected(navItemMy)

        // 检查用户信息并自动填充
        handleUserInfo()
    }



    /**
     * Decides between the logged-in and logged-out display and, when logged in, starts the two
     * server requests. onResume also calls it, so it must tolerate running repeatedly.
     */
    private fun handleUserInfo() {
        val prefsManager = SharedPreferencesManager.getInstance(this)

        // 从Intent获取信息
        var userId = intent.getStringExtra("user_id")
        var username = intent.getStringExtra("username")
        var nichen = intent.getStringExtra("nichen")
        var vip = intent.getStringExtra("vip")
        var viptime = intent.getStringExtra("viptime")
        var token = intent.getStringExtra("token")
        // -1 marks an absent extra. For example, an Intent with user_id and token but no "coin"
        // extra leaves coin at -1, and the display step below shows prefsManager.getCoin()
        // instead.
        var coin = intent.getIntExtra("coin", -1)
        var ticket = intent.getIntExtra("ticket", -1)

        // 如果Intent中没有，则从SharedPreferences获取
        if (userId.isNullOrEmpty()) {
            // The fallback runs only when the user_id extra is null or empty, and then all eight
            // values come from preferences, replacing any the Intent did carry. An Intent that has
            // user_id but no token therefore skips preferences and is shown as logged out.
            userId = prefsManager.getUserId()
            username = prefsManager.getUsername()
            nichen = prefsManager.getNichen()
            vip = prefsManager.getVip()
            viptime = prefsManager.getVipTime()
            token = prefsManager.getToken()
            coin = prefsManager.getCoin()
            ticket = prefsManager.getTicket()
        }

        // 检查用户是否已登录
        if (userId.isNullOrEmpty() || token.isNullOrEmpty()) {
            // 未登录状态：显示"立即登录"和默认信息
            tvUsername.text = "立即登录"
            // The label text set just above is the marker that handleAvatarClick and
            // handleSignatureClick compare against, so the strings must stay identical. The early
            // return below skips the title request and the server refresh.
            tvUserId.text = ""
            tvSignature.text = "登录后查看您的个人信息"
            tvVipTag.visibility = TextView.GONE
            tvUserTitle.text = ""
            tvCoinValue.text = "0"
            tvTicketValue.text = "0"
            Log.d("UserProfileActivity", "未获取到用户信息，显示登录界面")
            return
        }

        // 已登录状态：正常显示用户信息
        tvUsername.text = nichen ?: username ?: "用户"
        tvUserId.text = "ID: $userId"
        tvSignature.text = "欢迎回来，${nichen ?: username ?: "用户"}！"

        // 更新VIP状态
        updateVipStatus(vip, viptime)

        // 通过API获取用户称号
        getUserTitle(userId, token)

        // 更新金币和月票显示（-1 表示未传入，使用本地保存的值）
        updateCoinAndTicketDisplay(if (coin == -1) prefsManager.getCoin() else coin, if (ticket == -1) prefsManager.getTicket() else ticket)

        // 从服务器刷新最新的用户信息
        refreshUserInfoFromServer(userId, token)

        Log.d("UserProfileActivity", "获取到用户信息：ID=$userId, 昵称=$nichen, VIP=$vip")
    }

    // 从服务器刷新用户信息，确保获取最新的金币和月票数量
    private fun refreshUserInfoFromServer(userId: String, userToken: String) {
        // Locally known counts are already on screen at this point; this request replaces them
        // once the server answers.
        comicApiService.getUserInfo(userId, userToken,
            onSuccess = { response ->
                runOnUiThread {
                    try {
                        // A body that is not JSON or has no "code" throws here. The catch below
                        // logs it and leaves the displayed counts unchanged.
                        val jsonObject = JSONObject(response)
                        val code = jsonObject.getInt("code")
                        if (code == 1) {
                            // The user record is looked for in order: the first element of "list",
                            // then data.user, then data itself if it holds both "cion" and
                            // "ticket". For example,
                            // {"code":1,"list":[{"cion":"12","ticket":"3"}]} yields coin 12 and
                            // ticket 3.
                            val dataArray = jsonObject.optJSONArray("list")
                            val userInfoJson: JSONObject? = if (dataArray != null && dataArray.length() > 0) {
                                dataArray.getJSONObject(0)
                            } else {
                                val dataObj = jsonObject.optJSONObject("data")
                                if (dataObj != null && dataObj.has("user")) {
                                    dataObj.getJSONObject("user")
                                } else if (dataObj != null && dataObj.has("cion") && dataObj.has("ticket")) {
                                    dataObj
                                } else {
                                    null
                                }
                            }
                            
                            // When none of the three shapes matches, nothing is saved, shown or
                            // logged.
                            if (userInfoJson != null) {
                                // optString returns the text form of numeric values too, and
                                // toIntOrNull turns anything that is not a whole number into 0. So
                                // 12 gives 12, 12.5 gives "12.5" and then 0, and a missing key
                                // gives "0" and then 0.
                                val coin = userInfoJson.optString("cion", "0").toIntOrNull() ?: 0
                                val ticket = userInfoJson.optString("ticket", "0").toIntOrNull() ?: 0
                                
                                // 保存最新的金币和月票到本地
                                SharedPreferencesManager.getInstance(this).saveLoginStatus(
                                    isLoggedIn = true,
                                    coin = coin,
                                    ticket = ticket
                                )
                                
                                // 更新显示
                                updateCoinAndTicketDisplay(coin, ticket)
                                Log.d("UserProfileActivity", "从服务器刷新用户信息成功，金币：$coin, 月票：$ticket")
                            }
                        } else {
                            // Any code other than 1 only logs the server message; the on-screen
                            // counts stay as they were.
                            Log.w("UserProfileActivity", "从服务器刷新用户信息失败，错误信息：${jsonObject.optString("msg", "未知错误")}")
                        }
                    } catch (e: Exception) {
                        Log.e("UserProfileActivity", "解析用户信息响应失败：${e.message}", e)
                    }
                }
            },
            onError = { error ->
                Log.e("UserProfileActivity", "从服务器刷新用户信息网络请求失败：${error.message}", error)
            }
        )
    }

    /**
     * Only the exact string "1" counts as VIP. "0", null or any other value hides the tag. When
     * viptime is non-empty, the label becomes "VIP · " followed by that text.
     */
    private fun updateVipStatus(vip: String?, viptime: String?) {
        if (vip == "1") {
            tvVipTag.visibility = TextView.VISIBLE
            tvVipTag.text = "VIP"
            if (!viptime.isNullOrEmpty()) {
                tvVipTag.text = "VIP · $viptime"
            }
        } else {
            tvVipTag.visibility = TextView.GONE
        }

        Log.d("UserProfileActivity", "VIP状态：$vip, 有效期：$viptime")
    }

    // 更新金币和月票显示
    private fun updateCoinAndTicketDisplay(coin: Int, ticket: Int) {
        // Called first with local values and then with server values, so the last call decides
        // what is shown.
        tvCoinValue.text = coin.toString()
        tvTicketValue.text = ticket.toString()
        Log.d("UserProfileActivity", "更新金币：$coin, 月票：$ticket")
    }

    /**
     * Both outcomes are posted to the UI thread before touching the label. An empty title and a
     * failed request both clear it, so no earlier title stays on screen.
     */
    private fun getUserTitle(userId: String, userToken: String) {
        comicApiService.getUserTitle(userId, userToken,
            onSuccess = { title ->
                runOnUiThread {
                    if (title.isNotEmpty()) {
                        tvUserTitle.text = title
                    } else {
                        tvUserTitle.text = ""
                    }
                }
            },
            onError = { error ->
                runOnUiThread {
                    Log.e("UserProfileActivity", "获取用户称号失败", error)
                    tvUserTitle.text = ""
                }
            }
        )
    }

    /**
     * Each ID must exist in activity_user_profile with a view type that fits its field. Otherwise
     * findViewById yields null or a mismatched view and the assignment fails.
     */
    private fun initComponents() {
        ivAvatar = findViewById(R.id.iv_avatar)
        tvUsername = findViewById(R.id.tv_username)
        tvVipTag = findViewById(R.id.tv_vip_tag)
        tvUserId = findViewById(R.id.tv_user_id)
        tvSignature = findViewById(R.id.tv_signature)
        tvUserTitle = findViewById(R.id.tv_user_title)
        tvCoinValue = findViewById(R.id.tv_coin_value)
        tvTicketValue = findViewById(R.id.tv_ticket_value)
        btnLogout = findViewById(R.id.btn_logout)
        llReadingHistory = findViewById(R.id.ll_option_item_1)
        llShareButton = findViewById(R.id.ll_share_button)
        llMemberService = findViewById(R.id.ll_member_service)
        ivMorePermissions = findViewById(R.id.iv_more_permissions)
        llCertifiedAuthor = findViewById(R.id.ll_certified_author)

        // 底部导航控件初始化
        navItemHome = findViewById(R.id.nav_item_home)
        navItemBookshelf = findViewById(R.id.nav_item_bookshelf)
        navItemCircle = findViewById(R.id.nav_item_circle)
        navItemMy = findViewById(R.id.nav_item_my)

        navIconHome = findViewById(R.id.nav_icon_home)
        navIconBookshelf = findViewById(R.id.nav_icon_bookshelf)
        navIconCircle = findViewById(R.id.nav_icon_circle)
        navIconMy = findViewById(R.id.nav_icon_my)

        navTextHome = findViewById(R.id.nav_text_home)
        navTextBookshelf = findViewById(R.id.nav_text_bookshelf)
        navTextCircle = findViewById(R.id.nav_text_circle)
        navTextMy = findViewById(R.id.nav_text_my)
    }

    /**
     * Listeners capture the activity, so the started activities use this instance as their
     * Context.
     */
    private fun setupClickListeners() {
        // 头像点击
        ivAvatar.setOnClickListener { handleAvatarClick() }

        // 用户名点击（登录按钮）
        tvUsername.setOnClickListener { handleLoginClick() }

        // 签名点击
        tvSignature.setOnClickListener { handleSignatureClick() }

        // 退出登录
        btnLogout.setOnClickListener { handleLogout() }

        // 阅读历史
        llReadingHistory.setOnClickListener {
            startActivity(Intent(this, ReadingHistoryActivity::class.java))
        }

        // 分享
        llShareButton.setOnClickListener { handleShare() }

        // 更多权益
        ivMorePermissions.setOnClickListener {
            startActivity(Intent(this, MembershipServiceActivity::class.java))
            Log.d("UserProfileActivity", "用户点击了更多权益图标")
        }

        // 认证作者
        llCertifiedAuthor.setOnClickListener {
            // 尝试跳转到认证作者界面，如果不存在则显示提示
            try {
                // The target class is resolved by name at runtime. When no class by that name can
                // be loaded, the click shows a toast instead of starting an activity.
                val certifiedAuthorClass = Class.forName("com.example.myapplication.CertifiedAuthorActivity")
                startActivity(Intent(this, certifiedAuthorClass))
                Log.d("UserProfileActivity", "用户点击了认证作者")
            } catch (e: ClassNotFoundException) {
                ToastManager.showToast(this, "认证作者功能开发中", Toast.LENGTH_SHORT)
                Log.d("UserProfileActivity", "认证作者界面不存在，显示提示")
            }
        }

        // 底部导航点击事件
        navItemHome.setOnClickListener {
            setNavItemSelected(navItemHome)

            // Navigation does not finish this activity, so it stays beneath the started one.
            // FLAG_ACTIVITY_NO_ANIMATION suppresses the transition.
            val intent = Intent(this, MainActivity::class.java)
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION)
            startActivity(intent)
        }

        // 书架点击
        navItemBookshelf.setOnClickListener {
            setNavItemSelected(navItemBookshelf)

            val intent = Intent(this, BookshelfActivity::class.java)
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION)
            startActivity(intent)
        }

        // 圈子点击
        navItemCircle.setOnClickListener {
            setNavItemSelected(navItemCircle)

            val intent = Intent(this, CircleActivity::class.java)
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION)
            startActivity(intent)
        }

        // 我的点击
        navItemMy.setOnClickListener { setNavItemSelected(navItemMy) }
    }

    // 底部导航切换状态管理
    private fun setNavItemSelected(selectedItem: LinearLayout) {
        // 重置所有选中状态
        navItemHome.isSelected = false
        navItemBookshelf.isSelected = false
        navItemCircle.isSelected = false
        navItemMy.isSelected = false

        navIconHome.isSelected = false
        navIconBookshelf.isSelected = false
        navIconCircle.isSelected = false
        navIconMy.isSelected = false

        navTextHome.isSelected = false
        navTextBookshelf.isSelected = false
        navTextCircle.isSelected = false
        navTextMy.isSelected = false

        // 设置当前选中项的状态
        selectedItem.isSelected = true

        // when matches selectedItem against the four fields. For example, navItemBookshelf ends
        // with the bookshelf item, icon and text selected and the other nine flags cleared. A
        // layout matching none of them gets only its own flag.
        when (selectedItem) {
            navItemHome -> {
                navIconHome.isSelected = true
                navTextHome.isSelected = true
            }
            navItemBookshelf -> {
                navIconBookshelf.isSelected = true
                navTextBookshelf.isSelected = true
            }
            navItemCircle -> {
                navIconCircle.isSelected = true
                navTextCircle.isSelected = true
            }
            navItemMy -> {
                navIconMy.isSelected = true
                navTextMy.isSelected = true
            }
        }
    }

    /**
     * Login state is read from the username label, so this depends on handleUserInfo having set
     * "立即登录" for the logged-out case.
     */
    private fun handleAvatarClick() {
        // 如果是未登录状态，跳转到登录页面
        if (tvUsername.text == "立即登录") {
            startActivity(Intent(this, MyActivity::class.java))
        } else {
            // 已登录状态，暂时提示
            ToastManager.showToast(this, "更换头像功能开发中", Toast.LENGTH_SHORT)
        }
        Log.d("UserProfileActivity", "用户点击了头像")
    }

    /**
     * Opens MyActivity whatever the login state, because the label also holds the nickname once
     * logged in.
     */
    private fun handleLoginClick() {
        // 跳转到登录页面
        startActivity(Intent(this, MyActivity::class.java))
        Log.d("UserProfileActivity", "用户点击了登录按钮")
    }

    /**
     * Uses the same label comparison as handleAvatarClick to choose between the two toasts.
     */
    private fun handleSignatureClick() {
        // 如果是未登录状态，提示登录
        if (tvUsername.text == "立即登录") {
            ToastManager.showToast(this, "请先登录", Toast.LENGTH_SHORT)
        } else {
            // 已登录状态，暂时提示
            ToastManager.showToast(this, "编辑签名功能开发中", Toast.LENGTH_SHORT)
        }
        Log.d("UserProfileActivity", "用户点击了签名文本")
    }

    /**
     * Sends plain text through ACTION_SEND. createChooser makes the app picker appear every time
     * instead of reusing a default.
     */
    private fun handleShare() {
        // 实现分享功能
        val shareIntent = Intent(Intent.ACTION_SEND)
        shareIntent.type = "text/plain"
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, "推荐一个好看的漫画APP")
        shareIntent.putExtra(Intent.EXTRA_TEXT, "快来一起看漫画吧！这款APP有很多精彩的漫画内容，你一定会喜欢的！")
        startActivity(Intent.createChooser(shareIntent, "分享到"))
        Log.d("UserProfileActivity", "用户点击了分享按钮")
    }

    /**
     * Nothing changes until the positive button is pressed. The negative button has no listener
     * and only dismisses the dialog.
     */
    private fun handleLogout() {
        AlertDialog.Builder(this)
            .setTitle("退出登录")
            .setMessage("确定要退出登录吗？")
            .setPositiveButton("确定") { _, _ ->
                // 保存未登录状态
                val prefsManager = SharedPreferencesManager.getInstance(this)
                // The logged-out state is written before MyActivity is started and before this
                // activity finishes.
                prefsManager.saveLoginStatus(isLoggedIn = false)

                // 返回登录页面并清除所有历史堆栈
                val intent = Intent(this, MyActivity::class.java)
                // CLEAR_TASK together with NEW_TASK removes every activity in the current task,
                // this one included, before MyActivity starts. finish() still ends this instance
                // explicitly.
                intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
                startActivity(intent)
                finish()

                ToastManager.showToast(this, "已退出登录", Toast.LENGTH_SHORT)
                Log.d("UserProfileActivity", "用户退出登录")
            }
            .setNegativeButton("取消", null)
            .show()
    }

    // 通过反射加载并显示激励视频广告
    private fun showRewardedVideoAd() {
        // Loads the SDK classes by name, builds a request and a proxy listener, creates the ad and
        // calls loadAd. It then shows the ad at once if isReady reports true, and otherwise relies
        // on the load-success callback.
        try {
            // 1. 加载核心类
            val rewardedVideoClass = Class.forName("com.hzsv.openads.SVAdsSdkReward")
            val rewardedReqClass = Class.forName("com.hzsv.openads.req.SVRewardAdRequest")

            // 2. 构造广告请求
            val reqConstructor = rewardedReqClass.getConstructor(String::class.java, String::class.java, Map::class.java)
            // The request receives PLACEMENT_ID plus null for its String and Map constructor
            // arguments.
            val rewardedReq = reqConstructor.newInstance(PLACEMENT_ID, null, null)

            // The listener interface is implemented through java.lang.reflect.Proxy. The handler
            // dispatches on the called method's name, and any name not listed falls to the final
            // branch and returns null.
            val listenerClass = Class.forName("com.hzsv.openads.listener.SVOnAdsSdkRewardListener")

            // 3. 构造广告监听器（Java动态代理）
            val listener = Proxy.newProxyInstance(
                javaClass.classLoader,
                arrayOf(listenerClass)
            ) { _, method, args ->
                when (method.name) {
                    "onVideoAdLoadSuccess" -> {
                        // args[0] is read as the placement ID string. A missing or non-String
                        // value gives an empty string, used only in the log.
                        val adPlacementID = args?.get(0) as? String ?: ""
                        Log.d("UserProfileActivity", "激励视频广告加载成功，广告位ID：$adPlacementID")
                        runOnUiThread {
                            ToastManager.showToast(this, "广告加载成功，正在显示", Toast.LENGTH_SHORT)
                        }

                        // 通过反射调用rewardedVideoAd的show方法，支持多种参数
                        try {
                            // rewardedVideoAd is assigned only after the SDK constructor
                            // returns. If this callback ran before that assignment, this reads
                            // null and nothing is shown.
                            val adInstance = rewardedVideoAd
                            if (adInstance != null) {
                                // 查找所有名为show的方法
                                val showMethods = adInstance.javaClass.methods.filter { it.name == "show" }
                                Log.d("UserProfileActivity", "找到${showMethods.size}个show方法：${showMethods.joinToString { "${it.name}${it.parameterTypes.contentToString()}" }}")

                                if (showMethods.isNotEmpty()) {
                                    // 优先使用第一个show方法
                                    val showMethod = showMethods.first()
                                    val paramTypes = showMethod.parameterTypes

                                    // The first method named show is chosen by its parameter list:
                                    // no parameters, a single Map, a single String, or anything
                                    // else filled with default values.
                                    when {
                                        // 情况1：无参数
                                        paramTypes.isEmpty() -> {
                                            showMethod.invoke(adInstance)
                                            Log.d("UserProfileActivity", "调用无参数show方法显示广告")
                                        }
                                        // 情况2：单个Map参数
                                        paramTypes.size == 1 && paramTypes[0] == Map::class.java -> {
                                            showMethod.invoke(adInstance, null) // 可传递空Map
                                            Log.d("UserProfileActivity", "调用带Map参数的show方法显示广告")
                                        }
                                        // 情况3：单个String参数
                                        paramTypes.size == 1 && paramTypes[0] == String::class.java -> {
                                            showMethod.invoke(adInstance, "") // 可传递空字符串
                                            Log.d("UserProfileActivity", "调用带String参数的show方法显示广告")
                                        }
                                        // 情况4：其他参数（尝试传递默认值）
                                        else -> {
                                            // Primitive boolean, int, long, float and double get
                                            // false or zero, String gets an empty string, and any
                                            // other type gets null. For example, (boolean, String)
                                            // is invoked with [false, ""].
                                            val defaultArgs = paramTypes.map { type ->
                                                when (type) {
                                                    Boolean::class.java, Boolean::class.javaPrimitiveType -> false
                                                    Int::class.java, Int::class.javaPrimitiveType -> 0
                                                    Long::class.java, Long::class.javaPrimitiveType -> 0L
                                                    Float::class.java, Float::class.javaPrimitiveType -> 0f
                                                    Double::class.java, Double::class.javaPrimitiveType -> 0.0
                                                    String::class.java -> ""
                                                    else -> null
                                                }
                                            }.toTypedArray<Any?>()
                                            showMethod.invoke(adInstance, *defaultArgs)
                                            Log.d("UserProfileActivity", "调用带${paramTypes.contentToString()}参数的show方法显示广告")
                                        }
                                    }
                                } else {
                                    Log.e("UserProfileActivity", "未找到show方法")
                                    runOnUiThread {
                                        ToastManager.showToast(this, "广告显示失败：未找到show方法", Toast.LENGTH_SHORT)
                                    }
                                }
                            }
                        } catch (e: Exception) {
                            Log.e("UserProfileActivity", "调用show方法显示广告失败：${e.message}", e)
                            runOnUiThread {
                                ToastManager.showToast(this, "广告显示失败：${e.message}", Toast.LENGTH_SHORT)
                            }
                        }
                        // Each handled callback returns null, which becomes the proxy's result for
                        // that call.
                        null
                    }

                    "onVideoAdLoadError" -> {
                        // The error object is read only through safeGetMethodResult, so getters it
                        // lacks give -1 and an empty message rather than an exception. args[1]
                        // holds the placement ID.
                        val errorInfo = args?.get(0)
                        val errorCode = safeGetMethodResult(errorInfo, "getCode", -1)
                        val errorMsg = safeGetMethodResult(errorInfo, "getMessage", "")
                        val adPlacementID = args?.get(1) as? String ?: ""
                        Log.e("UserProfileActivity", "激励视频广告加载失败，广告位ID：$adPlacementID，错误码：$errorCode，错误信息：$errorMsg")
                        runOnUiThread {
                            ToastManager.showToast(this, "广告加载失败：$errorMsg", Toast.LENGTH_SHORT)
                        }
                        null
                    }

                    "onVideoAdPlayStart" -> {
                        Log.d("UserProfileActivity", "激励视频广告开始播放")
                        null
                    }

                    "onVideoAdPlayEnd" -> {
                        Log.d("UserProfileActivity", "激励视频广告播放结束")
                        null
                    }

                    "onVideoAdPlayError" -> {
                        // Handled the same way as a load error, only with a play-failure toast.
                        val errorInfo = args?.get(0)
                        val errorCode = safeGetMethodResult(errorInfo, "getCode", -1)
                        val errorMsg = safeGetMethodResult(errorInfo, "getMessage", "")
                        val adPlacementID = args?.get(1) as? String ?: ""
                        Log.e("UserProfileActivity", "激励视频广告播放失败，广告位ID：$adPlacementID，错误码：$errorCode，错误信息：$errorMsg")
                        runOnUiThread {
                            ToastManager.showToast(this, "广告播放失败：$errorMsg", Toast.LENGTH_SHORT)
                        }
                        null
                    }

                    "onVideoAdClicked" -> {
                        Log.d("UserProfileActivity", "激励视频广告被点击")
                        null
                    }

                    "onVideoAdClosed" -> {
                        Log.d("UserProfileActivity", "激励视频广告关闭")
                        null
                    }

                    "onVideoRewarded" -> {
                        // args[0] is the trade ID and args[1] the reward info object, whose
                        // getters are read through safeGetMethodResult.
                        val tradeID = args?.get(0) as? String ?: ""

                        val rewardInfo = args?.get(1)
                        // isReward defaults to false, so a null or unreadable reward info leads to
                        // the failure toast with an empty message.
                        val isReward = safeGetMethodResult(rewardInfo, "isReward", false)
                        val interactionErrorCode = safeGetMethodResult(rewardInfo, "getErrorCode", -1)
                        val interactionErrMsg = safeGetMethodResult(rewardInfo, "getErrorMsg", "")

                        Log.d("UserProfileActivity", "激励视频广告奖励，交易ID：$tradeID，奖励状态：$isReward，错误码：$interactionErrorCode，错误信息：$interactionErrMsg")
                        runOnUiThread {
                            if (isReward) {
                                ToastManager.showToast(this, "获得奖励", Toast.LENGTH_SHORT)
                            } else {
                                ToastManager.showToast(this, "奖励验证失败：$interactionErrMsg", Toast.LENGTH_SHORT)
                            }
                        }
                        null
                    }

                    else -> null
                }
            }

            // 4. 初始化广告对象并加载
            val rewardedVideoConstructor = rewardedVideoClass.getConstructor(Activity::class.java, rewardedReqClass, listenerClass)
            // Stored in the field that the load-success callback reads, so the callback can reach
            // the ad instance.
            rewardedVideoAd = rewardedVideoConstructor.newInstance(this, rewardedReq, listener)

            // 调用loadAd加载广告
            val loadAdMethod = rewardedVideoAd?.javaClass?.getMethod("loadAd")
            // getMethod finds public methods only; a missing loadAd or isReady raises
            // NoSuchMethodException, caught by the general handler at the end.
            loadAdMethod?.invoke(rewardedVideoAd)
            Log.d("UserProfileActivity", "开始加载激励视频广告")

            // 5. 检查广告是否已准备好，如果已准备好则立即显示
            val isReadyMethod = rewardedVideoAd?.javaClass?.getMethod("isReady")
            // A null or non-Boolean result counts as not ready.
            val isReady = isReadyMethod?.invoke(rewardedVideoAd) as? Boolean ?: false

            // Ready means show now. Otherwise only a toast is shown, and the ad is displayed later
            // if onVideoAdLoadSuccess arrives.
            if (isReady) {
                // 广告已准备好，立即显示
                try {
                    // Uses the same show-method selection and default arguments as the
                    // load-success callback.
                    val adInstance = rewardedVideoAd
                    if (adInstance != null) {
                        // 查找所有名为show的方法
                        val showMethods = adInstance.javaClass.methods.filter { it.name == "show" }
                        Log.d("UserProfileActivity", "找到${showMethods.size}个show方法：${showMethods.joinToString { "${it.name}${it.parameterTypes.contentToString()}" }}")

                        if (showMethods.isNotEmpty()) {
                            // 优先使用第一个show方法
                            val showMethod = showMethods.first()
                            val paramTypes = showMethod.parameterTypes

                            when {
                                // 情况1：无参数
                                paramTypes.isEmpty() -> {
                                    showMethod.invoke(adInstance)
                                    Log.d("UserProfileActivity", "调用无参数show方法显示广告")
                                }
                                // 情况2：单个Map参数
                                paramTypes.size == 1 && paramTypes[0] == Map::class.java -> {
                                    showMethod.invoke(adInstance, null) // 可传递空Map
                                    Log.d("UserProfileActivity", "调用带Map参数的show方法显示广告")
                                }
                                // 情况3：单个String参数
                                paramTypes.size == 1 && paramTypes[0] == String::class.java -> {
                                    showMethod.invoke(adInstance, "") // 可传递空字符串
                                    Log.d("UserProfileActivity", "调用带String参数的show方法显示广告")
                                }
                                // 情况4：其他参数（尝试传递默认值）
                                else -> {
                                    val defaultArgs = paramTypes.map { type ->
                                        when (type) {
                                            Boolean::class.java, Boolean::class.javaPrimitiveType -> false
                                            Int::class.java, Int::class.javaPrimitiveType -> 0
                                            Long::class.java, Long::class.javaPrimitiveType -> 0L
                                            Float::class.java, Float::class.javaPrimitiveType -> 0f
                                            Double::class.java, Double::class.javaPrimitiveType -> 0.0
                                            String::class.java -> ""
                                            else -> null
                                        }
                                    }.toTypedArray<Any?>()
                                    showMethod.invoke(adInstance, *defaultArgs)
                                    Log.d("UserProfileActivity", "调用带${paramTypes.contentToString()}参数的show方法显示广告")
                                }
                            }
                        } else {
                            Log.e("UserProfileActivity", "未找到show方法")
                            runOnUiThread {
                                ToastManager.showToast(this, "广告显示失败：未找到show方法", Toast.LENGTH_SHORT)
                            }
                        }
                    }
                } catch (e: Exception) {
                    Log.e("UserProfileActivity", "调用show方法显示广告失败：${e.message}", e)
                    runOnUiThread {
                        ToastManager.showToast(this, "广告显示失败：${e.message}", Toast.LENGTH_SHORT)
                    }
                }
            } else {
                // 广告未准备好，等待onVideoAdLoadSuccess回调中显示
                Log.d("UserProfileActivity", "激励视频广告未准备好，等待加载完成")
                runOnUiThread {
                    ToastManager.showToast(this, "广告正在加载中，请稍后再试", Toast.LENGTH_SHORT)
                }
            }

        } catch (e: ClassNotFoundException) {
            // Raised when any of the three SDK class names cannot be loaded.
            Log.e("UserProfileActivity", "未找到SDK类：${e.message}", e)
            ToastManager.showToast(this, "广告SDK未找到，请检查依赖配置", Toast.LENGTH_SHORT)
        } catch (e: Exception) {
            // Covers other reflection failures, such as a missing constructor or an exception
            // thrown inside the constructor or loadAd.
            Log.e("UserProfileActivity", "调用激励视频广告失败：${e.message}", e)
            ToastManager.showToast(this, "广告调用失败：${e.message}", Toast.LENGTH_SHORT)
        }
    }

    // 反射调用无参方法，对象为空或调用失败时返回默认值
    private fun <T> safeGetMethodResult(obj: Any?, methodName: String, default: T): T {
        // A null object returns the default at once. For example, a null error info with "getCode"
        // and -1 gives -1.
        if (obj == null) return default
        return try {
            // getMethod only finds public methods, inherited ones included, that take no
            // parameters.
            val method = obj.javaClass.getMethod(methodName)
            // T is erased, so this cast checks nothing. A method returning another type fails only
            // where the caller uses the value.
            @Suppress("UNCHECKED_CAST")
            method.invoke(obj) as T
        } catch (e: NoSuchMethodException) {
            // A missing method is logged as a warning and any other invocation failure as an
            // error; both cases return the default.
            Log.w("UserProfileActivity", "方法 $methodName 不存在于对象 ${obj.javaClass.name}")
            default
        } catch (e: Exception) {
            Log.e("UserProfileActivity", "调用方法 $methodName 失败：${e.message}", e)
            default
        }
    }

    /**
     * Runs after onCreate as well as on each return, so handleUserInfo and its two requests also
     * repeat on first start, and a login or logout made elsewhere shows up here.
     */
    override fun onResume() {
        super.onResume()
        // 从其他Activity返回时，重新加载用户信息
        handleUserInfo()
        Log.d("UserProfileActivity", "Activity恢复可见，刷新用户信息")
    }
}
