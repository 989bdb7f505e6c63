/*
 * Reads a comments response by hand with org.json and builds a CommentsResponse from the entries
 * that pass a filter chosen at construction. With isForDetail and a targetPostId, it keeps entries
 * whose topic_id matches that id; with isForDetail alone it keeps all entries; otherwise it keeps
 * only "comic" entries. Transport errors, non-2xx statuses and parse errors all go to onError. The
 * server's code and msg are copied through unchecked, so a response carrying any code still
 * reaches onSuccess.
 */
package com.example.myapplication.network

import android.util.Log
import com.example.myapplication.model.Comment
import com.example.myapplication.model.CommentsData
import com.example.myapplication.model.CommentsList
import com.example.myapplication.model.CommentsResponse
import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import org.json.JSONObject

/**
 * 获取圈子评论列表的回调处理类
 */
class AppCommentsCallback(
    private val onError: (Exception) -> Unit,
    private val service: ComicApiService,
    private val isForDetail: Boolean,
    private val targetPostId: String?,
    private val onSuccess: (CommentsResponse) -> Unit
) : Callback {
    
    override fun onFailure(call: Call, e: IOException) {
        Log.e("ComicApiService", "获取圈子评论列表网络请求失败: ${e.message}", e)
        onError(e)
    }

    override fun onResponse(call: Call, response: Response) {
        try {
            Log.d("ComicApiService", "圈子评论列表API响应状态: ${response.code}, 消息: ${response.message}")
            Log.d("ComicApiService", "请求URL: ${response.request.url}")
            val rawBody = response.body?.string() ?: ""
            val cleanedBody = service.removeBom(rawBody)
            Log.d("ComicApiService", "圈子评论列表API返回JSON: $cleanedBody")
            
            // A non-2xx status throws before any parsing, and the outer catch turns this
            // IOException into an onError call.
            if (!response.isSuccessful) {
                Log.e("ComicApiService", "获取圈子评论列表API请求失败，错误响应: $cleanedBody")
                throw IOException("Unexpected code $response")
            }
            
            try {
                // 手动解析响应
                val jsonObject = JSONObject(cleanedBody)
                
                // 安全地获取字段值，带默认值处理
                val code = jsonObject.optInt("code", -1)
                // A missing code becomes -1 and a missing msg an empty string, so a body lacking
                // either still yields a response.
                val msg = jsonObject.optString("msg", "")
                
                // 处理data数组，只包含过滤后的评论
                val comments = mutableListOf<Comment>()
                
                // 检查并解析data数组
                jsonObject.optJSONArray("data")?.let { dataArray ->
                    for (i in 0 until dataArray.length()) {
                        // Array items that are not JSON objects give null here and are skipped.
                        // Comment fields fall back to empty strings, so an entry with no id is
                        // still kept if it passes the filter.
                        dataArray.optJSONObject(i)?.let { commentObj ->
                            val commentId = commentObj.optString("id", "")
                            // topic_id is compared as a string: with targetPostId "42", an entry
                            // whose topic_id is the number 42 still matches because optString
                            // renders it as "42", while "7" is dropped.
                            val topicId = commentObj.optString("topic_id", "")
                            // An absent type gives an empty string, which never equals "comic".
                            // Such entries are dropped on the community list but kept on detail
                            // pages without a targetPostId.
                            val type = commentObj.optString("type", "")
                            
                            // 匹配topic_id与目标帖子/圈子ID
                            val shouldInclude = if (isForDetail && targetPostId != null) {
                                // 详情页面：匹配特定的帖子ID
                                topicId == targetPostId
                            } else if (isForDetail) {
                                // 详情页面但没有指定postId：接受所有返回的数据
                                true
                            } else {
                                // 社区首页：过滤type字段，只包含"comic"类型的评论
                                type == "comic"
                            }
                            
                            if (shouldInclude) {
                                // likes is fixed at 0 because the response value is not read.
                                // An absent or JSON-null avatar, resource_id or topic_users_name
                                // gives an empty string.
                                val comment = Comment(
                                    id = commentId,
                                    type = type,
                                    user_id = commentObj.optString("user_id", ""),
                                    username = commentObj.optString("users_name", "未知用户"),
                                    avatar = if (commentObj.isNull("avatar")) "" else commentObj.optString("avatar"),
                                    content = commentObj.optString("content", ""),
                                    create_time = commentObj.optString("created_at", ""),
                                    likes = 0, // 先使用默认值
                                    replies = commentObj.optInt("reply_num", 0),
                                    resourceId = if (commentObj.isNull("resource_id")) "" else commentObj.optString("resource_id"),
                                    topic_id = topicId,
                                    topic_username = if (commentObj.isNull("topic_users_name")) "" else commentObj.optString("topic_users_name")
                                )
                                comments.add(comment)
                            }
                        }
                    }
                }
                
                // 创建响应对象
                val commentsList = CommentsList(comments)
                // CommentsList and CommentsData are both built from the same filtered list, so the
                // two views of the response carry the same comments.
                val commentsData = CommentsData(comments)
                val commentsResponse = CommentsResponse(
                    code = code,
                    msg = msg,
                    list = commentsList,
                    data = commentsData
                )
                
                Log.d("ComicApiService", "手动解析成功，评论数量: ${commentsResponse.list.comments.size}")
                onSuccess(commentsResponse)
            } catch (e: Exception) {
                // This inner catch takes JSON errors and exceptions thrown by onSuccess, and
                // either way onError receives the exception. The outer catch is reached only by
                // the status check or a failure while reading the body.
                Log.e("ComicApiService", "解析失败: ${e.message}", e)
                onError(e)
            }
        } catch (e: Exception) {
            Log.e("ComicApiService", "获取圈子评论列表数据解析失败: ${e.message}", e)
            onError(e)
        }
    }
}
