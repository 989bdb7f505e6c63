package com.example.myapplication.model

import kotlinx.serialization.Serializable

/**
 * 评论列表响应，评论在 list.comments 中，也可能在 data.comments 中
 */
@Serializable
data class CommentsResponse(
    val code: Int = 0,
    val msg: String = "",
    val list: CommentsList = CommentsList(),
    val data: CommentsData? = null
)
