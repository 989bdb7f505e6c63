/*
 * Turns a chapter-list response into a ComicChapterResponse. After the status check and BOM
 * cleanup through the service, the body is first read with org.json only to log its fields, then
 * decoded with service.json. Chapters come from the top-level list, or from data.chapters when
 * list is empty. A decode failure triggers a second, logging-only manual parse before the original
 * exception goes to onError, and onFailure forwards transport errors without logging.
 */
package com.example.myapplication.network

import android.util.Log
import com.example.myapplication.model.ComicChapterResponse
import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import org.json.JSONArray
import org.json.JSONObject

/**
 * 章节列表请求回调
 */
class ChapterListCallback(
    private val onError: (Exception) -> Unit,
    private val service: ComicApiService,
    private val onSuccess: (ComicChapterResponse) -> Unit
) : Callback {
    
    override fun onFailure(call: Call, e: IOException) {
        onError(e)
    }

    override fun onResponse(call: Call, response: Response) {
        try {
            Log.d("ComicApiService", "章节列表API响应状态: ${response.code}, 消息: ${response.message}")
            Log.d("ComicApiService", "请求URL: ${response.request.url}")
            Log.d("ComicApiService", "响应头: ${response.headers}")
            
            // The body is read in only one of the two branches, which matters because an OkHttp
            // response body can be consumed just once.
            if (!response.isSuccessful) {
                val errorBody = response.body?.string() ?: ""
                Log.e("ComicApiService", "API请求失败，错误响应: $errorBody")
                throw IOException("Unexpected code $response")
            }

            val body = response.body?.string() ?: ""
            Log.d("ComicApiService", "章节列表API返回JSON: $body")
            val cleanedBody = service.removeBom(body)
            Log.d("ComicApiService", "清理后JSON: $cleanedBody")
            
            try {
                // 手动解析并记录原始字段
                val root = JSONObject(cleanedBody)
                // These diagnostic reads use opt*, so an absent field is only logged as empty and
                // the typed decode below still runs.
                Log.d("ComicApiService", "手动解析 - code: ${root.optInt("code")}")
                Log.d("ComicApiService", "手动解析 - msg: ${root.optString("msg")}")
                
                // has guards the get call, which would throw for a missing key. A list that is not
                // a JSONArray only has its class name logged.
                if (root.has("list")) {
                    val listField = root.get("list")
                    Log.d("ComicApiService", "手动解析 - list字段类型: ${listField.javaClass.name}")
                    
                    if (listField is JSONArray) {
                        Log.d("ComicApiService", "手动解析 - list数组长度: ${listField.length()}")
                        if (listField.length() > 0) {
                            val firstItem = listField.optJSONObject(0)
                            Log.d("ComicApiService", "手动解析 - 第一个章节: $firstItem")
                            Log.d("ComicApiService", "手动解析 - 第一个章节id: ${firstItem?.optString("id")}")
                            Log.d("ComicApiService", "手动解析 - 第一个章节name: ${firstItem?.optString("name")}")
                            Log.d("ComicApiService", "手动解析 - 第一个章节addtime: ${firstItem?.optString("addtime")}")
                        }
                    }
                }
                
                // 使用JSON解析响应数据
                val parsedResponse = service.json.decodeFromString<ComicChapterResponse>(cleanedBody)
                Log.d("ComicApiService", "解析后的数据: $parsedResponse")
                Log.d("ComicApiService", "list字段章节数量: ${parsedResponse.chapters.size}")
                Log.d("ComicApiService", "data.chapters字段章节数量: ${parsedResponse.data?.chapters?.size ?: 0}")
                
                // 处理两种情况，优先使用list，如果为空则使用data.chapters
                val finalResponse = if (parsedResponse.chapters.isEmpty() && parsedResponse.data?.chapters != null) {
                    // Example: an empty list with 3 entries in data.chapters gives a copy holding
                    // those 3, while a list of 5 is kept even if data.chapters is larger. An empty
                    // but non-null data.chapters also takes this branch and leaves chapters empty.
                    Log.d("ComicApiService", "使用data.chapters的章节数据: ${parsedResponse.data.chapters}")
                    parsedResponse.copy(chapters = parsedResponse.data.chapters)
                } else {
                    Log.d("ComicApiService", "使用list的章节数据: ${parsedResponse.chapters}")
                    parsedResponse
                }
                
                // An empty result is only warned about and is still delivered through onSuccess
                // rather than treated as an error.
                if (finalResponse.chapters.isEmpty()) {
                    Log.w("ComicApiService", "解析成功但章节列表为空")
                }
                // The server code is logged but not checked, so any body that decodes reaches
                // onSuccess.
                onSuccess(finalResponse)
            } catch (e: Exception) {
                // This catch also receives exceptions thrown by onSuccess, which then run the
                // manual parse and an onError call.
                Log.e("ComicApiService", "JSON解析失败: ${e.message}", e)
                
                // 尝试手动解析
                try {
                    val root = JSONObject(cleanedBody)
                    // Unlike the earlier diagnostic reads, getInt, getString and getJSONArray
                    // throw on a missing or mistyped field, which ends this block early in the
                    // catch below.
                    Log.d("ComicApiService", "手动解析 - code: ${root.getInt("code")}")
                    Log.d("ComicApiService", "手动解析 - msg: ${root.getString("msg")}")
                    
                    if (root.has("list")) {
                        val listArray = root.getJSONArray("list")
                        Log.d("ComicApiService", "手动解析 - list数组长度: ${listArray.length()}")
                        
                        if (listArray.length() > 0) {
                            Log.d("ComicApiService", "手动解析 - 第一个章节: ${listArray.getJSONObject(0)}")
                        }
                    }
                } catch (manualException: Exception) {
                    Log.e("ComicApiService", "手动解析也失败了: ${manualException.message}", manualException)
                }
                
                // onError gets the decode exception, not any error from the manual parse, which is
                // only logged.
                onError(e)
            }
        } catch (e: Exception) {
            Log.e("ComicApiService", "数据解析失败: ${e.message}", e)
            onError(e)
        }
    }
}
