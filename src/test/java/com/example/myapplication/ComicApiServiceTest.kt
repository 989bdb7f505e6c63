/*
 * Runs ComicApiService against two local MockWebServer instances, one for the default host and one
 * for the user host, by pointing the host system properties at them before any call. Each test
 * queues canned responses, calls one service method through a Go lambda, and uses await to collect
 * whichever callback fires, insisting that it fires exactly once. The rows table drives the main
 * test: for each method it checks the query the server received, the parsed good answer, and where
 * three bad answers are routed. The remaining tests cover secondary JSON shapes, the two comment
 * parsing paths, post filtering, lenient endpoints, URL building and a Parcel round trip.
 */
package com.example.myapplication

import android.content.Intent
import android.os.Parcel
import com.example.myapplication.model.Announcement
import com.example.myapplication.model.AppUpdateInfo
import com.example.myapplication.model.Banner
import com.example.myapplication.model.ChapterImagesResponse
import com.example.myapplication.model.CirclePost
import com.example.myapplication.model.Comic
import com.example.myapplication.model.ComicCategoriesResponse
import com.example.myapplication.model.ComicChapterResponse
import com.example.myapplication.model.ComicDetailResponse
import com.example.myapplication.model.ComicResponse
import com.example.myapplication.model.ComicTag
import com.example.myapplication.model.CommentsResponse
import com.example.myapplication.model.Gift
import com.example.myapplication.model.ReadingHistoryResponse
import com.example.myapplication.model.BannerResponse
import com.example.myapplication.network.ComicApiService
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

/** Type of a service call under test: the service method with the two callbacks handed in. */
private typealias Go = ComicApiService.(ok: (Any?) -> Unit, err: (Exception) -> Unit) -> Unit

/**
 * ComicApiService against MockWebServer: per callback family, a good answer arrives parsed and a non-2xx status,
 * a body that isn't JSON and a code other than 1 go where that callback sends them, exactly once.
 */
@RunWith(RobolectricTestRunner::class)
class ComicApiServiceTest {

    /**
     * Outcome of one call. A non-null error means onError fired; value is whatever onSuccess
     * received, so it can be null even on success.
     */
    private class Got(val value: Any?, val error: Exception?)

    /**
     * [bad]: outcome of (status 500 with the good body, a non-JSON body, `{"code":0,"msg":"出错了"}`):
     * S = onSuccess, E = onError, M = onError carrying the server's msg. [query]: what the server must see.
     */
    private class Row(val name: String, val query: Map<String, String>, val good: String, val bad: String,
                      val check: (Any?) -> Unit, val user: Boolean = false, val go: Go)

    /**
     * api serves calls on the default host and userApi serves calls on the user host; each test
     * gets fresh servers with empty queues.
     */
    private lateinit var api: MockWebServer
    private lateinit var userApi: MockWebServer
    /**
     * Property values from before setUp, keyed by property name, so tearDown can restore them;
     * null records that the property was unset.
     */
    private val saved = mutableMapOf<String, String?>()
    /**
     * One service for the whole test; await reads its client's dispatcher to tell when a call has
     * completely finished.
     */
    private val service = ComicApiService()

    @Before
    fun setUp() {
        // Both servers must be listening before their URLs are read, because url() needs the bound
        // port.
        api = MockWebServer().apply { start() }
        userApi = MockWebServer().apply { start() }
        for ((key, server) in listOf("comic.api.domain" to api, "comic.user.api.domain" to userApi)) {
            saved[key] = System.getProperty(key)
            System.setProperty(key, server.url("").toString().trimEnd('/'))
        }
    }

    @After
    fun tearDown() {
        // Properties are restored before the servers stop; a null saved value is cleared rather
        // than set, since System.setProperty rejects null values.
        saved.forEach { (k, v) -> if (v == null) System.clearProperty(k) else System.setProperty(k, v) }
        api.shutdown()
        userApi.shutdown()
    }

    /**
     * Makes one service call and returns its single outcome, failing if no callback arrives or if
     * more than one does.
     */
    private fun await(go: Go): Got {
        // The callbacks may run on the HTTP client's threads while the test thread reads, hence a
        // thread-safe list.
        val calls = CopyOnWriteArrayList<Got>()
        val latch = CountDownLatch(1)
        // Both callbacks release the latch, so the first callback to arrive wakes the test thread.
        service.go({ calls += Got(it, null); latch.countDown() }, { calls += Got(null, it); latch.countDown() })
        assertTrue("no callback", latch.await(10, TimeUnit.SECONDS))
        // the call is finished only once its callback has returned: a second callback would be in by then
        val end = System.currentTimeMillis() + 5000
        // The wait is capped at 5 s; if calls are still running after that, the count check below
        // runs anyway on whatever has arrived.
        while (service.client.dispatcher.runningCallsCount() > 0 && System.currentTimeMillis() < end) Thread.sleep(5)
        // Catches a service that calls both callbacks, or one of them twice, for a single
        // response.
        assertEquals("callbacks for one response", 1, calls.size)
        return calls[0]
    }

    /**
     * Queues exactly one response, then calls. MockWebServer serves its queue in order and records
     * every request, so each answer must be followed by one takeRequest before the next request is
     * read.
     */
    private fun answer(body: String, status: Int = 200, server: MockWebServer = api, go: Go): Got {
        server.enqueue(MockResponse().setResponseCode(status).setBody(body))
        return await(go)
    }

    private fun ok(got: Got): Any? {
        // The onError exception becomes the cause, so a failure report shows the service's own
        // error.
        got.error?.let { throw AssertionError("expected onSuccess, got onError", it) }
        return got.value
    }

    private fun failMsg(got: Got): String {
        // Returns the error message, or "" when the exception has none.
        assertNull("expected onError, got onSuccess(${got.value})", got.value)
        return got.error!!.message ?: ""
    }

    /**
     * A single comic with a nested latest_chapter; the searchComics row checks that
     * latestChapter.name reaches the model.
     */
    private val comic = """{"id":"9","name":"雾港","pic":"http://c/9.png","latest_chapter":{"id":"5","name":"第5话","addtime":"t5"}}"""
    private val ch = """{"id":"5","name":"第5话","addtime":"2024-01-05"}"""
    private val ch2 = """{"id":"6","name":"第6话","addtime":"2024-01-06"}"""
    /**
     * The smallest success body, used by callbacks that deliver no result.
     */
    private val done = """{"code":1,"msg":"ok"}"""
    private val login = """{"code":1,"msg":"登录成功","data":{"user_id":"7","token":"abc","vip":"0"}}"""
    private val comicComment = """{"id":"1","uid":"7","user_name":"阿七","user_pic":"http://a/7.png","text":"好看","addtime":"2024-01-01 10:00:00","zan":2,"reply_num":3}"""
    /**
     * Three feed entries: ids 1 and 3 have type "comic" and id 2 has type "post"; ids 2 and 3
     * share topic_id "3". The getAppComments row expects 1 and 3, and the post-detail test expects
     * 2 and 3 for topic "3" and all three for a null topic.
     */
    private val appComments = """{"code":1,"msg":"ok","data":[
        {"id":"1","type":"comic","user_id":"7","users_name":"阿七","avatar":"http://a/7.png","content":"推荐","created_at":"t1","reply_num":4,"resource_id":"9","topic_id":""},
        {"id":"2","type":"post","user_id":"8","users_name":"小八","content":"回复","created_at":"t2","reply_num":0,"topic_id":"3"},
        {"id":"3","type":"comic","user_id":"8","users_name":"小八","content":"同感","created_at":"t3","reply_num":0,"topic_id":"3"}]}"""

    /**
     * The list callback hands over a list that must hold exactly one ComicResponse; single() fails
     * on zero or several.
     */
    private fun comics(v: Any?) = (v as List<*>).map { it as ComicResponse }.single().comicList

    /**
     * One entry per service method. For example, bad "EEM" means a 500 goes to onError, a non-JSON
     * body goes to onError, and code 0 goes to onError carrying "出错了". "ESS" means only the 500 is
     * an error and the other two bodies still reach onSuccess. Methods whose onSuccess takes no
     * value wrap ok(Unit), so their check sees Unit.
     */
    private val rows = listOf(
        // comic lists and rankings: the shared ComicListCallback ("booklist" for search, "list" elsewhere)
        Row("searchComics", mapOf("action" to "comic_search", "keyword" to "雾 港", "page" to "2", "size" to "5"),
            """{"code":1,"msg":"ok","booklist":[$comic]}""", "EEM",
            { assertEquals(listOf("9" to "第5话"), comics(it).map { c -> c.id to c.latestChapter?.name }) }) { ok, err ->
            searchComics("雾 港", 2, 5, ok, err)
        },
        Row("getDailyComics", mapOf("action" to "comic_daily", "page" to "1", "size" to "10"),
            """{"code":1,"msg":"ok","list":[$comic]}""", "EEM",
            { assertEquals(listOf("http://c/9.png"), comics(it).map(Comic::coverImage)) }) { ok, err ->
            getDailyComics(1, 10, ok, err)
        },
        // typed data callbacks
        Row("getComicDetail", mapOf("action" to "comic_intro", "id" to "9"),
            """{"code":1,"msg":"ok","list":{"id":"9","name":"雾港","pic":"p","text":"简介"},"data":{"pic":"d"}}""", "EEM",
            { val d = it as ComicDetailResponse
              // The detail comes from the list object, while comicData.pic comes from the separate
              // data block ("d"), so both blocks of one body are read.
              assertEquals(listOf("雾港", "简介", "d"), listOf(d.comicDetail.name, d.comicDetail.text, d.comicData.pic)) }) { ok, err ->
            getComicDetail("9", ok, err)
        },
        Row("getChapterList", mapOf("action" to "comic_chapters", "id" to "9"), """{"code":1,"msg":"ok","list":[$ch]}""", "EEE",
            { assertEquals(listOf("2024-01-05"), (it as ComicChapterResponse).chapters.map { c -> c.addTime }) }) { ok, err ->
            getChapterList("9", ok, err)
        },
        Row("getChapterImages", mapOf("action" to "chapter_images", "cid" to "5"),
            """{"code":1,"msg":"ok","list":["http://i/1.jpg","http://i/2.jpg"]}""", "EEM",
            { assertEquals(listOf("http://i/1.jpg", "http://i/2.jpg"), (it as ChapterImagesResponse).images) }) { ok, err ->
            getChapterImages("5", ok, err)
        },
        Row("getComicCategories", mapOf("action" to "comic_categories"), """{"code":1,"msg":"ok","list":[{"id":"1","name":"国漫"}]}""", "EEM",
            { assertEquals("国漫", (it as ComicCategoriesResponse).categories.single().name) }) { ok, err -> getComicCategories(ok, err) },
        Row("getBanners", mapOf("action" to "comic_recommend_status"),
            """{"code":1,"msg":"ok","list":[{"id":"1","title":"T","link_url":"9","image_url":"http://b"}]}""", "EEM",
            { assertEquals(listOf(Banner("1", "T", "9", "http://b")), (it as BannerResponse).banners) }) { ok, err -> getBanners(ok, err) },
        Row("getComicTags", mapOf("action" to "comic_tags"), """{"code":1,"msg":"ok","list":[{"id":"2","name":"热血"}]}""", "EEM",
            { assertEquals(listOf(ComicTag("2", "热血")), it) }) { ok, err -> getComicTags(ok, err) },
        Row("getComicCover", mapOf("action" to "comic_cover", "id" to "9"), """{"code":1,"msg":"ok","data":{"pic":"http://c/9.png"}}""", "EEM",
            { assertEquals("http://c/9.png", it) }) { ok, err -> getComicCover("9", ok, err) },
        Row("checkAppUpdate", mapOf("action" to "app_update_info", "device" to "android"),
            """{"code":1,"msg":"ok","data":{"version":"1.2.0","download_url":"http://d","force_update":true,"update_content":"修复"}}""", "EEM",
            { val d = (it as AppUpdateInfo).data!!
              // force_update arrives as a Boolean true rather than the string "true".
              assertEquals(listOf("1.2.0", "http://d", true, "修复"), listOf(d.version, d.download_url, d.force_update, d.update_content)) }) { ok, err ->
            checkAppUpdate("android", ok, err)
        },
        Row("getGiftList", mapOf("action" to "gift_list"), """{"code":1,"msg":"ok","list":[{"id":"1","name":"鲜花","pic":"p","cion":"10"}]}""", "EEM",
            { assertEquals(listOf(Gift("1", "鲜花", "p", "10")), it) }) { ok, err -> getGiftList(ok, err) },
        Row("getUserFavorites", mapOf("action" to "user_favorites", "user_id" to "7", "user_token" to "tk"),
            """{"code":1,"msg":"ok","list":[$comic]}""", "EEM", { assertEquals(listOf("雾港"), (it as List<*>).map { c -> (c as Comic).name }) }) { ok, err ->
            getUserFavorites("7", "tk", ok, err)
        },
        Row("checkAuthorVerificationStatus", mapOf("action" to "check_author_verification_status", "user_id" to "7", "user_token" to "tk"),
            """{"code":1,"msg":"ok","data":{"status":1}}""", "EEM", { assertEquals(true, it) }) { ok, err ->
            checkAuthorVerificationStatus("7", "tk", ok, err)
        },
        // no-result callbacks
        Row("sendGift", mapOf("action" to "send_gift", "user_id" to "7", "user_token" to "tk", "gift_id" to "1", "num" to "2", "mid" to "9", "text" to "加油"),
            done, "EEM", { assertEquals(Unit, it) }) { ok, err -> sendGift("7", "tk", "1", 2, "9", "加油", { ok(Unit) }, err) },
        Row("submitAuthorVerification", mapOf("action" to "submit_author_verification", "user_id" to "7", "user_token" to "tk",
            "realname" to "张三", "idcard" to "1101", "rz_type" to "1", "bank" to "工行", "card" to "6222", "bankcity" to "北京"),
            done, "EEM", { assertEquals(Unit, it) }) { ok, err ->
            submitAuthorVerification("7", "tk", "张三", "1101", 1, "工行", "6222", "北京", { ok(Unit) }, err)
        },
        Row("updateAppUpdateConfig", mapOf("action" to "update_app_update_config", "user_id" to "7", "user_token" to "tk", "device" to "android",
            "version" to "1.3.0", "download_url" to "http://d/a.apk", "force_update" to "true", "update_content" to "修复"),
            done, "EEM", { assertEquals(Unit, it) }) { ok, err ->
            updateAppUpdateConfig("7", "tk", "android", "1.3.0", "http://d/a.apk", true, "修复", { ok(Unit) }, err)
        },
        // raw JSON handed to the screen
        Row("userLogin", mapOf("action" to "user_login"), login, "EEM",
            { assertEquals(login, it) }) { ok, err -> userLogin("u", "p", ok, err) },
        Row("getVipPackages", mapOf("action" to "vip_packages"), """{"code":1,"msg":"ok","list":{"vip_packages":[{"day":"30","rmb":"15"}]}}""", "ESS",
            { assertTrue((it as String).contains("vip_packages")) }) { ok, err -> getVipPackages(ok, err) },
        Row("getUserInfo", mapOf("action" to "user_info", "user_id" to "7", "user_token" to "tk"), login, "ESS",
            { assertEquals(login, it) }) { ok, err -> getUserInfo("7", "tk", ok, err) },
        Row("addAppComment", mapOf("action" to "add_app_comment", "type" to "comic", "content" to "好看", "resource_id" to "9", "user_id" to "7"),
            """{"code":1,"msg":"评论成功"}""", "ESS", { assertEquals("""{"code":1,"msg":"评论成功"}""", it) }) { ok, err ->
            addAppComment(content = "好看", resourceId = "9", userId = "7", onSuccess = ok, onError = err)
        },
        // user title (user host)
        Row("getUserTitle", mapOf("action" to "get_user_title", "user_id" to "7"), """{"code":1,"msg":"ok","data":{"user_title":"见习读者"}}""", "EEM",
            { assertEquals("见习读者", it) }, user = true) { ok, err -> getUserTitle("7", "tk", ok, err) },
        // comic comments, typed path: every value of the server's names arrives
        Row("getComments", mapOf("action" to "get_comments", "mid" to "9", "page" to "1", "size" to "20"),
            """{"code":1,"msg":"ok","list":{"comments":[$comicComment]}}""", "EES", { assertComicComment(it) }) { ok, err ->
            getComments("9", 1, 20, ok, err)
        },
        // app comments: the feed keeps type "comic"
        Row("getAppComments", mapOf("action" to "app_comments", "page" to "1", "size" to "20"), appComments, "EES",
            { val c = (it as CommentsResponse).list.comments
              // With forPost false only type "comic" entries remain, so post id 2 is dropped and
              // the order 1, 3 is kept.
              assertEquals(listOf("1", "3"), c.map { x -> x.id })
              // Server names users_name, created_at, reply_num and resource_id land in username,
              // create_time, replies and resourceId.
              assertEquals(listOf("阿七", "http://a/7.png", "推荐", "t1", 4, "9"),
                  c[0].let { x -> listOf(x.username, x.avatar, x.content, x.create_time, x.replies, x.resourceId) }) }) { ok, err ->
            getAppComments(1, 20, false, null, ok, err)
        },
    )

    /**
     * Expects exactly one comment and checks that every server field (user_name, user_pic, text,
     * addtime, zan, reply_num) reached its model field. Both the getComments row and the
     * parsing-path test use it.
     */
    private fun assertComicComment(v: Any?) {
        val c = (v as CommentsResponse).list.comments.single()
        assertEquals(listOf("1", "7", "阿七", "http://a/7.png", "好看", "2024-01-01 10:00:00", 2, 3),
            listOf(c.id, c.user_id, c.username, c.avatar, c.content, c.create_time, c.likes, c.replies))
    }

    @Test
    fun eachFamilyParsesGoodAnswersAndRoutesBadOnes() {
        // Each row gets four queued responses and four requests, all drained before the next row,
        // so the rows cannot see each other's traffic.
        for (row in rows) {
            val server = if (row.user) userApi else api
            val got = answer(row.good, server = server, go = row.go)
            // The first unread request is this row's good call, because the previous row drained
            // its three bad requests.
            val url = server.takeRequest().requestUrl!!
            // Only the listed keys are compared, so extra parameters are allowed. queryParameter
            // decodes, so "雾 港" is compared in its plain form.
            row.query.forEach { (k, v) -> assertEquals("${row.name} $k", v, url.queryParameter(k)) }
            // Rewraps a failed check with the row name, so the report shows which method broke.
            try { row.check(ok(got)) } catch (e: Throwable) { throw AssertionError("${row.name}: ${e.message}", e) }

            // The order matters because index i is compared with row.bad[i]. The first answer
            // sends the good body with status 500, so the status alone must decide it.
            val bad = listOf(answer(row.good, 500, server, row.go), answer("<html>502 Bad Gateway</html>", 200, server, row.go),
                answer("""{"code":0,"msg":"出错了"}""", 200, server, row.go))
            bad.forEachIndexed { i, g ->
                val expected = row.bad[i]
                // 'M' is only awarded when it is expected. An 'E' slot therefore also accepts an
                // error that happens to carry the server's msg, while an expected 'M' without
                // "出错了" in the message counts as 'E' and fails.
                val actual = when { g.error == null -> 'S'; expected == 'M' && g.error.message!!.contains("出错了") -> 'M'; else -> 'E' }
                assertEquals("${row.name} bad answer #$i (${g.error?.message})", expected, actual)
            }
            // Drains the three bad requests so the next row's takeRequest gets its own good
            // request.
            repeat(3) { server.takeRequest() }
        }
    }

    @Test
    fun credentialsGoInTheFormAndSecretsStayOutOfTheLog() {
        ok(answer(login) { ok, err -> userLogin("u", "s3cret", ok, err) })
        val sent = api.takeRequest()
        // The password must travel only in the POST form body, in exactly this encoding, and never
        // as a query parameter.
        assertEquals(listOf("POST", null, "username=u&password=s3cret"),
            listOf(sent.method, sent.requestUrl!!.queryParameter("password"), sent.body.readUtf8()))
        val logged = ShadowLog.getLogs().joinToString("\n") { it.msg }
        // The log must show the login marker, yet contain neither the password nor the token value
        // from the response.
        assertTrue(logged, logged.contains("用户登录API返回JSON") && "s3cret" !in logged && "\"token\":\"abc\"" !in logged)
    }

    @Test
    fun secondaryShapesAreRead() {
        // chapters: data.chapters only when list is empty
        val fromData = answer("""{"code":1,"msg":"ok","list":[],"data":{"chapters":[$ch,$ch2]}}""") { ok, err -> getChapterList("9", ok, err) }
        // The list is empty, so both chapters come from data.chapters, in their given order.
        assertEquals(listOf("5", "6"), (ok(fromData) as ComicChapterResponse).chapters.map { it.id })
        val listWins = answer("""{"code":1,"msg":"ok","list":[$ch2],"data":{"chapters":[$ch,$ch2]}}""") { ok, err -> getChapterList("9", ok, err) }
        // A non-empty list wins, and data.chapters is ignored completely.
        assertEquals(listOf("6"), (ok(listWins) as ComicChapterResponse).chapters.map { it.id })
        // user title: the list array when data holds none
        val title = answer("""{"code":1,"msg":"ok","data":{"user_title":""},"list":[{"user_title":"老读者"}]}""", server = userApi) { ok, err ->
            getUserTitle("7", "tk", ok, err)
        }
        // data.user_title is an empty string here, so the first list entry's user_title is used.
        assertEquals("老读者", ok(title))
        // author status other than 1 is "not verified", not an error
        assertEquals(false, ok(answer("""{"code":1,"msg":"ok","data":{"status":0}}""") { ok, err -> checkAuthorVerificationStatus("7", "tk", ok, err) }))
        // user info: a 400 body still goes to the screen, which reads its code
        val refused = """{"code":0,"msg":"token无效"}"""
        // The raw body is handed to onSuccess unchanged despite the 400 status.
        assertEquals(refused, ok(answer(refused, 400) { ok, err -> getUserInfo("7", "bad", ok, err) }))
    }

    @Test
    fun commentsArriveWholeOnBothParsingPaths() {
        // The same call is used twice in this test, once per body shape.
        val go: Go = { ok, err -> getComments("9", 1, 20, ok, err) }
        // "data":[] (an empty PHP array) fails the typed decode: the manual path must carry every value too
        assertComicComment(ok(answer("""{"code":1,"msg":"ok","list":{"comments":[$comicComment]},"data":[]}""", go = go)))
        // The log entry under this tag confirms that the manual path, not the typed one, produced
        // the comment.
        assertTrue(ShadowLog.getLogsForTag("ComicApiService").any { it.msg.startsWith("手动解析成功") })
        // typed path: data.comments when list.comments is empty
        assertComicComment(ok(answer("""{"code":1,"msg":"ok","list":{"comments":[]},"data":{"comments":[$comicComment]}}""", go = go)))
    }

    @Test
    fun appCommentsFilterForPostDetail() {
        // For a post with topic "3", the filter keeps entries by topic whatever their type, so
        // post 2 and comic 3 remain.
        val forPost = ok(answer(appComments) { ok, err -> getAppComments(1, 20, true, "3", ok, err) }) as CommentsResponse
        assertEquals(listOf("2", "3"), forPost.list.comments.map { it.id })
        // The data block repeats the filtered list.
        assertEquals(forPost.list.comments, forPost.data!!.comments)
        val all = ok(answer(appComments) { ok, err -> getAppComments(1, 20, true, null, ok, err) }) as CommentsResponse
        // forPost true with a null topic keeps all three entries, including the post. This differs
        // from forPost false, which keeps only the comic entries.
        assertEquals(listOf("1", "2", "3"), all.list.comments.map { it.id })
    }

    @Test
    fun announcementLeansToSuccessButReportsTransportFailure() {
        val go: Go = { ok, err -> getAnnouncement(ok, err) }
        // Two list entries plus one data object, so the merge order can be checked.
        val both = """{"code":1,"msg":"ok","list":[{"id":"1","title":"A","content":"a"},{"id":"2","title":"B","content":"b"}],"data":{"id":"3","title":"C","content":"c"}}"""
        // List entries come first, then the data object: A, B, C.
        assertEquals(listOf("A", "B", "C"), (ok(answer(both, server = userApi, go = go)) as List<*>).map { (it as Announcement).title })
        assertEquals("get_announcement", userApi.takeRequest().requestUrl!!.queryParameter("action"))
        // Each of these would be an error elsewhere; here all three reach onSuccess with an empty
        // list.
        for ((body, status) in listOf(both to 500, "<html>oops</html>" to 200, """{"code":0,"msg":"出错了"}""" to 200)) {
            assertEquals("$status $body", emptyList<Any>(), ok(answer(body, status, userApi, go)))
        }
        userApi.shutdown() // nothing listens any more: a transport failure is still an error
        // With the server stopped the request cannot connect, and that must reach onError.
        assertTrue(await(go).error != null)
    }

    @Test
    fun readingHistoryLeansToSuccess() {
        // Named callbacks, so the parameters skipped in this call keep their defaults.
        val go: Go = { ok, err -> getReadingHistory("7", "tk", onSuccess = ok, onError = err) }
        val good = """{"code":1,"msg":"ok","list":{"read_history":[{"id":"9","name":"雾港","chapter_id":"5","chapter_name":"第5话","read_page":4}]}}"""
        val parsed = ok(answer(good, go = go)) as ReadingHistoryResponse
        // read_history, chapter_name and read_page map to readHistory, chapterName and
        // lastReadPage.
        assertEquals(listOf("9", "第5话", 4), parsed.list.readHistory.single().let { listOf(it.comicId, it.chapterName, it.lastReadPage) })
        val url = api.takeRequest().requestUrl!!
        // type is sent as "comic" and no page parameter is sent at all.
        assertEquals(listOf("get_read_history", "7", "tk", "comic", null),
            listOf("action", "user_id", "user_token", "type", "page").map { url.queryParameter(it) })
        // the status is not looked at; an empty or non-JSON body is an empty history
        assertEquals(parsed, ok(answer(good, 500, go = go)))
        // An empty body yields a default ReadingHistoryResponse, which must equal the no-argument
        // instance.
        assertEquals(ReadingHistoryResponse(), ok(answer("", go = go)))
        assertEquals(ReadingHistoryResponse(), ok(answer("<html>oops</html>", go = go)))
        // code != 1 reaches the screen with its msg (it shows it), or as an error when the body won't decode
        val refused = ok(answer("""{"code":0,"msg":"登录已过期"}""", go = go)) as ReadingHistoryResponse
        // The server's code and msg are kept on the delivered response.
        assertEquals(0 to "登录已过期", refused.code to refused.msg)
        // The only difference from the previous body is that list is an array rather than the
        // object the good body has, and that sends the msg to onError.
        assertEquals("登录已过期", failMsg(answer("""{"code":0,"msg":"登录已过期","list":[]}""", go = go)))
    }

    @Test
    fun hostSettingsReplaceDefaultDomains() {
        val url = ComicApiService.buildApiUrl("comic_search", mapOf("keyword" to "雾 港"))
        // The action comes first, then the map's parameters. The space is encoded as '+' and the
        // characters as UTF-8 percent escapes.
        assertEquals(api.url("/app_management_api.php").toString() + "?action=comic_search&keyword=%E9%9B%BE+%E6%B8%AF", url)
        // useUserDomain switches to the user-host property.
        assertTrue(ComicApiService.buildApiUrl("get_user_title", useUserDomain = true).startsWith(userApi.url("/").toString()))
        // With both properties cleared, buildApiUrl falls back to its built-in hosts.
        System.clearProperty("comic.api.domain")
        System.clearProperty("comic.user.api.domain")
        assertEquals("https://api.comics.example/app_management_api.php?action=comic_tags", ComicApiService.buildApiUrl("comic_tags"))
        assertEquals("https://user.comics.example/app_management_api.php?action=get_announcement",
            ComicApiService.buildApiUrl("get_announcement", useUserDomain = true))
    }

    @Test
    fun circlePostSurvivesIntentParcel() {
        // Positional fields plus a named comicTitle, with one null among them, so a null value
        // also survives the round trip.
        val post = CirclePost("2", "8", "小八", null, "回复", "t2", 1, 0, "post", "9", "3", "阿七", comicTitle = "雾港")
        val parcel = Parcel.obtain()
        // The extra is written through the Intent itself, as when an Intent is passed between
        // components.
        Intent().putExtra(CirclePostDetailActivity.EXTRA_POST, post).writeToParcel(parcel, 0)
        // Rewinds the parcel so it is read back from the start.
        parcel.setDataPosition(0)
        // The class loader is set before any extra is read, so the CirclePost can be unmarshalled.
        val back = Intent.CREATOR.createFromParcel(parcel).apply { setExtrasClassLoader(CirclePost::class.java.classLoader) }
        parcel.recycle()
        assertEquals(post, back.getParcelableExtra<CirclePost>(CirclePostDetailActivity.EXTRA_POST))
    }
}
