package com.example.myapplication.model

import kotlinx.serialization.Serializable

/**
 * 礼物，cion 为单价（金币）
 */
@Serializable
data class Gift(
    val id: String,
    val name: String,
    val pic: String = "",
    val cion: String = "0"
)
