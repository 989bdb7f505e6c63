package com.example.myapplication.model

import kotlinx.serialization.Serializable

/**
 * 公告，出现在公告接口的 list 数组或 data 对象中
 */
@Serializable
data class Announcement(
    val id: String = "",
    val title: String = "",
    val content: String = ""
)
