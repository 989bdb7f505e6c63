/*
 * Passes the user-info reply body to onSuccess as a cleaned JSON string and leaves all parsing to
 * the caller.
 */
package com.example.myapplication.network

import android.util.Log
import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

class UserInfoCallback(
    private val onSuccess: (String) -> Unit,
    private val onError: (Exception) -> Unit,
    private val service: ComicApiService
) : Callback {

    override fun onFailure(call: Call, e: IOException) {
        Log.e("ComicApiService", "获取用户信息网络请求失败: ${e.message}", e)
        onError(e)
    }

    override fun onResponse(call: Call, response: Response) {
        try {
            if (response.isSuccessful) {
                val responseBody = response.body?.string() ?: ""
                val jsonString = service.removeBom(responseBody)
                Log.d("ComicApiService", "获取用户信息API返回JSON: ${ComicApiService.redactQuery(jsonString)}")
                onSuccess(jsonString)
            } else {
                val errorBody = response.body?.string() ?: ""
                val jsonString = service.removeBom(errorBody)
                Log.e("ComicApiService", "获取用户信息API请求失败，错误响应: ${ComicApiService.redactQuery(jsonString)}")
                
                // 错误码400时直接返回JSON字符串，由调用者处理
                if (response.code == 400) {
                    onSuccess(jsonString)
                    return
                }
                
                throw IOException("Unexpected code $response")
            }
        } catch (e: Exception) {
            // This catch also wraps the onSuccess calls, so an exception thrown by the caller's
            // handler is reported to onError as well.
            Log.e("ComicApiService", "获取用户信息数据解析失败: ${e.message}", e)
            onError(e)
        }
    }
}
