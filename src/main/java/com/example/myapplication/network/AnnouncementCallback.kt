/*
 * Turns the response to an announcement request into a list of Announcement objects. The body is
 * decoded into an AnnouncementResponse, and when the server code is 1 its list and single data
 * entries are merged. Once a response arrives, every other outcome yields an empty list through
 * onSuccess: a bad status, a code other than 1, or a decode error. So onError is reached only from
 * onFailure.
 */
package com.example.myapplication.network

import android.util.Log
import com.example.myapplication.model.Announcement
import com.example.myapplication.model.AnnouncementResponse
import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

/**
 * 获取公告信息的回调处理类
 */
class AnnouncementCallback(
    private val onError: (Exception) -> Unit,
    private val service: ComicApiService,
    private val onSuccess: (List<Announcement>) -> Unit
) : Callback {
    
    override fun onFailure(call: Call, e: IOException) {
        Log.e("ComicApiService", "获取公告网络请求失败: ${e.message}", e)
        onError(e)
    }

    override fun onResponse(call: Call, response: Response) {
        try {
            val rawBody = response.body?.string() ?: ""
            val cleanedBody = service.removeBom(rawBody)
            Log.d("ComicApiService", "获取公告API返回JSON: $cleanedBody")
            
            if (!response.isSuccessful) {
                Log.e("ComicApiService", "获取公告API请求失败，状态码: ${response.code}")
                try {
                    // This decode only feeds the log; if it fails, the empty-list result below is
                    // unchanged.
                    val errorResponse = service.json.decodeFromString<AnnouncementResponse>(cleanedBody)
                    Log.e("ComicApiService", "服务器返回错误: ${errorResponse.msg}")
                } catch (e: Exception) {
                    Log.e("ComicApiService", "解析错误响应失败: ${e.message}")
                }
                onSuccess(emptyList()) // 失败时返回空列表
                return
            }
            
            val announcementResponse = service.json.decodeFromString<AnnouncementResponse>(cleanedBody)
            
            Log.d("ComicApiService", "解析后的公告数据: 列表: ${announcementResponse.list}, 单个对象: ${announcementResponse.data}")
            
            if (announcementResponse.code == 1) { // 成功
                val announcements = mutableListOf<Announcement>()
                // List entries come first and the data entry is appended after them: a list of 2
                // plus a non-null data gives 3 announcements, and both null gives an empty list.
                announcementResponse.list?.let { announcements.addAll(it) }
                announcementResponse.data?.let { announcements.add(it) }
                onSuccess(announcements)
            } else {
                Log.e("ComicApiService", "获取公告失败，服务器返回错误: ${announcementResponse.msg}")
                onSuccess(emptyList()) // 失败时返回空列表
            }
        } catch (e: Exception) {
            Log.e("ComicApiService", "获取公告数据解析失败: ${e.message}", e)
            onSuccess(emptyList()) // 失败时返回空列表
        }
    }
}
