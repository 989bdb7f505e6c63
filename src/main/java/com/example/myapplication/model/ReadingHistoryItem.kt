/*
 * A reading-history record decoded by kotlinx.serialization, mapping JSON keys such as "addtime"
 * onto clearer Kotlin property names.
 */
package com.example.myapplication.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Defaults make every key optional when decoding, so absent fields become empty strings or zero,
 * and lastReadTime stays an unparsed string.
 */
@Serializable
data class ReadingHistoryItem(
    @SerialName("id")
    val comicId: String = "",

    @SerialName("name")
    val comicName: String = "",

    @SerialName("pic")
    val coverUrl: String = "",

    @SerialName("chapter_id")
    val chapterId: String = "",

    @SerialName("chapter_name")
    val chapterName: String = "",

    @SerialName("addtime")
    val lastReadTime: String = "",

    @SerialName("read_progress")
    val readProgress: Int = 0,

    @SerialName("total_pages")
    val totalPages: Int = 0,

    @SerialName("read_page")
    val lastReadPage: Int = 0
)
