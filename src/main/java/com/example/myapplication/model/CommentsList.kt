/*
 * Comments under the response's "list" object; absent "comments" decodes empty.
 */
package com.example.myapplication.model

import kotlinx.serialization.Serializable

@Serializable
data class CommentsList(
    val comments: List<Comment> = emptyList()
)
