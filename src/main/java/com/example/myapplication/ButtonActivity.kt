/*
 * Shows a screen of sample buttons: three enabled ones each pop a short toast through ToastManager
 * naming the button tapped, one is switched off in code so it accepts no clicks, and the back
 * button closes the activity.
 */
package com.example.myapplication

import android.os.Bundle
import android.widget.Button
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.example.myapplication.util.ToastManager

class ButtonActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_button)

        // 初始化普通按钮，设置点击事件
        val normalButton = findViewById<Button>(R.id.normal_button)
        normalButton.setOnClickListener {
            // Inside the click lambda, this still refers to the activity, which is passed as the
            // Context the toast needs.
            ToastManager.showToast(this, "点击了普通按钮", Toast.LENGTH_SHORT)
        }

        // 初始化主要按钮，设置点击事件
        val primaryButton = findViewById<Button>(R.id.primary_button)
        primaryButton.setOnClickListener {
            ToastManager.showToast(this, "点击了主要按钮", Toast.LENGTH_SHORT)
        }

        // 初始化次要按钮，设置点击事件
        val secondaryButton = findViewById<Button>(R.id.secondary_button)
        secondaryButton.setOnClickListener {
            ToastManager.showToast(this, "点击了次要按钮", Toast.LENGTH_SHORT)
        }

        // 禁用按钮，设置为不可点击状态
        val disabledButton = findViewById<Button>(R.id.disabled_button)
        // Setting isEnabled here overrides whatever state the layout gives this button, and no
        // listener is attached, so taps on it do nothing.
        disabledButton.isEnabled = false

        // 返回按钮，设置点击事件
        val backButton = findViewById<Button>(R.id.back_button)
        backButton.setOnClickListener {
            finish()
        }
    }
}
