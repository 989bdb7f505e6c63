/*
 * Turns an OkHttp callback into one onSuccess or onError call per request. onResponse reads and
 * cleans the body, then checks the HTTP status and the JSON "code". Only after both pass does it
 * call the subclass's parse, whose result goes to onSuccess. Subclasses differ only in parse and
 * in the label that prefixes log lines and fallback error messages.
 */
package com.example.myapplication.network

import android.util.Log
import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import org.json.JSONObject

/**
 * 各接口回调共用的处理：读取响应体、去除BOM、检查HTTP状态和 code（1 为成功），再交给 parse 解析。
 * 网络失败、非2xx状态、非JSON、code 不为 1 或解析失败都走 onError；每个响应只回调一次。
 */
abstract class ApiCallback<T>(
    private val onError: (Exception) -> Unit,
    protected val service: ComicApiService,
    private val onSuccess: (T) -> Unit,
    private val label: String
) : Callback {

    override fun onFailure(call: Call, e: IOException) {
        Log.e("ComicApiService", "${label}网络请求失败: ${e.message}", e)
        onError(e)
    }

    override fun onResponse(call: Call, response: Response) {
        val result = try {
            // string() reads the whole body and closes it. A null body is treated as empty text,
            // which fails JSON parsing after a 2xx status and so reaches onError.
            val cleanedBody = service.removeBom(response.body?.string() ?: "")
            Log.d("ComicApiService", "${label}API返回JSON: ${ComicApiService.redactQuery(cleanedBody)}")
            // The body is read and logged before the status check so error responses still appear
            // in the log.
            if (!response.isSuccessful) {
                throw IOException("${label}API请求失败，状态码: ${response.code}")
            }
            val root = JSONObject(cleanedBody)
            // A missing or non-numeric code reads as -1 and fails. For {"code":0,"msg":"expired"}
            // the error message is "expired"; the label-based message is used only when msg is
            // absent.
            if (root.optInt("code", -1) != 1) {
                throw IOException(root.optString("msg", "${label}失败"))
            }
            parse(cleanedBody, root)
        } catch (e: Exception) {
            Log.e("ComicApiService", "${label}数据解析失败: ${e.message}", e)
            onError(e)
            // The non-local return skips onSuccess; it also lets the try expression have type T.
            return
        }
        // 在 try 之外回调，调用方抛出的异常不会再触发 onError
        onSuccess(result)
    }

    /** 从已确认成功（code 为 1）的响应中取出结果 */
    protected abstract fun parse(body: String, root: JSONObject): T
}

/**
 * 只需确认成功的接口（收藏、阅读记录、送礼等），成功时不带数据
 */
open class ActionCallback(
    onError: (Exception) -> Unit,
    service: ComicApiService,
    onSuccess: () -> Unit,
    label: String
) : ApiCallback<Unit>(onError, service, { onSuccess() }, label) {
    // Success depends only on the code check; the Unit result is dropped by the wrapping lambda.
    override fun parse(body: String, root: JSONObject) = Unit
}

/**
 * 成功时把去除BOM后的JSON原文交给调用方解析（登录、注册、发表评论）
 */
open class RawJsonCallback(
    onError: (Exception) -> Unit,
    service: ComicApiService,
    onSuccess: (String) -> Unit,
    label: String
) : ApiCallback<String>(onError, service, onSuccess, label) {
    /**
     * Returns the cleaned body rather than root, so the caller parses it again itself.
     */
    override fun parse(body: String, root: JSONObject) = body
}

/**
 * Each named subclass only fixes its label.
 */
class UserLoginCallback(onError: (Exception) -> Unit, service: ComicApiService, onSuccess: (String) -> Unit) :
    RawJsonCallback(onError, service, onSuccess, "用户登录")

class UserRegisterCallback(onError: (Exception) -> Unit, service: ComicApiService, onSuccess: (String) -> Unit) :
    RawJsonCallback(onError, service, onSuccess, "用户注册")

class AddCommentCallback(onError: (Exception) -> Unit, service: ComicApiService, onSuccess: (String) -> Unit) :
    RawJsonCallback(onError, service, onSuccess, "添加评论")

class AddReadRecordCallback(onError: (Exception) -> Unit, service: ComicApiService, onSuccess: () -> Unit) :
    ActionCallback(onError, service, onSuccess, "添加阅读记录")

class AddFavoriteCallback(onError: (Exception) -> Unit, service: ComicApiService, onSuccess: () -> Unit) :
    ActionCallback(onError, service, onSuccess, "添加收藏")

class RemoveFavoriteCallback(onError: (Exception) -> Unit, service: ComicApiService, onSuccess: () -> Unit) :
    ActionCallback(onError, service, onSuccess, "取消收藏")

class SubmitAuthorVerificationCallback(onError: (Exception) -> Unit, service: ComicApiService, onSuccess: () -> Unit) :
    ActionCallback(onError, service, onSuccess, "提交作者认证")

class UpdateAppUpdateConfigCallback(onError: (Exception) -> Unit, service: ComicApiService, onSuccess: () -> Unit) :
    ActionCallback(onError, service, onSuccess, "更新应用更新配置")

class SendGiftCallback(onError: (Exception) -> Unit, service: ComicApiService, onSuccess: () -> Unit) :
    ActionCallback(onError, service, onSuccess, "赠送礼物")
