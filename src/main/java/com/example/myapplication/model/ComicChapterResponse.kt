/*
 * Decoded chapter-list reply with status code, message and chapters.
 */
package com.example.myapplication.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * data defaults to null, so replies lacking it still decode, but a missing list key fails
 * decoding.
 */
@Serializable
data class ComicChapterResponse(
    val code: Int,
    val msg: String,
    // 列表数据在 "list" 字段中
    @SerialName("list") val chapters: List<ComicChapter>,
    val data: ComicChapterData? = null
)
