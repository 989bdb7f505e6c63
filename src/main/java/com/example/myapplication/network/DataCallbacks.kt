/*
 * Callbacks for endpoints that return one object or a "list" array, each supplying only its own
 * parse step after ApiCallback's status and code checks. Some decode the whole body with
 * service.json into a response model, some pull a single value out of the parsed root, and some
 * re-decode just the "list" array. Any exception thrown inside parse reaches onError.
 */
package com.example.myapplication.network

import com.example.myapplication.model.AppUpdateInfo
import com.example.myapplication.model.BannerResponse
import com.example.myapplication.model.ChapterImagesResponse
import com.example.myapplication.model.Comic
import com.example.myapplication.model.ComicCategoriesResponse
import com.example.myapplication.model.ComicDetailResponse
import com.example.myapplication.model.ComicTag
import com.example.myapplication.model.Gift
import org.json.JSONObject

/**
 * 返回单个数据对象或 "list" 数组的接口回调，检查与报错规则见 ApiCallback
 */
class ComicCoverCallback(onError: (Exception) -> Unit, service: ComicApiService, onSuccess: (String) -> Unit) :
    ApiCallback<String>(onError, service, onSuccess, "获取漫画封面") {
    /**
     * getJSONObject and getString throw when data or pic is missing, so an absent cover becomes an
     * error rather than an empty string.
     */
    override fun parse(body: String, root: JSONObject): String = root.getJSONObject("data").getString("pic")
}

class ComicDetailCallback(onError: (Exception) -> Unit, service: ComicApiService, onSuccess: (ComicDetailResponse) -> Unit) :
    ApiCallback<ComicDetailResponse>(onError, service, onSuccess, "获取漫画详情") {
    override fun parse(body: String, root: JSONObject) = service.json.decodeFromString<ComicDetailResponse>(body)
}

class ChapterImagesCallback(onError: (Exception) -> Unit, service: ComicApiService, onSuccess: (ChapterImagesResponse) -> Unit) :
    ApiCallback<ChapterImagesResponse>(onError, service, onSuccess, "获取章节图片") {
    override fun parse(body: String, root: JSONObject) = service.json.decodeFromString<ChapterImagesResponse>(body)
}

class ComicCategoriesCallback(onError: (Exception) -> Unit, service: ComicApiService, onSuccess: (ComicCategoriesResponse) -> Unit) :
    ApiCallback<ComicCategoriesResponse>(onError, service, onSuccess, "获取漫画分类") {
    override fun parse(body: String, root: JSONObject) = service.json.decodeFromString<ComicCategoriesResponse>(body)
}

class BannersCallback(onError: (Exception) -> Unit, service: ComicApiService, onSuccess: (BannerResponse) -> Unit) :
    ApiCallback<BannerResponse>(onError, service, onSuccess, "获取轮播图") {
    override fun parse(body: String, root: JSONObject) = service.json.decodeFromString<BannerResponse>(body)
}

class CheckAppUpdateCallback(onError: (Exception) -> Unit, service: ComicApiService, onSuccess: (AppUpdateInfo) -> Unit) :
    ApiCallback<AppUpdateInfo>(onError, service, onSuccess, "检查应用更新") {
    override fun parse(body: String, root: JSONObject) = service.json.decodeFromString<AppUpdateInfo>(body)
}

class ComicTagsCallback(onError: (Exception) -> Unit, service: ComicApiService, onSuccess: (List<ComicTag>) -> Unit) :
    ApiCallback<List<ComicTag>>(onError, service, onSuccess, "获取漫画标签") {
    /**
     * The array is turned back into text so kotlinx can decode it as a plain list. getJSONArray
     * throws if list is missing or is not an array, so there is no empty-list fallback.
     */
    override fun parse(body: String, root: JSONObject) =
        service.json.decodeFromString<List<ComicTag>>(root.getJSONArray("list").toString())
}

class UserFavoritesCallback(onError: (Exception) -> Unit, service: ComicApiService, onSuccess: (List<Comic>) -> Unit) :
    ApiCallback<List<Comic>>(onError, service, onSuccess, "获取用户收藏") {
    /**
     * Uses the same list extraction as the tags callback; a missing list goes to onError.
     */
    override fun parse(body: String, root: JSONObject) =
        service.json.decodeFromString<List<Comic>>(root.getJSONArray("list").toString())
}

class GiftListCallback(onError: (Exception) -> Unit, service: ComicApiService, onSuccess: (List<Gift>) -> Unit) :
    ApiCallback<List<Gift>>(onError, service, onSuccess, "获取礼物列表") {
    override fun parse(body: String, root: JSONObject) =
        service.json.decodeFromString<List<Gift>>(root.getJSONArray("list").toString())
}

/** data.status 为 1 表示已通过作者认证 */
class CheckAuthorVerificationStatusCallback(onError: (Exception) -> Unit, service: ComicApiService, onSuccess: (Boolean) -> Unit) :
    ApiCallback<Boolean>(onError, service, onSuccess, "检查作者认证状态") {
    /**
     * optJSONObject and optInt do not throw here: missing data or status counts as false.
     * {"code":1,"data":{"status":2}} also gives false; only 1 is true.
     */
    override fun parse(body: String, root: JSONObject) = root.optJSONObject("data")?.optInt("status", 0) == 1
}
