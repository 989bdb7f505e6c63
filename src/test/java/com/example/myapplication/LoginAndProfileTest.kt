/*
 * Exercises login, registration and the user profile screen against the stub server, with
 * TestSupport.start run before each test. Forms are filled through the type extension and
 * submitted by clicking. awaitToast or waitUntil then pumps the main looper until the asynchronous
 * answer shows, because replies arrive on other threads. logIn returns the intent MyActivity
 * started. profile builds UserProfileActivity from that intent or, given null, from a bare intent,
 * so the screen has to fall back to the stored login read through prefs.
 */
package com.example.myapplication

import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.example.myapplication.util.SharedPreferencesManager
import java.util.UUID
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class LoginAndProfileTest {

    /**
     * A getter, not a stored value, so each use fetches the manager for the current application.
     */
    private val prefs get() = SharedPreferencesManager.getInstance(RuntimeEnvironment.getApplication())

    @Before
    fun setUp() {
        TestSupport.start()
    }

    /**
     * Polls the latest toast text until it equals text; on timeout the message shows the last
     * toast seen.
     */
    private fun awaitToast(text: String) =
        assertTrue("toast $text, got ${ShadowToast.getTextOfLatestToast()}", TestSupport.waitUntil { ShadowToast.getTextOfLatestToast() == text })

    private fun MyActivity.type(id: Int, text: String) = findViewById<EditText>(id).setText(text)

    /** Logs in through the form and hands back the screen and the intent it started. */
    private fun logIn(my: MyActivity, name: String, password: String): Intent {
        my.type(R.id.et_username, name)
        my.type(R.id.et_password, password)
        my.findViewById<View>(R.id.btn_login).performClick()
        // nextStartedActivity pops the intent, so it is read inside the poll and kept the first
        // time it is non-null.
        var next: Intent? = null
        assertTrue("profile opened", TestSupport.waitUntil { next = shadowOf(my).nextStartedActivity; next != null })
        return next!!
    }

    /**
     * A null intent becomes a bare intent with no extras, so the screen reads only what is stored.
     */
    private fun profile(intent: Intent?) = Robolectric.buildActivity(UserProfileActivity::class.java,
        intent ?: Intent(RuntimeEnvironment.getApplication(), UserProfileActivity::class.java)).setup().get()

    private fun UserProfileActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

    @Test
    fun loginOpensTheProfileWithNameCoinsAndTitleAndAWrongPasswordIsRefused() {
        val my = Robolectric.buildActivity(MyActivity::class.java).setup().get()
        // Clicking with both fields empty must be refused locally with a toast.
        my.findViewById<View>(R.id.btn_login).performClick()
        awaitToast("请输入用户名和密码")
        my.type(R.id.et_username, "reader")
        my.type(R.id.et_password, "wrong")
        my.findViewById<View>(R.id.btn_login).performClick()
        // A wrong password brings a failure toast carrying the server's reason, and no login is
        // stored.
        awaitToast("登录失败: 用户名或密码错误")
        assertFalse(prefs.isLoggedIn())

        // The started intent carries the whole server user (id, name, nickname, phone, VIP flag
        // with an empty VIP time, coins and tickets) plus the token also saved in prefs. The login
        // screen then finishes.
        val next = logIn(my, "reader", "reader123")
        assertEquals(UserProfileActivity::class.java.name, next.component?.className)
        assertEquals("1", next.getStringExtra("user_id"))
        assertEquals("reader", next.getStringExtra("username"))
        assertEquals("漫友小鱼", next.getStringExtra("nichen"))
        assertEquals("13800000001", next.getStringExtra("tel"))
        assertEquals("0", next.getStringExtra("vip"))
        assertEquals("", next.getStringExtra("viptime"))
        assertEquals(100, next.getIntExtra("coin", -1))
        assertEquals(3, next.getIntExtra("ticket", -1))
        assertEquals(next.getStringExtra("token"), prefs.getToken())
        assertTrue(prefs.isLoggedIn() && my.isFinishing)

        val profile = profile(next)
        // The title appears only after an asynchronous answer, so it is polled; the other fields
        // are read once it shows.
        assertTrue(TestSupport.waitUntil { profile.text(R.id.tv_user_title) == "资深读者" })
        assertEquals("漫友小鱼", profile.text(R.id.tv_username))
        assertEquals("ID: 1", profile.text(R.id.tv_user_id))
        assertEquals("100", profile.text(R.id.tv_coin_value))
        assertEquals("3", profile.text(R.id.tv_ticket_value))
        // vip "0" hides the VIP tag.
        assertEquals(View.GONE, profile.findViewById<View>(R.id.tv_vip_tag).visibility)
    }

    @Test
    fun registeringCreatesAUserWhoCanLogInAndEmptyOrTakenNamesAreRefused() {
        // A random eight-character suffix keeps the name unique across runs, since the server
        // refuses taken names.
        val name = "r7_" + UUID.randomUUID().toString().take(8)
        val my = Robolectric.buildActivity(MyActivity::class.java).setup().get()
        my.findViewById<View>(R.id.tv_go_register).performClick()
        assertEquals(View.VISIBLE, my.findViewById<View>(R.id.ll_register_form).visibility)
        my.type(R.id.et_reg_username, name)
        my.type(R.id.et_reg_password, "pw7")
        my.type(R.id.et_reg_tel, "13900000007")
        my.type(R.id.et_reg_email, "$name@example.com")
        my.findViewById<View>(R.id.btn_register).performClick()
        // The nickname is still empty, so registration is refused before anything is sent.
        awaitToast("请填写完整的注册信息")

        my.type(R.id.et_reg_nichen, "新人七")
        my.findViewById<View>(R.id.btn_register).performClick()
        // On success the screen switches back to the login form with the new name already filled
        // in.
        awaitToast("注册成功，请登录")
        assertEquals(View.VISIBLE, my.findViewById<View>(R.id.ll_login_form).visibility)
        assertEquals(name, my.findViewById<EditText>(R.id.et_username).text.toString())

        // the same name again is refused with the server's reason
        my.findViewById<View>(R.id.btn_register).performClick()
        // Clicking again with the same fields runs into the server's taken-name check.
        awaitToast("注册失败: 用户名已存在")

        // The new user logs in with the password just set, and the nickname given at registration
        // comes back.
        val next = logIn(my, name, "pw7")
        assertEquals(name, next.getStringExtra("username"))
        assertEquals("新人七", next.getStringExtra("nichen"))
        assertEquals(name, prefs.getUsername())
    }

    @Test
    fun logoutFromTheProfileClearsTheLoginAndReturnsToTheLoginScreen() {
        // login() registers and stores a fresh user, which the profile built from a null intent
        // then reads.
        ComicScreens.login()
        val profile = profile(null)
        // the profile's own refresh saves the login again: let it land first
        assertTrue(TestSupport.waitUntil { profile.text(R.id.tv_user_title) == "新手读者" })
        // A condition that never holds turns waitUntil into a one-second pump of the main looper.
        TestSupport.waitUntil(1000) { false }
        profile.findViewById<View>(R.id.btn_logout).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        // The negative button cancels, so the login stays and the screen stays open.
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(prefs.isLoggedIn() && !profile.isFinishing)

        profile.findViewById<View>(R.id.btn_logout).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // The positive button confirms. The logout clears the login, starts MyActivity with
        // CLEAR_TASK and NEW_TASK so the old task is dropped, and finishes the profile.
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(prefs.isLoggedIn())
        val next = shadowOf(profile).nextStartedActivity
        assertEquals(MyActivity::class.java.name, next.component?.className)
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK, next.flags)
        assertTrue(profile.isFinishing)
        awaitToast("已退出登录")
    }

    @Test
    fun profileWithoutExtrasUsesTheStoredLoginRefreshesCoinsAndOpensItsEntries() {
        // A real login for painter supplies a valid token. The stored 55 coins and 9 tickets
        // differ from the server's values, so the refresh is visible.
        val user = JSONObject(ComicScreens.await<String> { ok, fail -> ComicScreens.api.userLogin("painter", "painter123", ok, fail) })
            .getJSONObject("data")
        prefs.saveLoginStatus(true, userId = "2", username = "painter", nichen = "画画的阿木",
            token = user.getString("token"), vip = "0", coin = 55, ticket = 9)
        val profile = profile(null)
        // The nickname is shown from the store at once, before any answer arrives.
        assertEquals("画画的阿木", profile.text(R.id.tv_username))
        // the server's coins and tickets replace the stored ones, on screen and in the store
        assertTrue(TestSupport.waitUntil { profile.text(R.id.tv_coin_value) == "0" && profile.text(R.id.tv_ticket_value) == "0" })
        assertEquals(0, prefs.getCoin())
        assertTrue(TestSupport.waitUntil { profile.text(R.id.tv_user_title) == "见习读者" })

        // Each entry is checked right after its click, because nextStartedActivity consumes the
        // intent. The certified-author entry starts nothing, so the last pop gives null.
        profile.findViewById<View>(R.id.ll_option_item_1).performClick()
        assertEquals(ReadingHistoryActivity::class.java.name, shadowOf(profile).nextStartedActivity.component?.className)
        profile.findViewById<View>(R.id.iv_more_permissions).performClick()
        assertEquals(MembershipServiceActivity::class.java.name, shadowOf(profile).nextStartedActivity.component?.className)
        profile.findViewById<View>(R.id.ll_certified_author).performClick()
        assertEquals("认证作者功能开发中", ShadowToast.getTextOfLatestToast())
        assertEquals(null, shadowOf(profile).nextStartedActivity)
    }

    @Test
    fun loggedOutProfileInvitesLoginAndABadTokenKeepsTheShownCoins() {
        // With nothing stored, the profile invites login and shows zero coins. A signature click
        // is refused with a toast, and an avatar click opens MyActivity.
        val out = profile(null)
        assertEquals("立即登录", out.text(R.id.tv_username))
        assertEquals("0", out.text(R.id.tv_coin_value))
        out.findViewById<View>(R.id.tv_signature).performClick()
        assertEquals("请先登录", ShadowToast.getTextOfLatestToast())
        out.findViewById<View>(R.id.iv_avatar).performClick()
        assertEquals(MyActivity::class.java.name, shadowOf(out).nextStartedActivity.component?.className)

        // The token "expired" is expected to be refused. The title still loads, but the coin
        // refresh must leave the intent's 42 on screen.
        val stale = Intent(RuntimeEnvironment.getApplication(), UserProfileActivity::class.java)
            .putExtra("user_id", "1").putExtra("nichen", "漫友小鱼").putExtra("token", "expired").putExtra("coin", 42)
        val profile = profile(stale)
        assertTrue(TestSupport.waitUntil { profile.text(R.id.tv_user_title) == "资深读者" })
        // One second of pumping gives the failed refresh time to return before the coin text is
        // checked.
        TestSupport.waitUntil(1000) { false }
        assertEquals("42", profile.text(R.id.tv_coin_value))
    }
}
