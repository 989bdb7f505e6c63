/*
 * Stand-in for the app's comic API server (app_management_api.php?action=...), for local runs and tests
 * only. It serves the data in stubs/data.json on 127.0.0.1, keeps users, tokens, favourites, reading
 * records, comments, circle posts, gifts, verifications and the update config in memory, and draws
 * covers, banners, pages, gifts and avatars as one-colour placeholder PNGs. It sells nothing: no user is VIP.
 * Tests and the app's start use StubServer.startForApp(); alone it runs as main class stubs.StubServerKt [port].
 */
package stubs

import com.google.gson.GsonBuilder
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.awt.Color
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.text.SimpleDateFormat
import java.util.Date
import java.util.UUID
import javax.imageio.ImageIO

class StubServer(private val port: Int = 0, dataFile: File = File(System.getProperty("stubs.data", "stubs/data.json"))) {

    private class Chapter(val id: String, val comicId: String, val name: String, val addtime: String, val pages: Int)
    private class Comic(o: JsonObject) {
        val id = o.s("id"); val name = o.s("name"); val author = o.s("author"); val cid = o.s("cid")
        val tags = o.getAsJsonArray("tags").map { it.asString }; val finished = o.s("state") == "完结"
        val hits = o.i("hits"); val dhits = o.i("dhits"); val zhits = o.i("zhits"); val shits = o.i("shits")
        val yhits = o.i("yhits"); val addtime = o.s("addtime"); val uptime = o.s("uptime"); val text = o.s("text")
        val chapters = o.getAsJsonArray("chapters").mapIndexed { n, c ->
            val a = c.asJsonArray
            Chapter((id.toInt() * 1000 + n + 1).toString(), id, a[0].asString, a[1].asString, a[2].asInt)
        }
    }
    private class User(val id: String, val username: String, val password: String, val tel: String, val email: String,
                       val nichen: String, var cion: Int, val ticket: Int, val title: String) {
        var token = ""
        val favorites = LinkedHashSet<String>()
        val reads = LinkedHashMap<String, Pair<String, String>>() // comic id -> chapter id, time
        val gifts = mutableListOf<Map<String, Any>>()
        var verification: Map<String, Any>? = null
    }
    private class Cmt(val id: String, val mid: String, val uid: String, val text: String, val addtime: String)
    private class Post(val id: String, val type: String, val uid: String, val content: String,
                       val resourceId: String, val topicId: String, val createdAt: String)

    private class Fail(msg: String) : Exception(msg)

    private val gson = GsonBuilder().disableHtmlEscaping().serializeNulls().create()
    private val data = JsonParser.parseString(dataFile.readText()).asJsonObject
    private val comics = data.getAsJsonArray("comics").map { Comic(it.asJsonObject) }
    private val chapters = comics.flatMap { it.chapters }.associateBy { it.id }
    private val users = data.getAsJsonArray("users").map {
        val o = it.asJsonObject
        User(o.s("id"), o.s("username"), o.s("password"), o.s("tel"), o.s("email"), o.s("nichen"), o.i("cion"), o.i("ticket"), o.s("title"))
    }.toMutableList()
    private val comments = data.getAsJsonArray("comments").mapIndexed { n, e ->
        val o = e.asJsonObject; Cmt("${n + 1}", o.s("mid"), o.s("uid"), o.s("text"), o.s("addtime"))
    }.toMutableList()
    private val posts = data.getAsJsonArray("posts").mapIndexed { n, e ->
        val o = e.asJsonObject
        Post("${n + 1}", o.s("type"), o.s("uid"), o.s("content"), o.s("resource_id"), o.s("topic_id"), o.s("created_at"))
    }.toMutableList()
    private val updateConfig = data.getAsJsonObject("app_update").entrySet().associate { it.key to it.value.asJsonObject }.toMutableMap()
    private val images = HashMap<String, ByteArray>()
    private var server: HttpServer? = null
    var baseUrl = ""
        private set

    /** Starts on 127.0.0.1 and returns the bound port (a free one when port is 0). */
    fun start(): Int {
        val s = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
        s.createContext("/app_management_api.php") { ex -> answer(ex) }
        s.createContext("/img/") { ex -> picture(ex) }
        s.start()
        server = s
        baseUrl = "http://127.0.0.1:${s.address.port}"
        return s.address.port
    }

    fun stop() {
        server?.stop(0)
        server = null
    }

    companion object {
        /** Starts a server on a free port and points both of the app's API hosts (see ComicApiService) at it. */
        fun startForApp(): StubServer = StubServer().also {
            it.start()
            System.setProperty("comic.api.domain", it.baseUrl)
            System.setProperty("comic.user.api.domain", it.baseUrl)
        }
    }

    private fun send(ex: HttpExchange, status: Int, type: String, body: ByteArray) {
        ex.responseHeaders.add("Content-Type", type)
        ex.sendResponseHeaders(status, body.size.toLong())
        ex.responseBody.use { it.write(body) }
    }

    private fun picture(ex: HttpExchange) {
        val m = Regex("/img/(cover|banner|page|avatar|gift)/([\\w-]+)\\.png").matchEntire(ex.requestURI.path)
        if (m == null) return send(ex, 404, "text/plain", "not found".toByteArray())
        val (kind, name) = m.destructured
        val png = synchronized(images) {
            images.getOrPut("$kind/$name") {
                val (w, h) = when (kind) { "cover" -> 90 to 120; "banner" -> 320 to 120; "page" -> 240 to 320; else -> 48 to 48 }
                val rgb = Color.HSBtoRGB(((kind + name).hashCode() and 0xffff) / 65536f, 0.45f, 0.8f)
                val img = BufferedImage(w, h, BufferedImage.TYPE_INT_RGB).apply { setRGB(0, 0, w, h, IntArray(w * h) { rgb }, 0, w) }
                ByteArrayOutputStream().also { ImageIO.write(img, "png", it) }.toByteArray()
            }
        }
        send(ex, 200, "image/png", png)
    }

    private fun answer(ex: HttpExchange) {
        // a POST form (login, register) is read like the query
        val form = ex.requestBody.use { String(it.readBytes(), Charsets.UTF_8) }
        val q = ((ex.requestURI.rawQuery ?: "") + "&" + form).split("&").filter { it.contains("=") }.associate {
            URLDecoder.decode(it.substringBefore("="), "UTF-8") to URLDecoder.decode(it.substringAfter("="), "UTF-8")
        }
        val reply: Map<String, Any?> = try {
            synchronized(this) { handle(q["action"] ?: "", q) }
        } catch (e: Exception) { // Fail carries the reason; anything else is a bad request too
            mapOf("code" to 0, "msg" to (e.message ?: "请求错误"))
        }
        // the app reads only the HTTP status of add_app_comment, so its refusal is a 400
        val status = if (q["action"] == "add_app_comment" && reply["code"] == 0) 400 else 200
        send(ex, status, "application/json; charset=utf-8", gson.toJson(reply).toByteArray())
    }

    private fun img(kind: String, id: String) = "$baseUrl/img/$kind/$id.png"
    private fun now() = SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(Date())
    private fun ok(msg: String, vararg parts: Pair<String, Any?>) = mapOf("code" to 1, "msg" to msg) + parts

    private fun Map<String, String>.need(k: String) = this[k]?.takeIf { it.isNotBlank() } ?: throw Fail("缺少参数: $k")
    private fun Map<String, String>.num(k: String, def: Int) = this[k]?.toIntOrNull() ?: def
    private fun comic(id: String) = comics.find { it.id == id } ?: throw Fail("漫画不存在")
    private fun userById(id: String) = users.find { it.id == id } ?: throw Fail("用户不存在")
    private fun authed(q: Map<String, String>): User {
        val u = users.find { it.id == q.need("user_id") }
        if (u == null || u.token.isEmpty() || u.token != q.need("user_token")) throw Fail("登录已失效，请重新登录")
        return u
    }
    private fun favCount(c: Comic) = c.shits + users.count { c.id in it.favorites }

    private fun chapterJson(c: Chapter) = mapOf("id" to c.id, "name" to c.name, "addtime" to c.addtime)
    private fun comicJson(c: Comic) = mapOf(
        "id" to c.id, "name" to c.name, "yname" to c.author, "pic" to img("cover", c.id),
        "cid" to c.cid, "hits" to "${c.hits}", "sid" to if (c.finished) "2" else "1", "nums" to "${c.chapters.size}",
        "addtime" to c.addtime, "uptime" to c.uptime, "text" to c.text,
        "dhits" to "${c.dhits}", "zhits" to "${c.zhits}", "shits" to "${favCount(c)}", "yhits" to "${c.yhits}",
        "latest_chapter" to c.chapters.lastOrNull()?.let { chapterJson(it) }
    )
    private fun <T> paged(list: List<T>, q: Map<String, String>): List<T> {
        val size = q.num("size", 20).coerceIn(1, 100)
        return list.drop((q.num("page", 1).coerceAtLeast(1) - 1) * size).take(size)
    }
    private fun comicPage(list: List<Comic>, q: Map<String, String>, key: String = "list") =
        ok("获取成功", key to paged(list, q).map { comicJson(it) }, "total" to list.size)

    private fun userJson(u: User) = mapOf(
        "user_id" to u.id, "username" to u.username, "nichen" to u.nichen, "tel" to u.tel, "email" to u.email,
        "pic" to img("avatar", u.id), "vip" to "0", "viptime" to "", "cion" to "${u.cion}", "ticket" to "${u.ticket}",
        "token" to u.token, "user_title" to u.title
    )
    private fun commentJson(c: Cmt): Map<String, Any?> {
        val u = userById(c.uid)
        return mapOf("id" to c.id, "uid" to c.uid, "user_name" to u.nichen, "user_pic" to img("avatar", u.id),
            "text" to c.text, "addtime" to c.addtime, "zan" to 0, "reply_num" to 0)
    }
    private fun postJson(p: Post): Map<String, Any?> {
        val u = userById(p.uid)
        return mapOf("id" to p.id, "type" to p.type, "user_id" to p.uid, "users_name" to u.nichen,
            "avatar" to img("avatar", u.id), "content" to p.content, "created_at" to p.createdAt,
            "reply_num" to posts.count { it.topicId == p.id }, "resource_id" to p.resourceId, "topic_id" to p.topicId,
            "topic_users_name" to (posts.find { it.id == p.topicId }?.let { userById(it.uid).nichen } ?: ""))
    }

    private fun handle(action: String, q: Map<String, String>): Map<String, Any?> = when (action) {
        "comic_search" -> q.need("keyword").let { k -> comicPage(comics.filter { k in it.name || k in it.author }, q, "booklist") }
        "comic_hot", "comic_daily" -> comicPage(comics.sortedByDescending { it.hits }, q)
        "comic_recent" -> comicPage(comics.sortedByDescending { it.uptime }, q)
        "comic_daily_ranking" -> comicPage(comics.sortedByDescending { it.dhits }, q)
        "comic_weekly_ranking" -> comicPage(comics.sortedByDescending { it.zhits }, q)
        "comic_completed_ranking" -> comicPage(comics.filter { it.finished }.sortedByDescending { it.hits }, q)
        "comic_serial_ranking" -> comicPage(comics.filter { !it.finished }.sortedByDescending { it.hits }, q)
        "comic_favorites_ranking" -> comicPage(comics.sortedByDescending { favCount(it) }, q)
        "comic_monthly_ticket_ranking" -> comicPage(comics.sortedByDescending { it.yhits }, q)
        "comic_list" -> comicPage(comics.filter {
            (q["category"].isNullOrEmpty() || it.cid == q["category"]) && (q["tag"].isNullOrEmpty() || q["tag"] in it.tags)
        }, q)
        "comic_by_tag" -> q.need("id").let { t -> comicPage(comics.filter { t in it.tags }, q) }
        "comic_cover" -> ok("获取成功", "data" to mapOf("pic" to img("cover", comic(q.need("id")).id)))
        "comic_intro" -> comic(q.need("id")).let { ok("获取成功", "list" to comicJson(it), "data" to mapOf("pic" to img("cover", it.id))) }
        "comic_chapters" -> comic(q.need("id")).chapters.map { chapterJson(it) }
            .let { ok("获取成功", "list" to it, "data" to mapOf("chapters" to it)) }
        "chapter_images" -> (chapters[q.need("cid")] ?: throw Fail("章节不存在")).let { c ->
            val pics = (1..c.pages).map { img("page", "${c.id}-$it") }
            ok("获取成功", "list" to pics)
        }
        "comic_categories" -> ok("获取成功", "list" to data["categories"])
        "comic_tags" -> ok("获取成功", "list" to data["tags"])
        "comic_recommend_status" -> data.getAsJsonArray("banners").map { it.asJsonObject }.map {
            val c = comic(it.s("comic"))
            mapOf("id" to it.s("id"), "title" to it.s("title"), "image_url" to img("banner", it.s("id")), "link_url" to c.id)
        }.let { ok("获取成功", "list" to it) }
        "get_announcement" -> ok("获取成功", "list" to listOf(data["announcement"]))
        "vip_packages" -> ok("获取成功", "list" to mapOf("vip_packages" to data["vip_packages"]))
        "gift_list" -> data.getAsJsonArray("gifts").map { it.asJsonObject }.map {
            mapOf("id" to it.s("id"), "name" to it.s("name"), "pic" to img("gift", it.s("id")), "cion" to it.s("cion"))
        }.let { ok("获取成功", "list" to it) }
        "app_update_info" -> ok("获取成功", "data" to (updateConfig[q["device"] ?: "android"] ?: throw Fail("无更新信息")))
        "user_register" -> {
            val name = q.need("username"); val pw = q.need("password")
            if (users.any { it.username == name }) throw Fail("用户名已存在")
            val u = User("${(users.maxOfOrNull { it.id.toInt() } ?: 0) + 1}", name, pw, q["tel"] ?: "", q["email"] ?: "",
                q["nichen"]?.takeIf { it.isNotBlank() } ?: name, 0, 0, "新手读者")
            users += u
            ok("注册成功", "data" to userJson(u))
        }
        "user_login" -> {
            val u = users.find { it.username == q.need("username") }
            if (u == null || u.password != q.need("password")) throw Fail("用户名或密码错误")
            u.token = UUID.randomUUID().toString().replace("-", "")
            ok("登录成功", "data" to userJson(u))
        }
        "user_info" -> authed(q).let { u -> ok("获取成功", "data" to mapOf("user" to userJson(u) + ("gifts" to u.gifts))) }
        "get_user_title" -> userById(q.need("user_id")).let { ok("获取成功", "data" to mapOf("user_title" to it.title)) }
        "user_favorites" -> authed(q).favorites.map { comicJson(comic(it)) }.let { ok("获取成功", "list" to it) }
        "add_favorite" -> authed(q).let { u ->
            if (!u.favorites.add(comic(q.need("comic_id")).id)) throw Fail("已经收藏过了")
            ok("收藏成功")
        }
        "remove_favorite" -> authed(q).let { u ->
            if (!u.favorites.remove(q.need("comic_id"))) throw Fail("未收藏该漫画")
            ok("取消收藏成功")
        }
        "add_read_record" -> authed(q).let { u ->
            val c = chapters[q.need("cid")]?.takeIf { it.comicId == comic(q.need("did")).id } ?: throw Fail("章节不存在")
            u.reads.remove(c.comicId)
            u.reads[c.comicId] = c.id to now()
            ok("记录成功")
        }
        "get_read_history" -> authed(q).reads.entries.reversed().map { (mid, r) ->
            val c = comic(mid); val ch = chapters.getValue(r.first)
            mapOf("id" to c.id, "name" to c.name, "pic" to img("cover", c.id), "chapter_id" to ch.id,
                "chapter_name" to ch.name, "addtime" to r.second, "total_pages" to ch.pages)
        }.let { ok("获取成功", "list" to mapOf("read_history" to paged(it, q))) }
        "get_comments" -> comments.filter { it.mid == comic(q.need("mid")).id }.reversed().let { all ->
            val page = paged(all, q).map { commentJson(it) }
            ok("获取成功", "list" to mapOf("comments" to page), "total" to all.size)
        }
        "add_comment" -> authed(q).let { u ->
            val c = Cmt("${comments.size + 1}", comic(q.need("mid")).id, u.id, q.need("text"), now())
            comments += c
            ok("评论成功", "data" to commentJson(c))
        }
        "app_comments" -> posts.reversed().let { all -> ok("获取成功", "data" to paged(all, q).map { postJson(it) }, "total" to all.size) }
        "add_app_comment" -> {
            val u = userById(q.need("user_id")); val content = q.need("content")
            val rid = q["resource_id"].orEmpty().also { if (it.isNotEmpty() && it != "0") comic(it) }
            val p = Post("${posts.size + 1}", q["type"]?.ifBlank { null } ?: "comic", u.id, content, rid, "", now())
            posts += p
            ok("发布成功", "data" to postJson(p))
        }
        "update_app_update_config" -> authed(q).let {
            val o = JsonObject()
            o.addProperty("version", q.need("version")); o.addProperty("download_url", q.need("download_url"))
            o.addProperty("force_update", q["force_update"] == "true"); o.addProperty("update_content", q["update_content"] ?: "")
            updateConfig[q["device"] ?: "android"] = o
            ok("更新成功", "data" to o)
        }
        "send_gift" -> authed(q).let { u ->
            val g = data.getAsJsonArray("gifts").map { it.asJsonObject }.find { it.s("id") == q.need("gift_id") } ?: throw Fail("礼物不存在")
            val num = q.num("num", 0).takeIf { it > 0 } ?: throw Fail("数量无效")
            val c = comic(q.need("mid")); val cost = g.i("cion") * num
            if (u.cion < cost) throw Fail("金币不足")
            u.cion -= cost
            u.gifts += mapOf("gift_id" to g.s("id"), "name" to g.s("name"), "num" to num, "mid" to c.id, "text" to (q["text"] ?: ""), "addtime" to now())
            ok("赠送成功", "data" to mapOf("cion" to "${u.cion}"))
        }
        "submit_author_verification" -> authed(q).let { u ->
            listOf("realname", "idcard").forEach { q.need(it) }
            if (u.verification != null) throw Fail("认证申请已提交，请等待审核")
            u.verification = q.filterKeys { it in setOf("realname", "rz_type", "bank", "bankcity") } + ("status" to 2) + ("addtime" to now())
            ok("提交成功，等待审核")
        }
        // status: 0 not applied, 2 waiting for review (no reviewer here), 1 verified
        "check_author_verification_status" -> authed(q).let { u -> ok("获取成功", "data" to mapOf("status" to (u.verification?.get("status") ?: 0))) }
        else -> throw Fail("未知的操作: $action")
    }
}

private fun JsonObject.s(k: String): String = get(k)?.takeUnless { it.isJsonNull }?.asString ?: ""
private fun JsonObject.i(k: String): Int = get(k)?.takeUnless { it.isJsonNull }?.asInt ?: 0

/** Runs the stand-in alone: `[port]` (default: a free one); prints its base URL. */
fun main(args: Array<String>) {
    val server = StubServer(args.firstOrNull()?.toInt() ?: 0)
    server.start()
    println(server.baseUrl)
}
