package com.example.myapplication.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * 章节图片地址列表，在 "list" 字段中
 */
@Serializable
data class ChapterImagesResponse(
    @SerialName("list") val images: List<String> = emptyList()
)
