/*
 * Shows the signed-in user's nickname and VIP state from stored preferences, lets the user
 * highlight one of four fixed plan rows, and fills the rows' current prices from a network
 * response. onCreate has to bind every view in initComponents before the listeners, the user info
 * and the package fetch touch them, because all of them are lateinit. A click runs selectOption,
 * which clears all four rows and then raises and tints the chosen one. The package response goes
 * from fetchVipPackages through parseVipPackagesResponse to updatePackagePricesFromVipPackages on
 * the UI thread, which matches each package to a row by its day count.
 */
package com.example.myapplication

import android.graphics.Color
import android.os.Bundle
import android.util.Log
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.example.myapplication.network.ComicApiService
import com.example.myapplication.util.SharedPreferencesManager
import org.json.JSONObject

class MembershipServiceActivity : AppCompatActivity() {

    // 用户信息
    private lateinit var ivUserAvatar: ImageView
    private lateinit var tvUserNickname: TextView
    private lateinit var tvMemberStatus: TextView

    // 套餐选项
    private lateinit var llPriceOption1: LinearLayout
    private lateinit var llPriceOption2: LinearLayout
    private lateinit var llPriceOption3: LinearLayout
    private lateinit var llPriceOption4: LinearLayout
    
    // 套餐价格文本
    private lateinit var tvPrice1: TextView
    private lateinit var tvOriginalPrice1: TextView
    private lateinit var tvPrice2: TextView
    private lateinit var tvOriginalPrice2: TextView
    private lateinit var tvPrice3: TextView
    private lateinit var tvOriginalPrice3: TextView
    private lateinit var tvPrice4: TextView
    private lateinit var tvOriginalPrice4: TextView

    // API服务
    private lateinit var comicApiService: ComicApiService

    /**
     * The order matters: setContentView must come before initComponents so findViewById can find
     * the views, and initComponents must come before any step that reads the lateinit fields.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // 隐藏ActionBar
        supportActionBar?.hide()

        // 设置布局
        setContentView(R.layout.activity_membership_service)

        // 初始化API服务
        comicApiService = ComicApiService()

        // 初始化组件
        initComponents()

        // 设置点击事件
        setupClickListeners()

        // 处理用户信息
        handleUserInfo()

        // 获取会员套餐信息
        fetchVipPackages()

        Log.d("MembershipServiceActivity", "会员中心界面创建")
    }

    /**
     * Every id must exist in activity_membership_service, because each field is read later without
     * further checks.
     */
    private fun initComponents() {
        // 初始化用户信息组件
        ivUserAvatar = findViewById(R.id.iv_user_avatar)
        tvUserNickname = findViewById(R.id.tv_user_nickname)
        tvMemberStatus = findViewById(R.id.tv_member_status)

        // 初始化套餐选项
        llPriceOption1 = findViewById(R.id.ll_price_option_1)
        llPriceOption2 = findViewById(R.id.ll_price_option_2)
        llPriceOption3 = findViewById(R.id.ll_price_option_3)
        llPriceOption4 = findViewById(R.id.ll_price_option_4)
        
        // 初始化套餐价格文本
        tvPrice1 = findViewById(R.id.tv_price_1)
        tvOriginalPrice1 = findViewById(R.id.tv_original_price_1)
        tvPrice2 = findViewById(R.id.tv_price_2)
        tvOriginalPrice2 = findViewById(R.id.tv_original_price_2)
        tvPrice3 = findViewById(R.id.tv_price_3)
        tvOriginalPrice3 = findViewById(R.id.tv_original_price_3)
        tvPrice4 = findViewById(R.id.tv_price_4)
        tvOriginalPrice4 = findViewById(R.id.tv_original_price_4)
    }

    /**
     * Rows 1 to 4 map to option numbers 1 to 4, the same order used for the 30, 90, 180 and 365
     * day prices.
     */
    private fun setupClickListeners() {
        Log.d("MembershipServiceActivity", "设置点击事件")
        
        llPriceOption1.setOnClickListener {
            Log.d("MembershipServiceActivity", "点击了VIP月付")
            selectOption(1)
        }
        
        llPriceOption2.setOnClickListener {
            Log.d("MembershipServiceActivity", "点击了VIP季度付")
            selectOption(2)
        }
        
        llPriceOption3.setOnClickListener {
            Log.d("MembershipServiceActivity", "点击了VIP半年付")
            selectOption(3)
        }
        
        llPriceOption4.setOnClickListener {
            Log.d("MembershipServiceActivity", "点击了VIP年付")
            selectOption(4)
        }
    }

    /**
     * Clearing all rows first means at most one row stays highlighted. A number outside 1 to 4
     * leaves every row cleared. Errors are only logged, so a failed highlight never closes the
     * screen. Only the look changes; no field keeps the chosen option.
     */
    private fun selectOption(option: Int) {
        Log.d("MembershipServiceActivity", "选择套餐选项: $option")
        
        try {
            // 重置所有选项的背景和阴影
            resetAllOptions()
            
            // 设置选中项的阴影和背景颜色
            when (option) {
                1 -> {
                    Log.d("MembershipServiceActivity", "准备设置VIP月付为选中状态")
                    llPriceOption1.elevation = 4f // 增加阴影
                    llPriceOption1.setBackgroundColor(Color.rgb(255, 248, 225)) // 米黄色背景
                    Log.d("MembershipServiceActivity", "成功设置VIP月付为选中状态")
                }
                2 -> {
                    Log.d("MembershipServiceActivity", "准备设置VIP季度付为选中状态")
                    llPriceOption2.elevation = 4f
                    llPriceOption2.setBackgroundColor(Color.rgb(255, 248, 225))
                    Log.d("MembershipServiceActivity", "成功设置VIP季度付为选中状态")
                }
                3 -> {
                    Log.d("MembershipServiceActivity", "准备设置VIP半年付为选中状态")
                    llPriceOption3.elevation = 4f
                    llPriceOption3.setBackgroundColor(Color.rgb(255, 248, 225))
                    Log.d("MembershipServiceActivity", "成功设置VIP半年付为选中状态")
                }
                4 -> {
                    Log.d("MembershipServiceActivity", "准备设置VIP年付为选中状态")
                    llPriceOption4.elevation = 4f
                    llPriceOption4.setBackgroundColor(Color.rgb(255, 248, 225))
                    Log.d("MembershipServiceActivity", "成功设置VIP年付为选中状态")
                }
            }
        } catch (e: Exception) {
            Log.e("MembershipServiceActivity", "设置套餐选项失败: ${e.message}", e)
        }
    }
    
    /**
     * The unselected state uses elevation 1 and a light grey background, while a selected row uses
     * 4 and a light yellow one. Before the first click, the rows keep whatever the layout gives
     * them.
     */
    private fun resetAllOptions() {
        // 重置所有选项的阴影和背景
        llPriceOption1.elevation = 1f
        llPriceOption2.elevation = 1f
        llPriceOption3.elevation = 1f
        llPriceOption4.elevation = 1f
        
        // 重置背景颜色 (浅灰色)
        llPriceOption1.setBackgroundColor(Color.rgb(248, 249, 250))
        llPriceOption2.setBackgroundColor(Color.rgb(248, 249, 250))
        llPriceOption3.setBackgroundColor(Color.rgb(248, 249, 250))
        llPriceOption4.setBackgroundColor(Color.rgb(248, 249, 250))
    }

    /**
     * 处理用户信息
     */
    private fun handleUserInfo() {
        // The nickname falls back to the username only when getNichen returns null, so an empty
        // nickname is kept as is. If both are null, the text becomes the placeholder "用户名".
        val sharedPreferencesManager = SharedPreferencesManager.getInstance(this)
        
        // 使用默认头像
        ivUserAvatar.setImageResource(R.mipmap.ic_launcher)
        
        // 设置用户昵称
        val userId = sharedPreferencesManager.getUserId()
        val nickname = sharedPreferencesManager.getNichen() 
            ?: sharedPreferencesManager.getUsername()
        
        // 设置VIP状态信息
        val vipStatus = sharedPreferencesManager.getVip()
        val vipDays = sharedPreferencesManager.getVipTime()
        
        // 检查用户是否已登录（通过userId判断）
        if (userId != null && userId.isNotEmpty()) {
            tvUserNickname.text = nickname ?: "用户名"
            
            // 更新VIP状态显示
            updateVipStatus(vipStatus, vipDays)
            
            Log.d("MembershipServiceActivity", "获取到用户信息：ID=$userId, 昵称=$nickname, VIP=$vipStatus")
        } else {
            tvUserNickname.text = "用户名"
            tvMemberStatus.text = "未登录"
            Log.d("MembershipServiceActivity", "未获取到用户信息，显示默认状态")
        }
    }
    
    /**
     * 更新VIP状态显示
     */
    private fun updateVipStatus(vip: String?, viptime: String?) {
        // Only the exact string "1" counts as VIP. Null, "0" or any other value shows "已过期", even
        // for a user who has never been VIP.
        val isVip = vip == "1"
        
        if (isVip) {
            tvMemberStatus.text = "VIP"
            // For example, vip "1" with viptime "30" shows "VIP · 30", while vip "1" with a null
            // or empty viptime shows just "VIP".
            if (viptime != null && viptime.isNotEmpty()) {
                tvMemberStatus.text = "VIP · $viptime"
            }
        } else {
            tvMemberStatus.text = "已过期"
        }
        
        Log.d("MembershipServiceActivity", "VIP状态：$vip, 有效期：$viptime")
    }

    /**
     * 获取会员套餐信息
     */
    private fun fetchVipPackages() {
        // Both callbacks post to runOnUiThread, so views are touched on the main thread whichever
        // thread the service calls back on. A failed request is only logged, and the price texts
        // keep their layout values.
        comicApiService.getVipPackages(
            { response ->
                runOnUiThread {
                    try {
                        Log.d("MembershipServiceActivity", "获取会员套餐成功: $response")
                        parseVipPackagesResponse(response)
                    } catch (e: Exception) {
                        Log.e("MembershipServiceActivity", "解析会员套餐响应失败: ${e.message}", e)
                    }
                }
            },
            { error ->
                runOnUiThread {
                    Log.e("MembershipServiceActivity", "获取会员套餐失败: ${error.message}", error)
                }
            }
        )
    }
    
    /**
     * getInt and getString throw if "code" or "msg" is missing, and the catch turns that into a
     * log line. Prices are updated only when code equals 1.
     */
    private fun parseVipPackagesResponse(response: String) {
        try {
            val jsonResponse = JSONObject(response)
            val code = jsonResponse.getInt("code")
            val msg = jsonResponse.getString("msg")
            
            if (code == 1) {
                Log.d("MembershipServiceActivity", "会员套餐请求成功: $msg")
                // optJSONObject returns null when the key is missing or holds something that is
                // not an object, such as an array. An object under "list" takes priority over
                // "data", and if neither is an object nothing is updated.
                val dataList = jsonResponse.optJSONObject("list")
                val dataObj = jsonResponse.optJSONObject("data")
                
                if (dataList != null) {
                    Log.d("MembershipServiceActivity", "会员套餐数据(list): $dataList")
                    updatePackagePricesFromVipPackages(dataList)
                } else if (dataObj != null) {
                    Log.d("MembershipServiceActivity", "会员套餐数据(data): $dataObj")
                    updatePackagePricesFromVipPackages(dataObj)
                }
            } else {
                Log.e("MembershipServiceActivity", "会员套餐请求失败: $msg")
            }
        } catch (e: Exception) {
            Log.e("MembershipServiceActivity", "解析会员套餐响应失败: ${e.message}", e)
        }
    }
    
    /**
     * Days are compared as strings. getString also turns a numeric day of 30 into "30", so both
     * forms match. Any other day count is ignored. If two packages share a day count, the later
     * one overwrites the earlier. An exception partway through the array stops the loop but keeps
     * the prices already set.
     */
    private fun updatePackagePricesFromVipPackages(data: JSONObject) {
        try {
            // 处理vip_packages数组
            if (data.has("vip_packages")) {
                val vipPackages = data.getJSONArray("vip_packages")
                Log.d("MembershipServiceActivity", "vip_packages数组长度: ${vipPackages.length()}")
                
                for (i in 0 until vipPackages.length()) {
                    val pkg = vipPackages.getJSONObject(i)
                    val days = pkg.getString("day")
                    val price = pkg.getString("rmb")
                    
                    Log.d("MembershipServiceActivity", "套餐: ${days}天, ${price}元")
                    
                    when (days) {
                        "30" -> {
                            // The raw rmb value gets the 元 suffix, so a price of 15 is shown as
                            // "15元".
                            tvPrice1.text = "${price}元"
                            Log.d("MembershipServiceActivity", "月付套餐价格: ${price}元")
                        }
                        "90" -> {
                            tvPrice2.text = "${price}元"
                            Log.d("MembershipServiceActivity", "季度付套餐价格: ${price}元")
                        }
                        "180" -> {
                            tvPrice3.text = "${price}元"
                            Log.d("MembershipServiceActivity", "半年付套餐价格: ${price}元")
                        }
                        "365" -> {
                            tvPrice4.text = "${price}元"
                            Log.d("MembershipServiceActivity", "年付套餐价格: ${price}元")
                        }
                    }
                }
            }
        } catch (e: Exception) {
            Log.e("MembershipServiceActivity", "更新套餐价格失败: ${e.message}", e)
        }
    }
}
