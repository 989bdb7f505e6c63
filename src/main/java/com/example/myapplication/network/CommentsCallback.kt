/*
 * Turns the HTTP reply of a comments request into a CommentsResponse for onSuccess, or an
 * exception for onError. onResponse cleans the body with service.removeBom and decodes it with
 * service.json. Any decode failure falls back to a manual JSONObject parse. Both paths fill the
 * list from data when list has no comments, and both skip content that looks like comic data.
 * Connection failures arrive through onFailure instead.
 */
package com.example.myapplication.network

import android.util.Log
import com.example.myapplication.model.Comment
import com.example.myapplication.model.CommentsData
import com.example.myapplication.model.CommentsList
import com.example.myapplication.model.CommentsResponse
import java.io.IOException
import kotlinx.serialization.decodeFromString
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import org.json.JSONObject

/**
 * service supplies removeBom and the json decoder, so this callback shares the service's parser
 * settings.
 */
class CommentsCallback(
    private val onSuccess: (CommentsResponse) -> Unit,
    private val onError: (Exception) -> Unit,
    private val service: ComicApiService
) : Callback {

    /**
     * OkHttp calls this when the request could not complete, for example on a timeout, a lost
     * connection or cancellation; no response body exists on this path.
     */
    override fun onFailure(call: Call, e: IOException) {
        Log.e("ComicApiService", "获取漫画评论列表网络请求失败: ${e.message}", e)
        onError(e)
    }

    override fun onResponse(call: Call, response: Response) {
        // Set just before onSuccess: an exception the caller's handler throws is passed on, not
        // taken for a parse failure.
        var delivered = false
        try {
            Log.d("ComicApiService", "评论列表API响应状态: ${response.code}, 消息: ${response.message}")
            Log.d("ComicApiService", "请求URL: ${response.request.url}")
            
            // The body can be read only once. A missing body becomes an empty string, which fails
            // both decoders and ends in onError through the catch of e2.
            val responseBody = response.body?.string() ?: ""
            val jsonString = service.removeBom(responseBody)
            Log.d("ComicApiService", "评论列表API返回JSON: $jsonString")

            if (response.isSuccessful) {
                try {
                    // 使用Kotlin序列化解析JSON
                    // Any decode failure jumps to the manual JSONObject parse in the catch below
                    // instead of failing at once.
                    var apiResponse = service.json.decodeFromString<CommentsResponse>(jsonString)
                    Log.d("ComicApiService", "解析后的数据: $apiResponse")
                    Log.d("ComicApiService", "评论数量: ${apiResponse.list.comments.size}")
                    
                    // 检查是否为漫画数据格式
                    if (jsonString.contains("name") && jsonString.contains("cover_url") && jsonString.contains("id") && !jsonString.contains("comments")) {
                        Log.w("ComicApiService", "API返回了漫画数据而不是评论数据，可能是API端点错误")
                        // 返回空评论列表
                        delivered = true
                        onSuccess(CommentsResponse())
                        return
                    }
                    
                    // 检查data字段中是否有评论数据
                    if (apiResponse.list.comments.isEmpty() && apiResponse.data?.comments != null) {
                        apiResponse = apiResponse.copy(
                            list = CommentsList(apiResponse.data.comments)
                        )
                    }
                    
                    delivered = true
                    onSuccess(apiResponse)
                } catch (e: Exception) {
                    if (delivered) throw e
                    Log.e("ComicApiService", "使用Kotlin序列化解析失败，尝试手动解析", e)
                    
                    try {
                        // 手动解析JSON
                        val jsonObject = JSONObject(jsonString)
                        // code and msg are required. getInt and getString throw JSONException when
                        // either is missing, and that exception goes to onError through the catch
                        // of e2.
                        val code = jsonObject.getInt("code")
                        val msg = jsonObject.getString("msg")
                        
                        val commentsList = mutableListOf<Comment>()
                        
                        // 检查是否存在list字段
                        if (jsonObject.has("list")) {
                            // list must be a JSON object here; an array under list throws and
                            // fails the whole manual parse.
                            val listObject = jsonObject.getJSONObject("list")
                            
                            // 检查是否为漫画数据误判
                            val isComicData = listObject.has("id") && listObject.has("name") && listObject.has("cover_url")
                            // An object carrying id, name and cover_url is skipped even if it also
                            // has comments, and the data fallback below can still fill the list.
                            if (!isComicData && listObject.has("comments")) {
                                val commentsArray = listObject.getJSONArray("comments")
                                for (i in 0 until commentsArray.length()) {
                                    val commentObj = commentsArray.getJSONObject(i)
                                    // Every field except user_pic uses a throwing getter, so one
                                    // comment missing uid or zan fails the manual parse for all
                                    // comments. optString turns a missing avatar into an empty
                                    // string.
                                    val comment = Comment(
                                        id = commentObj.getString("id"),
                                        user_id = commentObj.getString("uid"),
                                        username = commentObj.getString("user_name"),
                                        avatar = commentObj.optString("user_pic"),
                                        content = commentObj.getString("text"),
                                        create_time = commentObj.getString("addtime"),
                                        likes = commentObj.getInt("zan"),
                                        replies = commentObj.getInt("reply_num")
                                    )
                                    commentsList.add(comment)
                                }
                            } else if (isComicData) {
                                Log.w("ComicApiService", "API返回了漫画数据而不是评论数据，可能是API端点错误")
                            }
                        }
                        
                        // 如果评论列表为空，再尝试从data字段获取
                        if (commentsList.isEmpty() && jsonObject.has("data")) {
                            val dataObject = jsonObject.getJSONObject("data")
                            if (dataObject.has("comments")) {
                                val commentsArray = dataObject.getJSONArray("comments")
                                for (i in 0 until commentsArray.length()) {
                                    val commentObj = commentsArray.getJSONObject(i)
                                    val comment = Comment(
                                        id = commentObj.getString("id"),
                                        user_id = commentObj.getString("uid"),
                                        username = commentObj.getString("user_name"),
                                        avatar = commentObj.optString("user_pic"),
                                        content = commentObj.getString("text"),
                                        create_time = commentObj.getString("addtime"),
                                        likes = commentObj.getInt("zan"),
                                        replies = commentObj.getInt("reply_num")
                                    )
                                    commentsList.add(comment)
                                }
                            }
                        }

                        // The same list backs both list and data, so callers reading either field
                        // see the same comments.
                        val commentsResponse = CommentsResponse(
                            code = code,
                            msg = msg,
                            list = CommentsList(commentsList),
                            data = CommentsData(commentsList)
                        )
                        
                        Log.d("ComicApiService", "手动解析成功，评论数量: ${commentsResponse.list.comments.size}")
                        delivered = true
                        onSuccess(commentsResponse)
                    } catch (e2: Exception) {
                        if (delivered) throw e2
                        Log.e("ComicApiService", "手动解析也失败: ${e2.message}", e2)
                        onError(e2)
                    }
                }
            } else {
                Log.e("ComicApiService", "获取漫画评论列表API请求失败，错误响应: ${jsonString}")
                // A non-2xx status skips parsing entirely: this IOException lands in the outer
                // catch and goes to onError.
                throw IOException("Unexpected code $response")
            }
        } catch (e: Exception) {
            if (delivered) throw e
            Log.e("ComicApiService", "获取漫画评论列表数据解析失败: ${e.message}", e)
            onError(e)
        }
    }
}
