/*
 * Both "list" and "data" hold a read_history array; a missing list yields no items, and a missing
 * data yields null.
 */
package com.example.myapplication.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * 阅读历史响应，记录在 list.read_history 中，也可能在 data.read_history 中
 */
@Serializable
data class ReadingHistoryResponse(
    val code: Int = 0,
    val msg: String = "",
    val list: ReadingHistoryData = ReadingHistoryData(),
    val data: ReadingHistoryData? = null
)

@Serializable
data class ReadingHistoryData(
    @SerialName("read_history") val readHistory: List<ReadingHistoryItem> = emptyList()
)
