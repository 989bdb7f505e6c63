/*
 * Wraps the private "user_prefs" file, storing the logged-in flag, user profile fields and
 * free-form string entries. saveLoginStatus batches its writes into one editor committed with
 * apply. The getters read straight from the same SharedPreferences, so a saved value is visible to
 * readers at once, even before it reaches disk.
 */
package com.example.myapplication.util

import android.content.Context
import android.content.SharedPreferences

/**
 * 保存登录状态、用户信息和页面缓存的SharedPreferences封装
 */
class SharedPreferencesManager private constructor(context: Context) {

    /**
     * Using the application context means the stored object holds no activity.
     */
    private val prefs: SharedPreferences =
        context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    companion object {
        private const val PREFS_NAME = "user_prefs"
        private const val KEY_IS_LOGGED_IN = "is_logged_in"
        private const val KEY_USER_ID = "user_id"
        private const val KEY_USERNAME = "username"
        private const val KEY_NICHEN = "nichen"
        private const val KEY_TEL = "tel"
        private const val KEY_TOKEN = "token"
        private const val KEY_VIP = "vip"
        private const val KEY_VIP_TIME = "viptime"
        private const val KEY_COIN = "coin"
        private const val KEY_TICKET = "ticket"

        // Android already caches one SharedPreferences per file, so each call only wraps it;
        // nothing outlives the application context it was given.
        fun getInstance(context: Context): SharedPreferencesManager = SharedPreferencesManager(context)
    }

    /**
     * 保存登录状态；只写入传入的字段，未传入（null）的字段保持原值
     */
    fun saveLoginStatus(
        isLoggedIn: Boolean,
        userId: String? = null,
        username: String? = null,
        nichen: String? = null,
        tel: String? = null,
        token: String? = null,
        vip: String? = null,
        vipTime: String? = null,
        coin: Int? = null,
        ticket: Int? = null
    ) {
        // The flag is always written; every other field is written only when non-null, so
        // saveLoginStatus(false) alone leaves the stored id, token and profile in place.
        val editor = prefs.edit().putBoolean(KEY_IS_LOGGED_IN, isLoggedIn)
        userId?.let { editor.putString(KEY_USER_ID, it) }
        username?.let { editor.putString(KEY_USERNAME, it) }
        nichen?.let { editor.putString(KEY_NICHEN, it) }
        tel?.let { editor.putString(KEY_TEL, it) }
        token?.let { editor.putString(KEY_TOKEN, it) }
        vip?.let { editor.putString(KEY_VIP, it) }
        vipTime?.let { editor.putString(KEY_VIP_TIME, it) }
        coin?.let { editor.putInt(KEY_COIN, it) }
        ticket?.let { editor.putInt(KEY_TICKET, it) }
        editor.apply()
    }

    /**
     * Getters return null for strings never saved; isLoggedIn defaults to false.
     */
    fun isLoggedIn(): Boolean = prefs.getBoolean(KEY_IS_LOGGED_IN, false)

    fun getUserId(): String? = prefs.getString(KEY_USER_ID, null)

    fun getUsername(): String? = prefs.getString(KEY_USERNAME, null)

    fun getNichen(): String? = prefs.getString(KEY_NICHEN, null)

    fun getTel(): String? = prefs.getString(KEY_TEL, null)

    fun getToken(): String? = prefs.getString(KEY_TOKEN, null)

    fun getVip(): String? = prefs.getString(KEY_VIP, null)

    fun getVipTime(): String? = prefs.getString(KEY_VIP_TIME, null)

    /**
     * Coin and ticket default to 0, so a never-saved value reads the same as a stored 0.
     */
    fun getCoin(): Int = prefs.getInt(KEY_COIN, 0)

    fun getTicket(): Int = prefs.getInt(KEY_TICKET, 0)

    // 通用字符串读写（如首页按标签缓存的漫画列表）
    fun getString(key: String, defaultValue: String): String = prefs.getString(key, defaultValue) ?: defaultValue

    /**
     * setString uses the same file as the fixed keys: a key such as "token" would overwrite the
     * saved token.
     */
    fun setString(key: String, value: String) {
        prefs.edit().putString(key, value).apply()
    }
}
