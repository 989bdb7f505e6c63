/*
 * Every object and string here has a default, so a response missing "list", "data" or any field
 * decodes to empty strings instead of failing.
 */
package com.example.myapplication.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * 漫画详情：详情在 "list" 对象中，"data" 对象另带一个封面作为备用
 */
@Serializable
data class ComicDetailResponse(
    @SerialName("list") val comicDetail: ComicDetail = ComicDetail(),
    @SerialName("data") val comicData: ComicData = ComicData()
)

@Serializable
data class ComicDetail(
    val id: String = "",
    val name: String = "",
    val pic: String = "",
    val yname: String = "",
    val text: String = ""
)

@Serializable
data class ComicData(
    val pic: String = ""
)
