/*
 * Serializable chapter record whose JSON key addtime maps to the addTime property.
 */
package com.example.myapplication.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ComicChapter(
    val id: String,
    val name: String,
    @SerialName("addtime") val addTime: String
)
