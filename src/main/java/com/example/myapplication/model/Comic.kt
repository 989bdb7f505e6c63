/*
 * Holds one comic decoded by kotlinx.serialization, with SerialName mapping JSON keys such as pic,
 * cid and nums onto clearer property names.
 */
package com.example.myapplication.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only id, name and pic have no default, so decoding needs them; any other missing key becomes an
 * empty string, or null for the latest chapter.
 */
@Serializable
data class Comic(
    val id: String,
    val name: String,
    val yname: String = "",
    @SerialName("pic") val coverImage: String,
    @SerialName("cid") val categoryId: String = "",
    val hits: String = "",
    val sid: String = "",
    @SerialName("nums") val chapterCount: String = "",
    @SerialName("addtime") val addTime: String = "",
    @SerialName("uptime") val updateTime: String = "",
    @SerialName("latest_chapter") val latestChapter: ComicChapter? = null
)
