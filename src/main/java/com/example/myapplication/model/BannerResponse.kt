/*
 * Reads banners from the JSON "list" array, giving an empty list when it is absent.
 */
package com.example.myapplication.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class BannerResponse(
    @SerialName("list") val banners: List<Banner> = emptyList()
)
