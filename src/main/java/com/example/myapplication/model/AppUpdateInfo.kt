package com.example.myapplication.model

import kotlinx.serialization.Serializable

/**
 * 应用更新接口的响应，data 为空表示没有可用的更新配置
 */
@Serializable
data class AppUpdateInfo(
    val code: Int = 0,
    val msg: String = "",
    val data: UpdateData? = null
)
