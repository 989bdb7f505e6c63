package com.example.myapplication

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.util.Log
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.example.myapplication.util.SharedPreferencesManager

class SplashActivity : AppCompatActivity() {
    
    private lateinit var splashLogo: ImageView
    private lateinit var splashAppName: TextView
    private lateinit var versionTextView: TextView
    private lateinit var copyrightTextView: TextView
    private lateinit var loadingTextView: TextView
    private lateinit var progressBar: ProgressBar
    private lateinit var sharedPreferencesManager: SharedPreferencesManager
    
    // 开屏广告位ID
    private val PLACEMENT_ID = "YOUR_PLACEMENT_ID"
    
    // 开屏广告对象
    private var adSdkSplash: Any? = null
    
    // 是否可以直接跳转
    private var canJumpImmediately = false
    
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)
        
        // 初始化视图
        splashLogo = findViewById(R.id.splash_logo)
        splashAppName = findViewById(R.id.splash_app_name)
        versionTextView = findViewById(R.id.splash_version)
        copyrightTextView = findViewById(R.id.splash_copyright)
        loadingTextView = findViewById(R.id.splash_loading_text)
        progressBar = findViewById(R.id.splash_progress)
        
        // 初始化共享首选项管理器
        sharedPreferencesManager = SharedPreferencesManager.getInstance(this)
        
        // 设置应用版本信息
        versionTextView.text = getAppVersion()
        
        // 设置版权信息
        val appName = getString(R.string.app_name)
        copyrightTextView.text = "© 2024 $appName"
        
        // 检查是否是VIP用户，如果是则直接跳转到主页
        if (isValidVip()) {
            Log.d("SplashActivity", "用户是有效VIP，跳过广告")
            // Returning skips ad setup, so adSdkSplash stays null and onDestroy has nothing to
            // release.
            jumpMainActivity()
            return
        }
        
        // 初始化开屏广告
        initSplashAd()
    }
    
    private fun initSplashAd() {
        try {
            Log.d("SplashActivity", "开始初始化开屏广告，广告位ID: $PLACEMENT_ID")
            
            // 使用反射创建开屏广告
            val sdkSplashClass = Class.forName("com.hzsv.openads.SVAdsSdkSplash")
            val svSplashAdRequestClass = Class.forName("com.hzsv.openads.req.SVSplashAdRequest")
            val svAdsSdkSplashListenerClass = Class.forName("com.hzsv.openads.listener.SVOnAdsSdkSplashListener")
            
            // 创建广告请求
            val constructor = svSplashAdRequestClass.getConstructor(String::class.java, String::class.java, Map::class.java)
            val request = constructor.newInstance(PLACEMENT_ID, null, null)
            
            // 设置广告参数
            val setAppTitleMethod = svSplashAdRequestClass.getMethod("setAppTitle", String::class.java)
            setAppTitleMethod.invoke(request, getString(R.string.app_name))
            
            val setAppDescMethod = svSplashAdRequestClass.getMethod("setAppDesc", String::class.java)
            setAppDescMethod.invoke(request, "最新最热漫画，尽在掌握")
            
            // Kotlin's Boolean::class.java is the primitive boolean type, so this finds a setter
            // taking boolean, not java.lang.Boolean.
            val setDisableAutoHideAdMethod = svSplashAdRequestClass.getMethod("setDisableAutoHideAd", Boolean::class.java)
            setDisableAutoHideAdMethod.invoke(request, true)
            
            // 创建监听器
            val listener = java.lang.reflect.Proxy.newProxyInstance(
                javaClass.classLoader,
                arrayOf(svAdsSdkSplashListenerClass)
            ) { proxy, method, args ->
                when (method.name) {
                    "onSplashAdSuccessPresent" -> {
                        Log.d("SplashActivity", "开屏广告成功展示")
                    }
                    "onSplashAdSuccessLoad" -> {
                        Log.d("SplashActivity", "开屏广告成功加载: ${args?.get(0) as? String ?: ""}")
                        
                        // 在onSplashAdSuccessLoad中显示广告
                        adSdkSplash?.let {
                            try {
                                // 使用反射调用showAd方法显示广告
                                val showAdMethod = it.javaClass.getMethod("showAd", android.view.ViewGroup::class.java)
                                showAdMethod.invoke(it, null)
                                Log.d("SplashActivity", "调用showAd方法显示广告")
                            } catch (e: Exception) {
                                Log.e("SplashActivity", "调用showAd方法失败: ${e.message}", e)
                                // 如果显示广告失败，则跳转到主页
                                jumpMainActivity()
                            }
                        }
                    }
                    "onSplashAdFailToLoad" -> {
                        // Index 1 is logged as the message and index 0 as the error.
                        Log.e("SplashActivity", "开屏广告加载失败: ${args?.get(1) as? String ?: ""}, error: ${args?.get(0)}")
                        // 加载失败，直接跳转到主页
                        jumpMainActivity()
                    }
                    "onSplashAdError" -> {
                        Log.e("SplashActivity", "开屏广告显示错误: ${args?.get(0)}")
                        // 显示错误，直接跳转到主页
                        jumpMainActivity()
                    }
                    "onSplashAdClicked" -> {
                        Log.d("SplashActivity", "开屏广告被点击")
                    }
                    "onSplashClosed" -> {
                        Log.d("SplashActivity", "开屏广告关闭")
                        jumpWhenCanClick()
                    }
                }
                // Every proxied call returns null, and callbacks with other names are ignored.
                null
            }
            
            // 打印所有构造方法的参数类型
            val constructors = sdkSplashClass.constructors
            var validConstructor: java.lang.reflect.Constructor<*>? = null
            
            // The constructor is matched by parameter names because getConstructor needs exact
            // types, while the first parameter only has to accept a Context.
            for (ctor in constructors) {
                val paramTypes = ctor.parameterTypes
                Log.d("SplashActivity", "构造方法参数类型: ${paramTypes.contentToString()}")
                
                // 尝试找到正确的构造方法
                if (paramTypes.size == 3 && 
                    Context::class.java.isAssignableFrom(paramTypes[0]) && 
                    paramTypes[1].name == "com.hzsv.openads.req.SVSplashAdRequest" && 
                    paramTypes[2].name == "com.hzsv.openads.listener.SVOnAdsSdkSplashListener") {
                    validConstructor = ctor
                    break
                }
            }
            
            if (validConstructor != null) {
                // The activity itself is passed as the Context argument.
                adSdkSplash = validConstructor.newInstance(this, request, listener)
                Log.d("SplashActivity", "成功创建开屏广告实例")
                
                // 调用loadAdOnly方法加载广告
                val loadAdOnlyMethod = sdkSplashClass.getMethod("loadAdOnly")
                loadAdOnlyMethod.invoke(adSdkSplash)
                Log.d("SplashActivity", "开始加载开屏广告")
            } else {
                Log.e("SplashActivity", "未找到匹配的构造方法")
                jumpMainActivity()
            }
        } catch (e: Exception) {
            Log.e("SplashActivity", "初始化开屏广告失败: ${e.message}", e)
            // 初始化失败，直接跳转到主页
            jumpMainActivity()
        }
    }
    
    /**
     * The first call only arms the flag; the jump happens on the second call, whether it comes
     * from a later close or from onResume.
     */
    private fun jumpWhenCanClick() {
        if (canJumpImmediately) {
            jumpMainActivity()
        } else {
            canJumpImmediately = true
        }
    }
    
    private fun jumpMainActivity() {
        val intent = Intent(this, MainActivity::class.java)
        startActivity(intent)
        // Finishing removes the splash screen from the back stack so Back does not return to it.
        finish()
    }
    
    /**
     * 检查是否是有效的VIP用户
     * @return 如果是有效VIP返回true，否则返回false
     */
    private fun isValidVip(): Boolean {
        try {
            // 获取VIP状态
            val vipStatus = sharedPreferencesManager.getVip()
            Log.d("SplashActivity", "获取到的VIP状态: $vipStatus")
            
            // 如果VIP状态不是"1"，则不是VIP用户，记录日志
            if (vipStatus != "1") {
                Log.d("SplashActivity", "用户不是VIP，将显示广告")
                return false
            }
            
            // 获取VIP有效期
            val vipTime = sharedPreferencesManager.getVipTime()
            Log.d("SplashActivity", "获取到的VIP有效期: $vipTime")
            
            // 如果有效期不存在或为空，不是有效VIP
            if (vipTime.isNullOrEmpty()) {
                Log.d("SplashActivity", "VIP有效期为空，不是有效VIP")
                return false
            }
            
            // 获取当前时间戳（毫秒）
            val currentTimeMillis = System.currentTimeMillis()
            
            // 尝试将有效期转换为时间戳（毫秒）
            val expirationTimeMillis: Long = if (vipTime.matches(Regex("\\d+"))) {
                // 如果是纯数字字符串，假设是秒级时间戳，转换为毫秒
                vipTime.toLong() * 1000
            } else if (vipTime.contains("-")) {
                // 如果是日期格式，尝试解析
                try {
                    // Both patterns parse in the device's default time zone; the full pattern is
                    // tried first.
                    val sdf = java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
                    val date = sdf.parse(vipTime)
                    date.time
                } catch (e: Exception) {
                    // 尝试简单日期格式
                    try {
                        // A date-only value expires at midnight at the start of that day.
                        val sdf = java.text.SimpleDateFormat("yyyy-MM-dd")
                        val date = sdf.parse(vipTime)
                        date.time
                    } catch (e: Exception) {
                        Log.e("SplashActivity", "解析日期字符串失败: ${e.message}", e)
                        return false
                    }
                }
            } else {
                // 无法识别的格式，默认为非VIP
                Log.d("SplashActivity", "VIP已到期，有效期: $vipTime")
                // A non-empty value that is neither all digits nor contains a hyphen is treated as
                // not VIP.
                return false
            }
            
            // 比较当前时间和过期时间
            if (currentTimeMillis > expirationTimeMillis) {
                // 已过期
                Log.d("SplashActivity", "VIP已过期，有效期至: $expirationTimeMillis, 当前时间: $currentTimeMillis")
                return false
            } else {
                // 有效
                Log.d("SplashActivity", "VIP有效，有效期至: $expirationTimeMillis, 当前时间: $currentTimeMillis")
                return true
            }
        } catch (e: Exception) {
            Log.e("SplashActivity", "检查VIP状态失败: ${e.message}", e)
        }
        
        // Reached only when an exception was caught above.
        return false
    }
    
    private fun getAppVersion(): String {
        return try {
            val packageInfo = packageManager.getPackageInfo(packageName, 0)
            "v${packageInfo.versionName}"
        } catch (e: PackageManager.NameNotFoundException) {
            "v1.0.0" // 默认版本
        }
    }
    
    override fun onPause() {
        super.onPause()
        // Cleared on pause so that a close arriving in the background only arms the flag instead
        // of starting MainActivity.
        canJumpImmediately = false
    }

    override fun onResume() {
        super.onResume()
        // Reaching here with the flag already true means the ad closed while paused, so the
        // deferred jump happens now.
        if (canJumpImmediately) {
            jumpWhenCanClick()
        }
        // Armed after every resume so that a close arriving while in the foreground jumps at once.
        canJumpImmediately = true
    }
    
    override fun onDestroy() {
        super.onDestroy()
        
        // 释放资源
        adSdkSplash?.let {
            try {
                val destroyMethod = it.javaClass.getMethod("destroy")
                destroyMethod.invoke(it)
                Log.d("SplashActivity", "释放开屏广告资源")
            } catch (e: Exception) {
                Log.e("SplashActivity", "释放广告资源失败: ${e.message}", e)
            }
        }
    }
}
