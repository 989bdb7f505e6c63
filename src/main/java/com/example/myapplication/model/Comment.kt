package com.example.myapplication.model

import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonNames

// 漫画评论接口的字段名（uid、user_name、user_pic、text、addtime、zan）作为备用名读入同一字段
@OptIn(ExperimentalSerializationApi::class)
@Serializable
data class Comment(
    val id: String = "", // 默认值
    val type: String = "",

    @SerialName("user_id")
    @JsonNames("uid")
    val user_id: String = "",

    @SerialName("users_name")
    @JsonNames("user_name")
    val username: String = "", // JSON字段是 "users_name"，在代码里我们习惯叫 "username"

    @JsonNames("user_pic")
    val avatar: String? = null,
    @JsonNames("text")
    val content: String = "",

    @SerialName("created_at")
    @JsonNames("addtime")
    val create_time: String = "", // JSON字段是 "created_at"

    @JsonNames("zan")
    val likes: Int = 0,

    @SerialName("reply_num")
    val replies: Int = 0, // JSON字段是 "reply_num"，在代码里我们习惯叫 "replies"

    @SerialName("resource_id")
    val resourceId: String? = null,

    @SerialName("topic_id")
    val topic_id: String? = null,

    @SerialName("topic_users_name")
    val topic_username: String? = null // JSON字段是 "topic_users_name"
)
