/*
 * Comments under the response's "data" object; absent "comments" decodes empty.
 */
package com.example.myapplication.model

import kotlinx.serialization.Serializable

@Serializable
data class CommentsData(
    val comments: List<Comment> = emptyList()
)
