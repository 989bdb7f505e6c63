/*
 * Handles the response to an add-comment request. A transport failure or any non-2xx status ends
 * in onError, with the body's msg used as the message when the body is JSON. A 2xx response hands
 * the BOM-cleaned raw body text to onSuccess without parsing it.
 */
package com.example.myapplication.network

import android.util.Log
import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import org.json.JSONException
import org.json.JSONObject

/**
 * 添加app评论的回调处理类
 */
class AddAppCommentCallback(
    private val onError: (Exception) -> Unit,
    private val service: ComicApiService,
    private val onSuccess: (String) -> Unit
) : Callback {
    
    override fun onFailure(call: Call, e: IOException) {
        Log.e("ComicApiService", "添加app评论网络请求失败: ${e.message}", e)
        onError(e)
    }

    override fun onResponse(call: Call, response: Response) {
        try {
            val rawBody = response.body?.string() ?: ""
            Log.d("ComicApiService", "添加app评论API返回JSON: $rawBody")
            val cleanedBody = service.removeBom(rawBody)
            Log.d("ComicApiService", "清理后JSON: $cleanedBody")
            
            // The IOException thrown inside this block is not a JSONException, so it skips the
            // inner catch and reaches the outer one, which passes it to onError.
            if (!response.isSuccessful) {
                try {
                    val errorJson = JSONObject(cleanedBody)
                    val errorMsg = errorJson.optString("msg", "添加评论失败")
                    Log.e("ComicApiService", "添加app评论API请求失败，错误信息: $errorMsg")
                    throw IOException(errorMsg)
                } catch (jsonException: JSONException) {
                    Log.e("ComicApiService", "添加app评论API请求失败，状态码: ${response.code}")
                    throw IOException("添加评论失败，服务器返回错误")
                }
            }
            
            // If onSuccess itself throws, the outer catch routes that exception to onError as
            // well.
            onSuccess(cleanedBody)
        } catch (e: Exception) {
            Log.e("ComicApiService", "添加app评论数据解析失败: ${e.message}", e)
            onError(e)
        }
    }
}
