/*
 * Hands the raw cleaned package JSON to onSuccess on a 2xx status, and otherwise passes onError an
 * IOException carrying the status code.
 */
package com.example.myapplication.network

import android.util.Log
import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

class VipPackagesCallback(
    private val onSuccess: (String) -> Unit,
    private val onError: (Exception) -> Unit,
    private val service: ComicApiService
) : Callback {

    override fun onFailure(call: Call, e: IOException) {
        Log.e("ComicApiService", "获取会员套餐网络请求失败: ${e.message}", e)
        onError(e)
    }

    override fun onResponse(call: Call, response: Response) {
        try {
            // The body is read and logged before the status check, so error replies appear in the
            // log even though only the status code reaches onError.
            val responseBody = response.body?.string() ?: ""
            val jsonString = service.removeBom(responseBody)
            Log.d("ComicApiService", "获取会员套餐API返回JSON: $jsonString")

            if (response.isSuccessful) {
                onSuccess(jsonString)
            } else {
                Log.e("ComicApiService", "获取会员套餐API请求失败，状态码: ${response.code}")
                onError(IOException("服务器错误: ${response.code}"))
            }
        } catch (e: Exception) {
            Log.e("ComicApiService", "获取会员套餐数据解析失败: ${e.message}", e)
            onError(e)
        }
    }
}
