/*
 * Starts an ads SDK when the process starts by loading its class by name and calling its methods
 * through reflection, with no compile-time reference to it.
 */
package com.example.myapplication

import android.app.Application
import android.util.Log

/**
 * Application类，用于初始化SDK
 */
class MainApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        Log.d("MainApplication", "onCreate called")

        // Any Exception, including a missing class or method, is caught and logged, so onCreate
        // still completes if the SDK is absent.
        try {
            // 通过反射调用SDK
            val svAdsSdkClass = Class.forName("com.hzsv.openads.SVAdsSdk")
            val sharedAdsMethod = svAdsSdkClass.getMethod("sharedAds")
            // sharedAds is static, so it is invoked with a null receiver; it returns the shared
            // instance that the calls below configure.
            val sharedAdsInstance = sharedAdsMethod.invoke(null)

            // 配置SDK
            sharedAdsInstance.javaClass.getMethod("setAdult", Boolean::class.javaPrimitiveType).invoke(sharedAdsInstance, true)
            sharedAdsInstance.javaClass.getMethod("setPersonalizedAdvertisingOn", Boolean::class.javaPrimitiveType).invoke(sharedAdsInstance, true)
            sharedAdsInstance.javaClass.getMethod("setDebugEnable", Boolean::class.javaPrimitiveType).invoke(sharedAdsInstance, false)

            // 启动SDK
            val startWithAppIdMethod = sharedAdsInstance.javaClass.getMethod("startWithAppId", Application::class.java, String::class.java)
            startWithAppIdMethod.invoke(sharedAdsInstance, this, "YOUR_APP_ID")

            Log.d("MainApplication", "SDK初始化成功")
        } catch (e: Exception) {
            Log.e("MainApplication", "SDK初始化失败：" + e.message, e)
        }
    }
}
