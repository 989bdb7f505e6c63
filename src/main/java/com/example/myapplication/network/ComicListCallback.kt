/*
 * Shared parse step for every endpoint that returns a comic list. parse ignores the already-parsed
 * root and decodes the whole cleaned body with service.json into one ComicResponse, whose
 * comicList is read from "list" or else "booklist". The result is always wrapped in a one-element
 * list, which is why callers such as SearchActivity flatten it. ApiCallback's status and code
 * checks run before parse.
 */
package com.example.myapplication.network

import com.example.myapplication.model.ComicResponse
import org.json.JSONObject

/**
 * 漫画列表类接口（搜索、热门、最新、分类、标签、各排行榜）共用的回调：
 * 整个响应解析为一个 ComicResponse（列表在 "list" 或 "booklist"），以单元素列表交给调用方
 */
open class ComicListCallback(
    onError: (Exception) -> Unit,
    service: ComicApiService,
    onSuccess: (List<ComicResponse>) -> Unit,
    label: String
) : ApiCallback<List<ComicResponse>>(onError, service, onSuccess, label) {
    /**
     * A body with neither field decodes to an empty comicList through ComicResponse's default
     * rather than an error.
     */
    override fun parse(body: String, root: JSONObject) = listOf(service.json.decodeFromString<ComicResponse>(body))
}

/**
 * Named subclasses fix a label so that logs and fallback error messages say which list failed.
 */
class SearchComicsCallback(onError: (Exception) -> Unit, service: ComicApiService, onSuccess: (List<ComicResponse>) -> Unit) :
    ComicListCallback(onError, service, onSuccess, "搜索漫画")

class HotComicsCallback(onError: (Exception) -> Unit, service: ComicApiService, onSuccess: (List<ComicResponse>) -> Unit) :
    ComicListCallback(onError, service, onSuccess, "热门漫画")

class DailyComicsCallback(onError: (Exception) -> Unit, service: ComicApiService, onSuccess: (List<ComicResponse>) -> Unit) :
    ComicListCallback(onError, service, onSuccess, "每日漫画")

class RecentComicsCallback(onError: (Exception) -> Unit, service: ComicApiService, onSuccess: (List<ComicResponse>) -> Unit) :
    ComicListCallback(onError, service, onSuccess, "最新漫画")

class ComicListByCategoryCallback(onError: (Exception) -> Unit, service: ComicApiService, onSuccess: (List<ComicResponse>) -> Unit) :
    ComicListCallback(onError, service, onSuccess, "分类漫画列表")

/**
 * categoryId, tagId, page and size are used only to build the log label and are not kept. For
 * category "3", tag "", page 2 and size 20 the label is 漫画列表(分类=3, 标签=, 第2页, 每页20).
 */
class AllComicListCallback(
    onError: (Exception) -> Unit,
    service: ComicApiService,
    categoryId: String,
    tagId: String,
    page: Int,
    size: Int,
    onSuccess: (List<ComicResponse>) -> Unit
) : ComicListCallback(onError, service, onSuccess, "漫画列表(分类=$categoryId, 标签=$tagId, 第${page}页, 每页$size)")

class ComicsByTagCallback(onError: (Exception) -> Unit, service: ComicApiService, onSuccess: (List<ComicResponse>) -> Unit) :
    ComicListCallback(onError, service, onSuccess, "标签漫画")

/**
 * The ranking callbacks share the same parse and differ only in label.
 */
class TotalRankingCallback(onError: (Exception) -> Unit, service: ComicApiService, onSuccess: (List<ComicResponse>) -> Unit) :
    ComicListCallback(onError, service, onSuccess, "总排行")

class DailyRankingCallback(onError: (Exception) -> Unit, service: ComicApiService, onSuccess: (List<ComicResponse>) -> Unit) :
    ComicListCallback(onError, service, onSuccess, "日排行")

class WeeklyRankingCallback(onError: (Exception) -> Unit, service: ComicApiService, onSuccess: (List<ComicResponse>) -> Unit) :
    ComicListCallback(onError, service, onSuccess, "周排行")

class CompletedRankingCallback(onError: (Exception) -> Unit, service: ComicApiService, onSuccess: (List<ComicResponse>) -> Unit) :
    ComicListCallback(onError, service, onSuccess, "完结排行")

class SerialRankingCallback(onError: (Exception) -> Unit, service: ComicApiService, onSuccess: (List<ComicResponse>) -> Unit) :
    ComicListCallback(onError, service, onSuccess, "连载排行")

class FavoritesRankingCallback(onError: (Exception) -> Unit, service: ComicApiService, onSuccess: (List<ComicResponse>) -> Unit) :
    ComicListCallback(onError, service, onSuccess, "收藏排行")

class MonthlyTicketRankingCallback(onError: (Exception) -> Unit, service: ComicApiService, onSuccess: (List<ComicResponse>) -> Unit) :
    ComicListCallback(onError, service, onSuccess, "月票排行")
