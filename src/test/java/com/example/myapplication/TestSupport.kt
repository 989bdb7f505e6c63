package com.example.myapplication

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.example.myapplication.network.ComicApiService
import com.example.myapplication.util.SharedPreferencesManager
import com.squareup.picasso.PicassoProvider
import java.time.Duration
import java.util.UUID
import java.util.concurrent.atomic.AtomicReference
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.StubServer

/**
 * The stubs/ server, started once per Robolectric sandbox on a free port of 127.0.0.1 with the app's host
 * settings pointed at it; Picasso's provider is created as the manifest would have it.
 */
object TestSupport {
    val server: StubServer by lazy { StubServer.startForApp() }

    fun start(): StubServer {
        Robolectric.setupContentProvider(PicassoProvider::class.java)
        return server
    }

    /** Runs the main looper until [done] holds: OkHttp answers arrive on its own threads. */
    fun waitUntil(timeoutMs: Long = 10_000, done: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + timeoutMs
        val looper = shadowOf(Looper.getMainLooper())
        while (System.currentTimeMillis() < end) {
            looper.idleFor(Duration.ofMillis(50))
            if (done()) return true
            Thread.sleep(20)
        }
        looper.idle()
        return done()
    }
}

/** Steps the screen tests share: a fresh logged-in user, server answers awaited, list rows laid out. */
internal object ComicScreens {
    val api = ComicApiService()

    fun <T> await(call: ((T) -> Unit, (Exception) -> Unit) -> Unit): T {
        val box = AtomicReference<Result<T>>()
        call({ box.set(Result.success(it)) }, { box.set(Result.failure(it)) })
        check(TestSupport.waitUntil { box.get() != null }) { "the server did not answer" }
        return box.get().getOrThrow()
    }

    /** Registers a unique user, logs in on the server and saves the login as the app does: (id, token, nichen). */
    fun login(): Triple<String, String, String> {
        val name = "c6_" + UUID.randomUUID().toString().take(8)
        await<String> { ok, fail -> api.userRegister(name, "pw123456", "13900000000", "$name@example.com", name, ok, fail) }
        val user = JSONObject(await<String> { ok, fail -> api.userLogin(name, "pw123456", ok, fail) }).getJSONObject("data")
        SharedPreferencesManager.getInstance(RuntimeEnvironment.getApplication()).saveLoginStatus(true,
            userId = user.getString("user_id"), username = name, nichen = name, token = user.getString("token"))
        return Triple(user.getString("user_id"), user.getString("token"), user.getString("nichen"))
    }

    /** Lays the whole list out and reads the text of [textId] in each row, in order. */
    fun rows(list: RecyclerView, textId: Int): List<String> {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, 20000)
        return (0 until list.childCount).map { list.getChildAt(it).findViewById<TextView>(textId)?.text.toString() }
    }

    /** What every item of [list] shows, laid out or not (a ViewPager2 lays out one page): binds each position. */
    fun items(list: RecyclerView, textId: Int): List<String> {
        @Suppress("UNCHECKED_CAST")
        val adapter = list.adapter as? RecyclerView.Adapter<RecyclerView.ViewHolder> ?: return emptyList()
        return (0 until adapter.itemCount).map { i ->
            val holder = adapter.createViewHolder(list, adapter.getItemViewType(i))
            adapter.bindViewHolder(holder, i)
            holder.itemView.findViewById<TextView>(textId).text.toString()
        }
    }

    /** [intent] opens the reader at chapter [chapterId] ([chapterName]) of comic [comicId]. */
    fun assertOpensReader(intent: Intent, chapterId: String, chapterName: String, comicId: String) {
        assertEquals(ChapterReadActivity::class.java.name, intent.component?.className)
        assertEquals(chapterId, intent.getStringExtra("chapter_id"))
        assertEquals(chapterName, intent.getStringExtra("chapter_name"))
        assertEquals(comicId, intent.getStringExtra("comic_id"))
    }

    fun click(list: RecyclerView, position: Int) {
        rows(list, View.NO_ID)
        list.findViewHolderForAdapterPosition(position)!!.itemView.performClick()
    }
}

/** Runs the main looper until every request [service] has sent is answered and its answer handled. */
internal fun settle(service: ComicApiService) {
    val d = service.client.dispatcher
    TestSupport.waitUntil { d.runningCallsCount() == 0 && d.queuedCallsCount() == 0 }
    shadowOf(Looper.getMainLooper()).idle()
}

internal fun service(activity: Activity): ComicApiService =
    activity.javaClass.getDeclaredField("comicApiService").apply { isAccessible = true }.get(activity) as ComicApiService

/** Whether the view shows a picture Picasso loaded, not a placeholder or an error picture. */
internal fun ImageView.showsLoadedPicture() = drawable?.javaClass?.simpleName == "PicassoDrawable"

/** A picture of the stub server no earlier load has cached. */
internal fun freshPicture(kind: String) = "${TestSupport.server.baseUrl}/img/$kind/${UUID.randomUUID()}.png"

/**
 * Binds a laid-out row to [first], rebinds it to [second], which has no picture, before [first]'s picture
 * arrives: the row's [image] keeps its placeholder once that load had time to finish; bound to [first]
 * again, it shows [first]'s picture.
 */
internal fun <VH : RecyclerView.ViewHolder> RecyclerView.Adapter<VH>.assertReboundRowKeepsPlaceholder(
    first: Int, second: Int, image: (VH) -> ImageView) {
    val row = createViewHolder(FrameLayout(RuntimeEnvironment.getApplication()), getItemViewType(first))
    bindViewHolder(row, first) // laid out as [first] shows it
    row.itemView.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), 0)
    row.itemView.layout(0, 0, 1080, row.itemView.measuredHeight)
    bindViewHolder(row, first)
    bindViewHolder(row, second)
    TestSupport.waitUntil(2000) { false }
    assertFalse(image(row).showsLoadedPicture())
    bindViewHolder(row, first)
    assertTrue(TestSupport.waitUntil { image(row).showsLoadedPicture() })
}

/** Points the app's API host at a closed port while [block] runs. */
internal fun <T> serverDown(block: () -> T): T {
    val host = System.getProperty("comic.api.domain")
    System.setProperty("comic.api.domain", "http://127.0.0.1:1")
    try { return block() } finally { System.setProperty("comic.api.domain", host) }
}
