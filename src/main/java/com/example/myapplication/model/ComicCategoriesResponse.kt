/*
 * Category list response; the JSON "list" array fills categories, and a category lacking id or
 * name fails decoding.
 */
package com.example.myapplication.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ComicCategoriesResponse(
    val code: Int = 0,
    val msg: String = "",
    @SerialName("list") val categories: List<ComicCategory> = emptyList()
)

@Serializable
data class ComicCategory(
    val id: String,
    val name: String
)
