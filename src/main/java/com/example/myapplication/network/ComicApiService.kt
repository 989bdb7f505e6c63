/*
 * Wraps one PHP endpoint of a comic backend in asynchronous request methods. Each public method
 * packs its arguments into a string map, gets a URL from buildApiUrl with an action name, and
 * enqueues the request on the shared OkHttp client. The request is handed to an endpoint-specific
 * callback object that receives onSuccess, onError and this service. Only userLogin and
 * userRegister send a POST form; every other method sends a GET with all parameters, tokens
 * included, in the query string. Each line the client logs first passes through redactQuery, so
 * values named in SENSITIVE_NAMES appear masked.
 */
package com.example.myapplication.network

import android.util.Log
import com.example.myapplication.model.Announcement
import com.example.myapplication.model.AppUpdateInfo
import com.example.myapplication.model.BannerResponse
import com.example.myapplication.model.ChapterImagesResponse
import com.example.myapplication.model.Comic
import com.example.myapplication.model.ComicCategoriesResponse
import com.example.myapplication.model.ComicChapterResponse
import com.example.myapplication.model.ComicDetailResponse
import com.example.myapplication.model.ComicResponse
import com.example.myapplication.model.ComicTag
import com.example.myapplication.model.CommentsResponse
import com.example.myapplication.model.Gift
import com.example.myapplication.model.ReadingHistoryResponse
import java.net.URLEncoder
import java.util.concurrent.TimeUnit
import kotlinx.serialization.json.Json
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.logging.HttpLoggingInterceptor

/**
 * Keeps no per-request state: the client and json parser are built once per instance and shared by
 * every call, so reusing one service keeps one OkHttp connection pool and dispatcher.
 */
class ComicApiService {
    
    /**
     * Holds the URL, form and log-masking helpers, which need no instance and can be called
     * without a service object.
     */
    companion object {
        /**
         * Default host for all actions except getAnnouncement and getUserTitle, which pass
         * useUserDomain = true and go to USER_API_DOMAIN.
         */
        private const val DOMAIN = "https://api.comics.example"
        private const val USER_API_DOMAIN = "https://user.comics.example"
        /**
         * Every operation hits this one script; only the action query parameter tells the server
         * what to do.
         */
        private const val API_PATH = "/app_management_api.php"
        /**
         * The Unicode byte order mark U+FEFF, which removeBom deletes from response text.
         */
        private const val BOM_CHAR = '\uFEFF'
        /**
         * Regex alternation shared by both masking patterns. Matching is exact and case-sensitive,
         * so user_id, username and nichen are logged unmasked, and userToken would not match.
         * Adding a name here masks it in both query strings and JSON bodies.
         */
        private const val SENSITIVE_NAMES = "password|token|user_token|idcard|card|bank|bankcity|realname|tel|email"
        /**
         * Group 1 keeps the separator and "name=", and the value up to the next & or whitespace is
         * replaced. For "...?action=user_info&user_id=5&user_token=abc" the result is
         * "...?action=user_info&user_id=5&user_token=***". For "&bankcity=x", the alternative
         * "bank" fails on "=", so the engine backtracks to "bankcity" and still masks it.
         */
        private val SENSITIVE_QUERY_PARAM = Regex("((?:^|[?&])(?:$SENSITIVE_NAMES)=)[^&\\s]*")
        /**
         * Matches a quoted sensitive key, its colon and the opening quote of a string value, then
         * consumes escaped characters or non-quote characters up to the closing quote, which
         * stays. So {"token": "a\"b"} becomes {"token": "***"}. redactQuery applies the query
         * pattern first and this one second; a number or null value is never matched because the
         * opening quote is required.
         */
        private val SENSITIVE_JSON_FIELD = Regex("(\"(?:$SENSITIVE_NAMES)\"\\s*:\\s*\")(?:\\\\.|[^\"\\\\])*")

        /** 日志中隐去查询参数、表单和JSON里的密码、令牌和个人信息 */
        internal fun redactQuery(message: String): String =
            SENSITIVE_JSON_FIELD.replace(SENSITIVE_QUERY_PARAM.replace(message, "\$1***"), "\$1***")

        /**
         * 构建完整的API URL
         * @param action API操作类型
         * @param params 参数列表（不包含action，action会自动添加）
         * @param useUserDomain 是否使用用户API域名
         * @return 完整的API URL
         */
        fun buildApiUrl(action: String, params: Map<String, String> = emptyMap(), useUserDomain: Boolean = false): String {
            // 系统属性 comic.api.domain / comic.user.api.domain 可替换默认域名（如指向本机测试服务器）
            val domain = if (useUserDomain) System.getProperty("comic.user.api.domain", USER_API_DOMAIN) else System.getProperty("comic.api.domain", DOMAIN)
            // The action comes right after "?", so every added parameter starts with "&". The
            // Log.d calls depend on this: url.substringBefore("&") keeps only the host, path and
            // action. The action itself is not URL-encoded, and the system property is read on
            // each call, so a change takes effect on the next request.
            val urlBuilder = StringBuilder("$domain$API_PATH?action=$action")
            
            // 添加其他参数
            for ((key, value) in params) {
                // Only values are encoded, as HTML form encoding; keys go in raw. For keyword "a
                // b&c", page 1 this appends "&keyword=a+b%26c&page=1". mapOf keeps insertion
                // order, so parameters appear in the order the caller listed them. An empty map
                // yields just "...?action=x".
                urlBuilder.append("&$key=${URLEncoder.encode(value, "UTF-8")}")
            }
            
            return urlBuilder.toString()
        }

        /** 把参数放进POST表单，凭据不进入URL */
        private fun buildFormBody(params: Map<String, String>): FormBody =
            FormBody.Builder().apply { params.forEach { (key, value) -> add(key, value) } }.build()
    }
    
    /**
     * The same client instance serves all requests below. Its timeouts apply per connect, read and
     * write step, not to the whole call.
     */
    val client = OkHttpClient.Builder()
        .addInterceptor(HttpLoggingInterceptor(object : HttpLoggingInterceptor.Logger {
            // HttpLoggingInterceptor calls this once per logged line (request line, each header,
            // body), so each line is masked on its own and a value split across lines is not
            // caught.
            override fun log(message: String) {
                HttpLoggingInterceptor.Logger.DEFAULT.log(redactQuery(message))
            }
        }).apply {
            // BODY logs headers and full bodies, including the POST forms from buildFormBody. The
            // form line "username=u&password=p" ends as "username=u&password=***" because password
            // follows "&".
            level = HttpLoggingInterceptor.Level.BODY
        })
        .connectTimeout(30, TimeUnit.SECONDS)  // 连接超时
        .readTimeout(60, TimeUnit.SECONDS)     // 读取超时
        .writeTimeout(60, TimeUnit.SECONDS)    // 写入超时
        .build()
    
    // 配置Json解析器，忽略未知字段
    internal val json = Json {
        // Missing model fields make decoding fail unless the model gives a default; extra server
        // fields are skipped.
        ignoreUnknownKeys = true
        // Lenient mode also accepts loosely formed JSON such as unquoted keys or string values,
        // which strict mode rejects.
        isLenient = true
    }

    /**
     * page and size are sent as decimal strings; nothing checks that they are positive. The
     * keyword is URL-encoded by buildApiUrl, so spaces and "&" in it cannot split into extra
     * parameters.
     */
    fun searchComics(keyword: String, page: Int = 1, size: Int = 20, onSuccess: (List<ComicResponse>) -> Unit, onError: (Exception) -> Unit) {
        val params = mapOf(
            "keyword" to keyword,
            "page" to page.toString(),
            "size" to size.toString()
        )
        val url = buildApiUrl("comic_search", params)
        val request = Request.Builder().url(url).build()
        // enqueue returns at once; OkHttp runs the call on its dispatcher and invokes the callback
        // on a worker thread, not on the caller's thread.
        client.newCall(request).enqueue(SearchComicsCallback(onError, this@ComicApiService, onSuccess))
    }
    
    fun getHotComics(page: Int = 1, size: Int = 20, onSuccess: (List<ComicResponse>) -> Unit, onError: (Exception) -> Unit) {
        val params = mapOf(
            "page" to page.toString(),
            "size" to size.toString()
        )
        // Same page and size encoding as searchComics, with no keyword.
        val url = buildApiUrl("comic_hot", params)
        val request = Request.Builder().url(url).build()
        client.newCall(request).enqueue(HotComicsCallback(onError, this@ComicApiService, onSuccess))
    }
    
    // 去除UTF-8 BOM字符
    internal fun removeBom(jsonString: String): String {
        return jsonString.replace(BOM_CHAR.toString(), "")
    }
    
    /**
     * Same page and size handling as getHotComics, sent to the comic_daily action.
     */
    fun getDailyComics(page: Int = 1, size: Int = 20, onSuccess: (List<ComicResponse>) -> Unit, onError: (Exception) -> Unit) {
        val params = mapOf(
            "page" to page.toString(),
            "size" to size.toString()
        )
        val url = buildApiUrl("comic_daily", params)
        val request = Request.Builder().url(url).build()
        client.newCall(request).enqueue(DailyComicsCallback(onError, this@ComicApiService, onSuccess))
    }
    
    fun getRecentComics(page: Int = 1, size: Int = 20, onSuccess: (List<ComicResponse>) -> Unit, onError: (Exception) -> Unit) {
        val params = mapOf(
            "page" to page.toString(),
            "size" to size.toString()
        )
        val url = buildApiUrl("comic_recent", params)
        val request = Request.Builder().url(url).build()
        client.newCall(request).enqueue(RecentComicsCallback(onError, this@ComicApiService, onSuccess))
    }
    
    /**
     * The comic id is sent as "id" unchanged; an empty id still produces "&id=".
     */
    fun getComicCover(comicId: String, onSuccess: (String) -> Unit, onError: (Exception) -> Unit) {
        val params = mapOf("id" to comicId)
        val url = buildApiUrl("comic_cover", params)
        val request = Request.Builder().url(url).build()
        client.newCall(request).enqueue(ComicCoverCallback(onError, this@ComicApiService, onSuccess))
    }
    
    fun getComicDetail(comicId: String, onSuccess: (ComicDetailResponse) -> Unit, onError: (Exception) -> Unit) {
        val params = mapOf("id" to comicId)
        val url = buildApiUrl("comic_intro", params)
        val request = Request.Builder().url(url).build()
        client.newCall(request).enqueue(ComicDetailCallback(onError, this@ComicApiService, onSuccess))
    }
    
    /**
     * The chapter id goes in the "cid" parameter, the same name addReadRecord uses for its
     * chapter.
     */
    fun getChapterImages(chapterId: String, onSuccess: (ChapterImagesResponse) -> Unit, onError: (Exception) -> Unit) {
        val params = mapOf("cid" to chapterId)
        val url = buildApiUrl("chapter_images", params)
        val request = Request.Builder().url(url).build()
        client.newCall(request).enqueue(ChapterImagesCallback(onError, this@ComicApiService, onSuccess))
    }
    
    fun getChapterList(comicId: String, onSuccess: (ComicChapterResponse) -> Unit, onError: (Exception) -> Unit) {
        val params = mapOf("id" to comicId)
        val url = buildApiUrl("comic_chapters", params)
        val request = Request.Builder().url(url).build()
        client.newCall(request).enqueue(ChapterListCallback(onError, this@ComicApiService, onSuccess))
    }
    
    /**
     * Sends no parameters, so the URL is just the host, path and action.
     */
    fun getComicCategories(onSuccess: (ComicCategoriesResponse) -> Unit, onError: (Exception) -> Unit) {
        val url = buildApiUrl("comic_categories")
        val request = Request.Builder().url(url).build()
        client.newCall(request).enqueue(ComicCategoriesCallback(onError, this@ComicApiService, onSuccess))
    }
    
    fun getBanners(onSuccess: (BannerResponse) -> Unit, onError: (Exception) -> Unit) {
        val url = buildApiUrl("comic_recommend_status")
        val request = Request.Builder().url(url).build()
        client.newCall(request).enqueue(BannersCallback(onError, this@ComicApiService, onSuccess))
    }
    
    /**
     * Always sends category, even when categoryId is empty, unlike getAllComicList, which uses the
     * same comic_list action but omits empty filters.
     */
    fun getComicListByCategory(categoryId: String, page: Int = 1, size: Int = 20, onSuccess: (List<ComicResponse>) -> Unit, onError: (Exception) -> Unit) {
        val params = mapOf(
            "category" to categoryId,
            "page" to page.toString(),
            "size" to size.toString()
        )
        val url = buildApiUrl("comic_list", params)
        val request = Request.Builder().url(url).build()
        client.newCall(request).enqueue(ComicListByCategoryCallback(onError, this@ComicApiService, onSuccess))
    }
    
    /**
     * Shares the comic_list action with getComicListByCategory; empty strings mean "no filter".
     */
    fun getAllComicList(
        page: Int = 1,
        size: Int = 20,
        categoryId: String = "",
        tagId: String = "",
        onSuccess: (List<ComicResponse>) -> Unit,
        onError: (Exception) -> Unit
    ) {
        // 构建参数
        val params = mutableMapOf(
            "page" to page.toString(),
            "size" to size.toString()
        )

        // Leaving out the key rather than sending "category=" lets the server see no filter at
        // all. With both filters empty, the URL carries only page and size.
        if (categoryId.isNotEmpty()) {
            params["category"] = categoryId
        }

        if (tagId.isNotEmpty()) {
            params["tag"] = tagId
        }

        val url = buildApiUrl("comic_list", params)
        val request = Request.Builder().url(url).build()
        // The filters and paging are also handed to the callback, so it knows which request its
        // response belongs to.
        client.newCall(request).enqueue(AllComicListCallback(onError, this@ComicApiService, categoryId, tagId, page, size, onSuccess))
    }
    
    fun getTotalRanking(page: Int = 1, size: Int = 20, onSuccess: (List<ComicResponse>) -> Unit, onError: (Exception) -> Unit) {
        val params = mapOf(
            "page" to page.toString(),
            "size" to size.toString()
        )
        val url = buildApiUrl("comic_daily", params)
        val request = Request.Builder().url(url).build()
        client.newCall(request).enqueue(TotalRankingCallback(onError, this@ComicApiService, onSuccess))
    }
    
    /**
     * Each ranking method from here to getMonthlyTicketRanking differs only in the action name and
     * callback class; paging is encoded the same way.
     */
    fun getDailyRanking(page: Int = 1, size: Int = 20, onSuccess: (List<ComicResponse>) -> Unit, onError: (Exception) -> Unit) {
        val params = mapOf(
            "page" to page.toString(),
            "size" to size.toString()
        )
        val url = buildApiUrl("comic_daily_ranking", params)
        val request = Request.Builder().url(url).build()
        client.newCall(request).enqueue(DailyRankingCallback(onError, this@ComicApiService, onSuccess))
    }
    
    fun getWeeklyRanking(page: Int = 1, size: Int = 20, onSuccess: (List<ComicResponse>) -> Unit, onError: (Exception) -> Unit) {
        val params = mapOf(
            "page" to page.toString(),
            "size" to size.toString()
        )
        val url = buildApiUrl("comic_weekly_ranking", params)
        val request = Request.Builder().url(url).build()
        client.newCall(request).enqueue(WeeklyRankingCallback(onError, this@ComicApiService, onSuccess))
    }
    
    fun getCompletedRanking(page: Int = 1, size: Int = 20, onSuccess: (List<ComicResponse>) -> Unit, onError: (Exception) -> Unit) {
        val params = mapOf(
            "page" to page.toString(),
            "size" to size.toString()
        )
        val url = buildApiUrl("comic_completed_ranking", params)
        val request = Request.Builder().url(url).build()
        client.newCall(request).enqueue(CompletedRankingCallback(onError, this@ComicApiService, onSuccess))
    }
    
    fun getSerialRanking(page: Int = 1, size: Int = 20, onSuccess: (List<ComicResponse>) -> Unit, onError: (Exception) -> Unit) {
        val params = mapOf(
            "page" to page.toString(),
            "size" to size.toString()
        )
        val url = buildApiUrl("comic_serial_ranking", params)
        val request = Request.Builder().url(url).build()
        client.newCall(request).enqueue(SerialRankingCallback(onError, this@ComicApiService, onSuccess))
    }
    
    fun getFavoritesRanking(page: Int = 1, size: Int = 20, onSuccess: (List<ComicResponse>) -> Unit, onError: (Exception) -> Unit) {
        val params = mapOf(
            "page" to page.toString(),
            "size" to size.toString()
        )
        val url = buildApiUrl("comic_favorites_ranking", params)
        val request = Request.Builder().url(url).build()
        client.newCall(request).enqueue(FavoritesRankingCallback(onError, this@ComicApiService, onSuccess))
    }
    
    fun getMonthlyTicketRanking(page: Int = 1, size: Int = 20, onSuccess: (List<ComicResponse>) -> Unit, onError: (Exception) -> Unit) {
        val params = mapOf(
            "page" to page.toString(),
            "size" to size.toString()
        )
        val url = buildApiUrl("comic_monthly_ticket_ranking", params)
        val request = Request.Builder().url(url).build()
        client.newCall(request).enqueue(MonthlyTicketRankingCallback(onError, this@ComicApiService, onSuccess))
    }
    
    /**
     * The password travels only in the form body. In logs it appears as "password=***", while
     * username is logged as is.
     */
    fun userLogin(username: String, password: String, onSuccess: (String) -> Unit, onError: (Exception) -> Unit) {
        val params = mapOf(
            "username" to username,
            "password" to password
        )
        // 凭据放在POST表单里，不进入URL和访问日志
        val url = buildApiUrl("user_login")
        // Calling post() switches the method to POST; without it the builder would send a GET with
        // no body.
        val request = Request.Builder().url(url).post(buildFormBody(params)).build()
        client.newCall(request).enqueue(UserLoginCallback(onError, this@ComicApiService, onSuccess))
    }
    
    fun getAnnouncement(onSuccess: (List<Announcement>) -> Unit, onError: (Exception) -> Unit) {
        // A named argument skips the params default; the URL is built on USER_API_DOMAIN (or its
        // system property override).
        val url = buildApiUrl("get_announcement", useUserDomain = true)
        val request = Request.Builder().url(url).build()
        client.newCall(request).enqueue(AnnouncementCallback(onError, this@ComicApiService, onSuccess))
    }
    
    fun getVipPackages(onSuccess: (String) -> Unit, onError: (Exception) -> Unit) {
        val url = buildApiUrl("vip_packages")
        val request = Request.Builder().url(url).build()
        // This callback takes (onSuccess, onError, service), unlike the (onError, service,
        // onSuccess) order of most others. Each constructor's argument order must be matched.
        client.newCall(request).enqueue(VipPackagesCallback(onSuccess, onError, this@ComicApiService))
    }
    
    fun getComicTags(onSuccess: (List<ComicTag>) -> Unit, onError: (Exception) -> Unit) {
        val url = buildApiUrl("comic_tags")
        val request = Request.Builder().url(url).build()
        client.newCall(request).enqueue(ComicTagsCallback(onError, this@ComicApiService, onSuccess))
    }
    
    fun getComicsByTag(
        tagId: String,
        page: Int = 1,
        size: Int = 20,
        onSuccess: (List<ComicResponse>) -> Unit,
        onError: (Exception) -> Unit
    ) {
        // The tag id is sent as "id" here but as "tag" in getAllComicList, so the two parameter
        // names are not interchangeable.
        val params = mapOf(
            "id" to tagId,
            "page" to page.toString(),
            "size" to size.toString()
        )
        val url = buildApiUrl("comic_by_tag", params)
        val request = Request.Builder().url(url).build()
        client.newCall(request).enqueue(ComicsByTagCallback(onError, this@ComicApiService, onSuccess))
    }
    
    fun addAppComment(
        type: String = "comic",
        content: String,
        resourceId: String = "",
        userId: String = "",
        onSuccess: (String) -> Unit,
        onError: (Exception) -> Unit
    ) {
        // All four values go in the query string, including comment content. Empty resourceId or
        // userId are still sent as "resource_id=" and "user_id=".
        val params = mapOf(
            "type" to type,
            "content" to content,
            "resource_id" to resourceId,
            "user_id" to userId
        )
        val url = buildApiUrl("add_app_comment", params)
        val request = Request.Builder().url(url).build()
        client.newCall(request).enqueue(AddAppCommentCallback(onError, this@ComicApiService, onSuccess))
    }
    
    fun userRegister(username: String, password: String, tel: String, email: String, nichen: String, onSuccess: (String) -> Unit, onError: (Exception) -> Unit) {
        // Only password, tel and email are masked in logs; username and nichen stay readable.
        val params = mapOf(
            "username" to username,
            "password" to password,
            "tel" to tel,
            "email" to email,
            "nichen" to nichen
        )
        // 凭据放在POST表单里，不进入URL和访问日志
        val url = buildApiUrl("user_register")
        // Same POST form path as userLogin, so nothing here enters the URL.
        val request = Request.Builder().url(url).post(buildFormBody(params)).build()
        client.newCall(request).enqueue(UserRegisterCallback(onError, this@ComicApiService, onSuccess))
    }
    
    /**
     * page and size are strings here, and an empty string means "leave the parameter out" rather
     * than using a default.
     */
    fun getReadingHistory(
        userId: String,
        userToken: String,
        type: String = "comic",
        page: String = "",
        size: String = "",
        onSuccess: (ReadingHistoryResponse) -> Unit,
        onError: (Exception) -> Unit
    ) {
        val params = mutableMapOf(
            "user_id" to userId,
            "user_token" to userToken,
            "type" to type
        )
        
        // With both empty the URL carries only user_id, user_token and type.
        if (page.isNotEmpty()) {
            params["page"] = page
        }
        if (size.isNotEmpty()) {
            params["size"] = size
        }
        
        val url = buildApiUrl("get_read_history", params)
        Log.d("ComicApiService", "请求URL: ${url.substringBefore("&")}")
        val request = Request.Builder().url(url).build()
        // This callback also takes (onSuccess, onError, service) and receives this directly.
        client.newCall(request).enqueue(ReadingHistoryCallback(onSuccess, onError, this))
    }
    
    fun addReadRecord(
        userId: String,
        userToken: String,
        comicId: String,
        chapterId: String,
        type: String = "comic",
        onSuccess: () -> Unit,
        onError: (Exception) -> Unit
    ) {
        // The comic id is sent as "did" and the chapter as "cid". The success lambda takes no
        // value, so the caller learns only that the call finished.
        val params = mutableMapOf(
            "user_id" to userId,
            "user_token" to userToken,
            "type" to type,
            "did" to comicId,
            "cid" to chapterId
        )
        
        val url = buildApiUrl("add_read_record", params)
        Log.d("ComicApiService", "请求URL: ${url.substringBefore("&")}")
        val request = Request.Builder().url(url).build()
        client.newCall(request).enqueue(AddReadRecordCallback(onError, this@ComicApiService, onSuccess))
    }
    
    /**
     * The token rides in the query string; the logging interceptor masks user_token but logs
     * user_id.
     */
    fun getUserFavorites(userId: String, userToken: String, onSuccess: (List<Comic>) -> Unit, onError: (Exception) -> Unit) {
        val params = mapOf(
            "user_id" to userId,
            "user_token" to userToken
        )
        val url = buildApiUrl("user_favorites", params)
        val request = Request.Builder().url(url).build()
        client.newCall(request).enqueue(UserFavoritesCallback(onError, this@ComicApiService, onSuccess))
    }
    
    /**
     * Every personal field goes in the GET query. realname, idcard, bank, card and bankcity are
     * all in SENSITIVE_NAMES, so the interceptor masks them in logs.
     */
    fun submitAuthorVerification(
        userId: String,
        userToken: String,
        realname: String,
        idcard: String,
        authType: Int,
        bank: String,
        card: String,
        bankcity: String,
        onSuccess: () -> Unit,
        onError: (Exception) -> Unit
    ) {
        // authType is sent as its decimal string under the name rz_type.
        val params = mapOf(
            "user_id" to userId,
            "user_token" to userToken,
            "realname" to realname,
            "idcard" to idcard,
            "rz_type" to authType.toString(),
            "bank" to bank,
            "card" to card,
            "bankcity" to bankcity
        )
        val url = buildApiUrl("submit_author_verification", params)
        // Cutting at the first "&" keeps the identity and bank fields out of this Log.d line
        // entirely.
        Log.d("ComicApiService", "提交作者认证请求URL: ${url.substringBefore("&")}")
        val request = Request.Builder().url(url).build()
        client.newCall(request).enqueue(SubmitAuthorVerificationCallback(onError, this@ComicApiService, onSuccess))
    }
    
    /**
     * The result reaches the caller as a single Boolean through onSuccess.
     */
    fun checkAuthorVerificationStatus(
        userId: String,
        userToken: String,
        onSuccess: (Boolean) -> Unit,
        onError: (Exception) -> Unit
    ) {
        val params = mapOf(
            "user_id" to userId,
            "user_token" to userToken
        )
        val url = buildApiUrl("check_author_verification_status", params)
        Log.d("ComicApiService", "检查作者认证状态请求URL: ${url.substringBefore("&")}")
        val request = Request.Builder().url(url).build()
        client.newCall(request).enqueue(CheckAuthorVerificationStatusCallback(onError, this@ComicApiService, onSuccess))
    }
    
    /**
     * addFavorite and removeFavorite send identical parameters and differ only in action and
     * callback.
     */
    fun addFavorite(userId: String, userToken: String, comicId: String, onSuccess: () -> Unit, onError: (Exception) -> Unit) {
        val params = mapOf(
            "user_id" to userId,
            "user_token" to userToken,
            "comic_id" to comicId
        )
        val url = buildApiUrl("add_favorite", params)
        val request = Request.Builder().url(url).build()
        client.newCall(request).enqueue(AddFavoriteCallback(onError, this@ComicApiService, onSuccess))
    }
    
    fun removeFavorite(userId: String, userToken: String, comicId: String, onSuccess: () -> Unit, onError: (Exception) -> Unit) {
        val params = mapOf(
            "user_id" to userId,
            "user_token" to userToken,
            "comic_id" to comicId
        )
        val url = buildApiUrl("remove_favorite", params)
        val request = Request.Builder().url(url).build()
        client.newCall(request).enqueue(RemoveFavoriteCallback(onError, this@ComicApiService, onSuccess))
    }
    
    fun addComment(
        comicId: String,
        userId: String,
        userToken: String,
        text: String,
        onSuccess: (String) -> Unit,
        onError: (Exception) -> Unit
    ) {
        // The comic id goes under "mid", the same name getComments and sendGift use.
        val params = mapOf(
            "mid" to comicId,
            "user_id" to userId,
            "user_token" to userToken,
            "text" to text
        )
        val url = buildApiUrl("add_comment", params)
        Log.d("ComicApiService", "添加评论请求URL: ${url.substringBefore("&")}")
        val request = Request.Builder().url(url).build()
        client.newCall(request).enqueue(AddCommentCallback(onError, this@ComicApiService, onSuccess))
    }
    
    fun getUserTitle(userId: String, userToken: String, onSuccess: (String) -> Unit, onError: (Exception) -> Unit) {
        val params = mapOf("user_id" to userId)
        // The third positional argument selects USER_API_DOMAIN. Only user_id goes into the query;
        // userToken is accepted but not sent.
        val url = buildApiUrl("get_user_title", params, true)
        val request = Request.Builder().url(url).build()
        client.newCall(request).enqueue(UserTitleCallback(onSuccess, onError, this@ComicApiService))
    }
    
    /**
     * Unlike most methods, this names the token parameter "token", but it is still sent as
     * user_token.
     */
    fun getUserInfo(userId: String, token: String, onSuccess: (String) -> Unit, onError: (Exception) -> Unit) {
        val params = mapOf(
            "user_id" to userId,
            "user_token" to token
        )
        val url = buildApiUrl("user_info", params)
        val request = Request.Builder().url(url).build()
        client.newCall(request).enqueue(UserInfoCallback(onSuccess, onError, this@ComicApiService))
    }
    
    /**
     * Comments are paged with the same page and size encoding as the comic lists.
     */
    fun getComments(comicId: String, page: Int = 1, size: Int = 20, onSuccess: (CommentsResponse) -> Unit, onError: (Exception) -> Unit) {
        val params = mapOf(
            "mid" to comicId,
            "page" to page.toString(),
            "size" to size.toString()
        )
        val url = buildApiUrl("get_comments", params)
        val request = Request.Builder().url(url).build()
        client.newCall(request).enqueue(CommentsCallback(onSuccess, onError, this@ComicApiService))
    }
    
    fun getAppComments(
        page: Int = 1,
        size: Int = 20,
        isForDetail: Boolean = false,
        targetPostId: String? = null,
        onSuccess: (CommentsResponse) -> Unit,
        onError: (Exception) -> Unit
    ) {
        // Only paging reaches the server; isForDetail and targetPostId never go into the URL.
        val params = mapOf("page" to page.toString(), "size" to size.toString())
        val url = buildApiUrl("app_comments", params)
        val request = Request.Builder().url(url).build()
        // The two client-side options are handed to the callback instead, so any selection they
        // drive happens after the response arrives.
        client.newCall(request).enqueue(AppCommentsCallback(onError, this@ComicApiService, isForDetail, targetPostId, onSuccess))
    }
    
    /**
     * device defaults to "android", so callers on this platform can omit it.
     */
    fun checkAppUpdate(device: String = "android", onSuccess: (AppUpdateInfo) -> Unit, onError: (Exception) -> Unit) {
        val params = mapOf("device" to device)
        val url = buildApiUrl("app_update_info", params)
        val request = Request.Builder().url(url).build()
        client.newCall(request).enqueue(CheckAppUpdateCallback(onError, this@ComicApiService, onSuccess))
    }
    
    fun updateAppUpdateConfig(
        userId: String,
        userToken: String,
        device: String = "android",
        version: String,
        downloadUrl: String,
        forceUpdate: Boolean,
        updateContent: String,
        onSuccess: () -> Unit,
        onError: (Exception) -> Unit
    ) {
        // Every field, including the download URL and update text, is URL-encoded into the query.
        val params = mapOf(
            "user_id" to userId,
            "user_token" to userToken,
            "device" to device,
            "version" to version,
            "download_url" to downloadUrl,
            "force_update" to forceUpdate.toString(),
            "update_content" to updateContent
        )
        val url = buildApiUrl("update_app_update_config", params)
        val request = Request.Builder().url(url).build()
        client.newCall(request).enqueue(UpdateAppUpdateConfigCallback(onError, this@ComicApiService, onSuccess))
    }
    
    fun getGiftList(onSuccess: (List<Gift>) -> Unit, onError: (Exception) -> Unit) {
        val url = buildApiUrl("gift_list")
        val request = Request.Builder().url(url).build()
        client.newCall(request).enqueue(GiftListCallback(onError, this@ComicApiService, onSuccess))
    }
    
    /**
     * num is sent as its decimal string; nothing checks that it is positive. The gift message text
     * travels in the query and is logged unmasked.
     */
    fun sendGift(
        userId: String,
        userToken: String,
        giftId: String,
        num: Int,
        mid: String,
        text: String,
        onSuccess: () -> Unit,
        onError: (Exception) -> Unit
    ) {
        val params = mapOf(
            "user_id" to userId,
            "user_token" to userToken,
            "gift_id" to giftId,
            "num" to num.toString(),
            "mid" to mid,
            "text" to text
        )
        val url = buildApiUrl("send_gift", params)
        val request = Request.Builder().url(url).build()
        client.newCall(request).enqueue(SendGiftCallback(onError, this@ComicApiService, onSuccess))
    }
}
