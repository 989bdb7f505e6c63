/*
 * Holds a chapter list; an absent "chapters" field decodes as empty.
 */
package com.example.myapplication.model

import kotlinx.serialization.Serializable

@Serializable
data class ComicChapterData(
    val chapters: List<ComicChapter> = emptyList()
)
