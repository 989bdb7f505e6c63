package com.example.myapplication.model

import kotlinx.serialization.Serializable

/**
 * 更新配置，属性名与 JSON 字段同名
 */
@Serializable
data class UpdateData(
    val version: String,
    val download_url: String = "",
    val force_update: Boolean = false,
    val update_content: String = ""
)
