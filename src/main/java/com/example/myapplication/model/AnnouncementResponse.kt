package com.example.myapplication.model

import kotlinx.serialization.Serializable

/**
 * 公告接口的响应：list 为多条公告，data 为单条公告，两者都可缺省
 */
@Serializable
data class AnnouncementResponse(
    val code: Int = 0,
    val msg: String = "",
    val list: List<Announcement>? = null,
    val data: Announcement? = null
)
