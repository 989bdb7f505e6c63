package com.example.myapplication.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * 首页轮播图，linkUrl 是点击后打开的漫画id
 */
@Serializable
data class Banner(
    val id: String = "",
    val title: String = "",
    @SerialName("link_url") val linkUrl: String = "",
    @SerialName("image_url") val imageUrl: String = ""
)
