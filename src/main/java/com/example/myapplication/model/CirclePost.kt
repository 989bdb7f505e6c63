/*
 * @Parcelize writes only primary-constructor properties, so comicName and comicCover are not
 * parceled; they are recomputed from comicTitle and comicImage after unparceling.
 */
package com.example.myapplication.model

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

/**
 * 圈子动态，由app评论转换而来；comicTitle/comicImage 是关联漫画，适配器以 comicName/comicCover 读取
 */
@Parcelize
data class CirclePost(
    val id: String,
    val userId: String,
    val username: String,
    val avatar: String?,
    val content: String,
    val createTime: String,
    val likes: Int,
    val replies: Int,
    val type: String,
    val resourceId: String?,
    val topicId: String?,
    val topicUsername: String?,
    val comicTitle: String? = null,
    val comicImage: String? = null
) : Parcelable {
    val comicName: String? get() = comicTitle
    val comicCover: String? get() = comicImage
}
