/*
 * Tag with required id and name, decoded by ComicTagsCallback.
 */
package com.example.myapplication.model

import kotlinx.serialization.Serializable

@Serializable
data class ComicTag(
    val id: String,
    val name: String
)
