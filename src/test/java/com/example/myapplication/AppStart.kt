package com.example.myapplication

import android.content.Intent
import android.os.Looper
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import kotlin.system.exitProcess

/**
 * The app's start on this machine, with Robolectric as its host (README: `mvn -B test-compile exec:exec`).
 * Not a test: it starts the stubs/ server, launches the manifest's launcher activity as the host would,
 * follows it to the home screen, waits for the home screen's requests and prints what it shows.
 */
@RunWith(RobolectricTestRunner::class)
class AppStart {
    @Test
    fun run() {
        // The stub server stays up for the whole run and is stopped at the end.
        val server = TestSupport.start()
        println("stub server: ${server.baseUrl}")
        val context = RuntimeEnvironment.getApplication()
        val launch = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(context.packageName)
        // first() throws if the manifest has no launcher activity, ending the run with that
        // exception.
        val launcher = context.packageManager.queryIntentActivities(launch, 0).first().activityInfo
        println("launcher: ${launcher.name}")
        @Suppress("UNCHECKED_CAST")
        val splashClass = Class.forName(launcher.name) as Class<android.app.Activity>
        // setup() takes the activity through create, start, resume and visible, as a launch would;
        // the launch intent carries the explicit class name.
        val splash = Robolectric.buildActivity(splashClass, launch.setClassName(context, launcher.name)).setup().get()
        // Runs tasks already posted to the main looper, so work queued by the splash screen during
        // setup is done before its views and started activities are checked.
        shadowOf(Looper.getMainLooper()).idle()
        val splashTexts = listOf(R.id.splash_app_name, R.id.splash_version, R.id.splash_copyright)
            .map { splash.findViewById<TextView>(it).text }
        println("splash: ${splashTexts.joinToString(" | ")}")
        val next = shadowOf(splash).nextStartedActivity ?: error("the splash screen started nothing")
        println("next: ${next.component?.className}")
        // Robolectric records started intents instead of launching them, so the home activity is
        // built here from the splash screen's intent.
        val home = Robolectric.buildActivity(MainActivity::class.java, next).setup().get()
        val latest = home.findViewById<RecyclerView>(R.id.latest_recycler_view)
        val hot = home.findViewById<RecyclerView>(R.id.hot_recycler_view)
        val tags = home.findViewById<ViewGroup>(R.id.tags_container)
        // The home screen counts as loaded only when both lists have items and the tag container
        // has children.
        TestSupport.waitUntil { (latest.adapter?.itemCount ?: 0) > 0 && (hot.adapter?.itemCount ?: 0) > 0 && tags.childCount > 0 }
        println("banners: ${texts(home.findViewById<ViewPager2>(R.id.banner_viewpager)).joinToString(", ")}")
        println("latest: ${texts(latest).joinToString(", ")}")
        println("hot: ${texts(hot).joinToString(", ")}")
        println("tags: ${texts(tags).joinToString(", ")}")
        server.stop()
    }

    /**
     * Collects text depth-first from TextViews at any depth; for a RecyclerView this covers only
     * the item views currently attached.
     */
    private fun texts(group: ViewGroup): List<CharSequence> = (0 until group.childCount).flatMap {
        when (val child = group.getChildAt(it)) { is TextView -> listOf(child.text); is ViewGroup -> texts(child); else -> emptyList() }
    }

    companion object {
        @JvmStatic
        fun main(args: Array<String>) {
            // Runs AppStart as a plain program: failures print their traces, and the exit status
            // is 0 only if run passed.
            val result = JUnitCore.runClasses(AppStart::class.java)
            result.failures.forEach { println(it.trace) }
            exitProcess(if (result.wasSuccessful()) 0 else 1)
        }
    }
}
