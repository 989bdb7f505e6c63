/*
 * Extracts a user's title string from the title API reply and passes it to onSuccess. A non-2xx
 * status, a body that is not a JSON object with code and msg, or a code other than 1 each end in
 * onError through the shared catch.
 */
package com.example.myapplication.network

import android.util.Log
import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import org.json.JSONObject

class UserTitleCallback(
    private val onSuccess: (String) -> Unit,
    private val onError: (Exception) -> Unit,
    private val service: ComicApiService
) : Callback {

    override fun onFailure(call: Call, e: IOException) {
        Log.e("ComicApiService", "获取用户称号网络请求失败: ${e.message}", e)
        onError(e)
    }

    override fun onResponse(call: Call, response: Response) {
        try {
            if (!response.isSuccessful) {
                val errorMsg = "获取用户称号API请求失败，错误码: ${response.code}"
                Log.e("ComicApiService", errorMsg)
                // The response is closed before throwing because its body is never read on this
                // path.
                response.close()
                throw IOException(errorMsg)
            }

            val responseBody = response.body?.string() ?: ""
            Log.d("ComicApiService", "获取用户称号API返回JSON: $responseBody")

            val cleanedJson = service.removeBom(responseBody)
            Log.d("ComicApiService", "清理后JSON: $cleanedJson")

            val jsonObject = JSONObject(cleanedJson)
            val code = jsonObject.getInt("code")
            val msg = jsonObject.getString("msg")

            Log.d("ComicApiService", "API返回 - code: $code, msg: $msg")

            if (code == 1) {
                // data, when present, must be a JSON object, and a missing user_title there yields
                // an empty string.
                val userTitle = if (jsonObject.has("data")) {
                    jsonObject.getJSONObject("data").let {
                        if (it.has("user_title")) it.getString("user_title") else ""
                    }
                } else {
                    ""
                }
                // data中没有称号时才读取list
                val listUserTitle = if (userTitle.isEmpty() && jsonObject.has("list")) {
                    jsonObject.getJSONArray("list").let {
                        if (it.length() > 0) {
                            val obj = it.getJSONObject(0)
                            if (obj.has("user_title")) obj.getString("user_title") else ""
                        } else ""
                    }
                } else ""
                val finalUserTitle = if (userTitle.isNotEmpty()) userTitle else listUserTitle
                Log.d("ComicApiService", "获取到用户称号: $finalUserTitle")
                // An empty string here means no title was found, not a failure.
                onSuccess(finalUserTitle)
            } else {
                val errorMsg = "获取用户称号失败: $msg"
                Log.e("ComicApiService", errorMsg)
                throw IOException(errorMsg)
            }
        } catch (e: Exception) {
            Log.e("ComicApiService", "获取用户称号数据解析失败: ${e.message}", e)
            onError(e)
        }
    }
}
