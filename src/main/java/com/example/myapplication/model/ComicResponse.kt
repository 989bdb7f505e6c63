package com.example.myapplication.model

import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonNames

/**
 * 漫画列表接口的响应，列表在 "list" 字段中（搜索接口用 "booklist"）
 */
@OptIn(ExperimentalSerializationApi::class)
@Serializable
data class ComicResponse(
    @SerialName("list") @JsonNames("booklist") val comicList: List<Comic> = emptyList()
)
