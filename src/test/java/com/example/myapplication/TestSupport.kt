package com.example.myapplication

import android.os.Looper
import com.squareup.picasso.PicassoProvider
import java.time.Duration
import org.robolectric.Robolectric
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
