/*
 * Handles sign-in and sign-up on one screen with two forms, and acts as the My tab of the bottom
 * navigation. login and register check input locally, call ComicApiService, and parse the raw JSON
 * string reply on the UI thread, treating code 1 as success. A successful login stores the user
 * fields through SharedPreferencesManager, passes the same values to UserProfileActivity in the
 * intent and finishes this activity. A successful registration switches back to the login form.
 * BookshelfActivity sends logged-out users here through its tip and its My tab.
 */
package com.example.myapplication

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.example.myapplication.network.ComicApiService
import com.example.myapplication.util.SharedPreferencesManager
import com.example.myapplication.util.ToastManager
import org.json.JSONObject

/**
 * 登录/注册页面：登录成功后保存用户信息并打开个人中心
 */
class MyActivity : AppCompatActivity() {

    private lateinit var comicApiService: ComicApiService

    private lateinit var llLoginForm: LinearLayout
    private lateinit var llRegisterForm: LinearLayout
    private lateinit var etUsername: EditText
    private lateinit var etPassword: EditText
    private lateinit var etRegUsername: EditText
    private lateinit var etRegPassword: EditText
    private lateinit var etRegTel: EditText
    private lateinit var etRegEmail: EditText
    private lateinit var etRegNichen: EditText

    private lateinit var navItemHome: LinearLayout
    private lateinit var navItemBookshelf: LinearLayout
    private lateinit var navItemCircle: LinearLayout
    private lateinit var navItemMy: LinearLayout

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        supportActionBar?.hide()
        setContentView(R.layout.activity_my)

        comicApiService = ComicApiService()

        llLoginForm = findViewById(R.id.ll_login_form)
        llRegisterForm = findViewById(R.id.ll_register_form)
        etUsername = findViewById(R.id.et_username)
        etPassword = findViewById(R.id.et_password)
        etRegUsername = findViewById(R.id.et_reg_username)
        etRegPassword = findViewById(R.id.et_reg_password)
        etRegTel = findViewById(R.id.et_reg_tel)
        etRegEmail = findViewById(R.id.et_reg_email)
        etRegNichen = findViewById(R.id.et_reg_nichen)
        navItemHome = findViewById(R.id.nav_item_home)
        navItemBookshelf = findViewById(R.id.nav_item_bookshelf)
        navItemCircle = findViewById(R.id.nav_item_circle)
        navItemMy = findViewById(R.id.nav_item_my)

        findViewById<Button>(R.id.btn_login).setOnClickListener { login() }
        findViewById<Button>(R.id.btn_register).setOnClickListener { register() }
        // 登录与注册表单切换
        findViewById<TextView>(R.id.tv_go_register).setOnClickListener { showRegisterForm(true) }
        findViewById<TextView>(R.id.tv_go_login).setOnClickListener { showRegisterForm(false) }

        setNavItemSelected(navItemMy)
        setupBottomNavigation()
    }

    /**
     * Both visibilities are set together: true shows only the register form and false shows only
     * the login form.
     */
    private fun showRegisterForm(show: Boolean) {
        llRegisterForm.visibility = if (show) View.VISIBLE else View.GONE
        llLoginForm.visibility = if (show) View.GONE else View.VISIBLE
    }

    private fun login() {
        val username = etUsername.text.toString().trim()
        // The username is trimmed but the password is not, so leading or trailing spaces in the
        // password are sent as typed.
        val password = etPassword.text.toString()
        if (username.isEmpty() || password.isEmpty()) {
            ToastManager.showToast(this, "请输入用户名和密码", Toast.LENGTH_SHORT)
            return
        }

        // The raw reply string goes to handleLoginResponse on the UI thread, where parsing,
        // storing and navigation all happen.
        comicApiService.userLogin(username, password,
            onSuccess = { response ->
                runOnUiThread { handleLoginResponse(response) }
            },
            onError = { error ->
                runOnUiThread {
                    Log.e("MyActivity", "登录请求失败: ${error.message}", error)
                    ToastManager.showToast(this, "登录失败: ${error.message}", Toast.LENGTH_SHORT)
                }
            }
        )
    }

    private fun handleLoginResponse(response: String) {
        // Any parse problem, such as a non-JSON body or a success reply without a data object,
        // lands in the catch and shows a failure toast. Nothing is saved in that case, because
        // saving comes after getJSONObject.
        try {
            val json = JSONObject(response)
            // optInt returns 0 when code is missing or not a number, so such replies are failures.
            // The msg field is shown, or a default text if it is absent.
            if (json.optInt("code") != 1) {
                ToastManager.showToast(this, json.optString("msg", "登录失败"), Toast.LENGTH_SHORT)
                return
            }
            val user = json.getJSONObject("data")

            // Absent fields become empty strings through optString rather than failing the login.
            val userId = user.optString("user_id")
            val name = user.optString("username")
            val nichen = user.optString("nichen")
            val tel = user.optString("tel")
            val vip = user.optString("vip")
            val viptime = user.optString("viptime")
            val token = user.optString("token")
            // 服务器金币字段名为cion
            val coin = user.optString("cion", "0").toIntOrNull() ?: 0
            // Both counts arrive as strings and go through toIntOrNull: "12" becomes 12, while a
            // missing field, "" or "12.5" becomes 0.
            val ticket = user.optString("ticket", "0").toIntOrNull() ?: 0

            // Saving comes before navigating, so screens that check SharedPreferencesManager, such
            // as the bookshelf, see the new login.
            SharedPreferencesManager.getInstance(this).saveLoginStatus(
                isLoggedIn = true, userId = userId, username = name, nichen = nichen, tel = tel,
                token = token, vip = vip, vipTime = viptime, coin = coin, ticket = ticket
            )

            // The same values also travel as intent extras, with coin and ticket as Int extras.
            val intent = Intent(this, UserProfileActivity::class.java)
            intent.putExtra("user_id", userId)
            intent.putExtra("username", name)
            intent.putExtra("nichen", nichen)
            intent.putExtra("tel", tel)
            intent.putExtra("vip", vip)
            intent.putExtra("viptime", viptime)
            intent.putExtra("token", token)
            intent.putExtra("coin", coin)
            intent.putExtra("ticket", ticket)
            startActivity(intent)
            ToastManager.showToast(this, "登录成功", Toast.LENGTH_SHORT)
            Log.d("MyActivity", "登录成功，用户ID: $userId")
            // Finishing removes the login screen, so Back from the profile does not return to it.
            finish()
        } catch (e: Exception) {
            Log.e("MyActivity", "解析登录响应失败: ${e.message}", e)
            ToastManager.showToast(this, "登录失败: ${e.message}", Toast.LENGTH_SHORT)
        }
    }

    private fun register() {
        val username = etRegUsername.text.toString().trim()
        val password = etRegPassword.text.toString()
        val tel = etRegTel.text.toString().trim()
        val email = etRegEmail.text.toString().trim()
        val nichen = etRegNichen.text.toString().trim()
        // All five registration fields are required, and only the password is left untrimmed.
        if (username.isEmpty() || password.isEmpty() || tel.isEmpty() || email.isEmpty() || nichen.isEmpty()) {
            ToastManager.showToast(this, "请填写完整的注册信息", Toast.LENGTH_SHORT)
            return
        }

        comicApiService.userRegister(username, password, tel, email, nichen,
            onSuccess = { response ->
                runOnUiThread {
                    try {
                        val json = JSONObject(response)
                        // Registration saves nothing locally, so the user still has to log in
                        // afterwards.
                        if (json.optInt("code") == 1) {
                            // 注册成功：回到登录表单并填入用户名
                            ToastManager.showToast(this, "注册成功，请登录", Toast.LENGTH_SHORT)
                            etUsername.setText(username)
                            showRegisterForm(false)
                        } else {
                            ToastManager.showToast(this, json.optString("msg", "注册失败"), Toast.LENGTH_SHORT)
                        }
                    } catch (e: Exception) {
                        Log.e("MyActivity", "解析注册响应失败: ${e.message}", e)
                        ToastManager.showToast(this, "注册失败: ${e.message}", Toast.LENGTH_SHORT)
                    }
                }
            },
            onError = { error ->
                runOnUiThread {
                    Log.e("MyActivity", "注册请求失败: ${error.message}", error)
                    ToastManager.showToast(this, "注册失败: ${error.message}", Toast.LENGTH_SHORT)
                }
            }
        )
    }

    private fun setupBottomNavigation() {
        navItemHome.setOnClickListener { switchTab(MainActivity::class.java) }
        // These tabs need no login check here; BookshelfActivity, for one, handles the logged-out
        // case itself with its tip.
        navItemBookshelf.setOnClickListener { switchTab(BookshelfActivity::class.java) }
        navItemCircle.setOnClickListener { switchTab(CircleActivity::class.java) }
        // 当前页面
        navItemMy.setOnClickListener { }
    }

    // 底部导航页面互相替换，不叠加
    private fun switchTab(target: Class<*>) {
        val intent = Intent(this, target)
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION)
        startActivity(intent)
        finish()
    }

    private fun setNavItemSelected(selectedItem: LinearLayout) {
        navItemHome.isSelected = false
        navItemBookshelf.isSelected = false
        navItemCircle.isSelected = false
        navItemMy.isSelected = false
        selectedItem.isSelected = true
    }
}
