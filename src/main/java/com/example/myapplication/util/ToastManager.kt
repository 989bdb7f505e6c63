/*
 * Builds and shows a Toast at once; SearchActivity calls it inside runOnUiThread.
 */
package com.example.myapplication.util

import android.content.Context
import android.widget.Toast

/**
 * 统一显示Toast
 */
object ToastManager {
    fun showToast(context: Context, text: String, duration: Int) {
        Toast.makeText(context, text, duration).show()
    }
}
