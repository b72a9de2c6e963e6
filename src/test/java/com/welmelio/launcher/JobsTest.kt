/*
 * Runs LauncherBridge through a Robolectric-built MainActivity, taking the bridge from the shadow
 * WebView by the Hearth name and checking what each call leaves behind: the next started intent,
 * the latest toast, the script evaluated on the WebView, or the returned JSON or base64 image.
 * Each test fills the shadow package manager through install and resolvable. Notification access
 * is faked by writing the enabled_notification_listeners secure setting. Media tests register
 * shadow MediaControllers with the MediaSessionManager. JUnit builds a new instance for each test
 * method, so every test starts with a fresh activity and package state.
 */
package com.welmelio.launcher

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.ResolveInfo
import android.graphics.Bitmap
import android.media.MediaMetadata
import android.media.MediaMetadata.METADATA_KEY_TITLE as TITLE
import android.media.session.MediaController
import android.media.session.MediaSession
import android.media.session.MediaSessionManager
import android.media.session.PlaybackState
import android.os.Looper
import android.provider.Settings
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.Toast
import java.io.ByteArrayInputStream
import java.util.Base64
import javax.imageio.ImageIO
import org.json.JSONArray
import org.json.JSONTokener
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** Each job goes through the bridge that MainActivity hands its WebView. */
@RunWith(RobolectricTestRunner::class)
class JobsTest {
    /**
     * setup() drives the activity through create, start and resume, so onCreate has already built
     * the WebView and loaded the page.
     */
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    /**
     * onCreate passes the WebView straight to setContentView, so it is the content view's first
     * child.
     */
    private val web = activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as WebView
    /**
     * This is the same object the page sees. The cast fails if anything other than a
     * LauncherBridge is registered under Hearth.
     */
    private val bridge = shadowOf(web).getJavascriptInterface("Hearth") as LauncherBridge
    private val pm = shadowOf(activity.packageManager)

    /** Installs pkg with one activity per category, labelled by its category. */
    private fun install(pkg: String, vararg categories: String, system: Boolean = false) {
        // When system is true, FLAG_SYSTEM is the only flag set; otherwise the flags are zero.
        val app = ApplicationInfo().apply { packageName = pkg; flags = if (system) ApplicationInfo.FLAG_SYSTEM else 0 }
        pm.installPackage(PackageInfo().apply { packageName = pkg; applicationInfo = app })
        for (c in categories) {
            // The activity's class name and label are both the category string, so a started
            // component's className shows which category's entry was picked.
            pm.addOrUpdateActivity(ActivityInfo().apply { packageName = pkg; name = c; nonLocalizedLabel = c; applicationInfo = app })
            pm.addIntentFilterForActivity(ComponentName(pkg, c), IntentFilter(Intent.ACTION_MAIN).apply { addCategory(c) })
        }
    }

    /** From here on only these intents resolve; starting any other throws ActivityNotFoundException. */
    private fun resolvable(vararg intents: Intent) {
        // After this call, starting an intent that doesn't resolve throws. Before it, every start
        // is recorded as successful.
        shadowOf(activity.application).checkActivities(true)
        // Every listed intent resolves to the same placeholder activity in package x, which
        // removeResolveInfosForIntent(..., "x") can take away again.
        for (i in intents) pm.addResolveInfoForIntent(i, ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "x"; name = "x.X" } })
    }

    /**
     * nextStartedActivity pops one entry from a queue, so each call consumes one start.
     */
    private fun started() = shadowOf(activity).nextStartedActivity
    private fun startedFor() = started().let { listOf(it.action, it.dataString) }
    private fun toast() = ShadowToast.getTextOfLatestToast()
    /**
     * Writing a flattened component name grants that listener access; null clears the setting.
     */
    private fun access(listeners: String?) = Settings.Secure.putString(activity.contentResolver, "enabled_notification_listeners", listeners)

    /** The start of a base64 image (which tells PNG from JPEG), then its width and height. */
    private fun image(base64: String) =
        ImageIO.read(ByteArrayInputStream(Base64.getDecoder().decode(base64))).let { listOf(base64.take(4), it.width, it.height) }

    /**
     * Checks the manifest as well as onCreate: MainActivity must resolve for both HOME and
     * LEANBACK_LAUNCHER, and the app's label, icon, banner and theme must match.
     */
    @Test
    fun start() {
        println("MainActivity started: " + shadowOf(web).lastLoadedUrl)
        assertEquals("file:///android_asset/index.html", shadowOf(web).lastLoadedUrl)
        assertTrue(web.settings.javaScriptEnabled)
        assertEquals(activity.getColor(R.color.bg), shadowOf(web).backgroundColor)
        for (c in listOf(Intent.CATEGORY_HOME, Intent.CATEGORY_LEANBACK_LAUNCHER)) {
            val ri = activity.packageManager.resolveActivity(Intent(Intent.ACTION_MAIN).addCategory(c), 0)!!
            assertEquals(MainActivity::class.java.name, ri.activityInfo.name)
        }
        val app = activity.applicationInfo
        assertEquals("Hearth", app.loadLabel(activity.packageManager))
        assertEquals(listOf(R.drawable.ic_launcher, R.drawable.banner, R.style.Theme_WelmeLio), listOf(app.icon, app.banner, app.theme))
    }

    @Test
    fun appListKeepsLeanbackEntryAndLeavesHearthOut() {
        install("tv.app", Intent.CATEGORY_LAUNCHER, Intent.CATEGORY_LEANBACK_LAUNCHER)
        install("phone.app", Intent.CATEGORY_LAUNCHER, system = true)
        // requestApps answers later, by evaluating window.onApps on the WebView, so the test has
        // to wait for it.
        bridge.requestApps()
        // Polls for up to 10 s, sleeping 20 ms and idling the main looper on each round so that
        // the block runJs posts with runOnUiThread actually runs.
        val deadline = System.currentTimeMillis() + 10_000
        while (shadowOf(web).lastEvaluatedJavascript == null && System.currentTimeMillis() < deadline) {
            Thread.sleep(20); shadowOf(Looper.getMainLooper()).idle()
        }
        val js = shadowOf(web).lastEvaluatedJavascript
        assertTrue(js, js.startsWith("window.onApps(\"") && js.endsWith(")"))
        // The argument is a JSON string literal that holds the array's text. It is tokenized once
        // to unquote it, then parsed as an array.
        val apps = JSONArray(JSONTokener(js.removePrefix("window.onApps(").removeSuffix(")")).nextValue() as String)
        val rows = (0 until apps.length()).map { apps.getJSONObject(it) }
        // tv.app's label is its leanback activity, so that entry beats the launcher one. Only the
        // two installed packages appear, although MainActivity also answers LEANBACK_LAUNCHER.
        assertEquals(
            listOf(listOf("tv.app", Intent.CATEGORY_LEANBACK_LAUNCHER, false), listOf("phone.app", Intent.CATEGORY_LAUNCHER, true)),
            rows.map { listOf(it["pkg"], it["label"], it["system"]) })
        // The first row's icon must be a 128 by 128 PNG.
        assertEquals(listOf("iVBO", 128, 128), image(rows[0].getString("icon")))
    }

    @Test
    fun launchPrefersLeanbackThenLauncherElseToasts() {
        install("tv.app", Intent.CATEGORY_LAUNCHER, Intent.CATEGORY_LEANBACK_LAUNCHER)
        install("phone.app", Intent.CATEGORY_LAUNCHER)
        bridge.launch("tv.app")
        val i = started()
        // The class name equals the chosen category (see install), so this proves the leanback
        // activity was picked over the launcher one.
        assertEquals(Intent.CATEGORY_LEANBACK_LAUNCHER, i.component!!.className)
        assertTrue(i.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)
        bridge.launch("phone.app")
        assertEquals(Intent.CATEGORY_LAUNCHER, started().component!!.className)
        // A package that isn't installed gives a toast instead of a start.
        bridge.launch("gone.app")
        assertEquals("That app isn't installed", toast())
    }

    @Test
    fun uninstallBranches() {
        install("user.app")
        install("sys.app", system = true)
        bridge.uninstall("user.app")
        assertEquals(listOf(Intent.ACTION_DELETE, "package:user.app"), startedFor())
        // Asking to remove the launcher's own package gives a toast pointing to Settings.
        bridge.uninstall(activity.packageName)
        assertEquals("Remove Hearth from Settings > Apps", toast())
        bridge.uninstall("gone.app")
        assertEquals("That app isn't installed", toast())
        // A system app gets a long toast, and App info opens instead of the delete screen.
        bridge.uninstall("sys.app")
        assertEquals(Toast.LENGTH_LONG, ShadowToast.getLatestToast().duration)
        assertEquals(listOf(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, "package:sys.app"), startedFor())
        // Nothing handles ACTION_DELETE: App info instead.
        resolvable(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).setData(android.net.Uri.parse("package:user.app")))
        bridge.uninstall("user.app")
        assertEquals(listOf(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, "package:user.app"), startedFor())
    }

    @Test
    fun appInfoOpensDetailsElseToasts() {
        bridge.appInfo("some.app")
        assertEquals(listOf(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, "package:some.app"), startedFor())
        // With nothing resolvable, the details screen can't start, so the fallback toast appears.
        resolvable()
        bridge.appInfo("some.app")
        assertEquals("Couldn't open App info. Use Settings > Apps", toast())
    }

    @Test
    fun voiceSearchTriesEachIntentInOrder() {
        // While checking is off, the first intent tried, WEB_SEARCH, counts as started.
        bridge.openVoiceSearch()
        assertEquals("android.speech.action.WEB_SEARCH", started().action)
        val speech = Intent("android.speech.action.RECOGNIZE_SPEECH")
        // Only RECOGNIZE_SPEECH resolves now, so the attempt that succeeds carries the free_form
        // language model.
        resolvable(speech)
        bridge.openVoiceSearch()
        assertEquals("free_form", started().getStringExtra("android.speech.extra.LANGUAGE_MODEL"))
        // Removing that intent leaves nothing resolvable, so every attempt fails and the toast
        // shows.
        pm.removeResolveInfosForIntent(speech, "x")
        bridge.openVoiceSearch()
        assertEquals("Voice search is not available on this device", toast())
    }

    @Test
    fun settingsOpensKindElseMainSettings() {
        // network maps to Wi-Fi settings, and an unknown kind falls back to main settings.
        for ((kind, action) in mapOf("network" to Settings.ACTION_WIFI_SETTINGS, "other" to Settings.ACTION_SETTINGS)) {
            bridge.openSystem(kind)
            assertEquals(action, started().action)
        }
        val settings = Intent(Settings.ACTION_SETTINGS)
        // With only ACTION_SETTINGS resolvable, display still ends on the main Settings screen.
        resolvable(settings)
        bridge.openSystem("display")
        assertEquals(Settings.ACTION_SETTINGS, started().action)
        pm.removeResolveInfosForIntent(settings, "x")
        bridge.openSystem("display")
        assertEquals("Settings isn't available on this device", toast())
    }

    @Test
    fun notificationAccess() {
        val listener = ComponentName(activity, MediaListener::class.java)
        // The listener service must be guarded by the bind permission in the manifest.
        assertEquals("android.permission.BIND_NOTIFICATION_LISTENER_SERVICE", activity.packageManager.getServiceInfo(listener, 0).permission)
        assertEquals(false, bridge.hasNotificationAccess())
        access(listener.flattenToString())
        assertEquals(true, bridge.hasNotificationAccess())
        bridge.openNotificationAccess()
        assertEquals(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS, started().action)
        resolvable()
        // When the settings screen can't start, the toast gives an adb command that names the full
        // listener component.
        bridge.openNotificationAccess()
        assertTrue(toast().contains("adb shell cmd notification allow_listener " + listener.flattenToString()))
    }

    /** Adds an active session of pkg and grants access. */
    private fun session(pkg: String, md: MediaMetadata?, state: Int?) {
        // Grants access with the short form package/.MediaListener, unlike the full flattened name
        // used in notificationAccess.
        access(activity.packageName + "/.MediaListener")
        // A new MediaSession only supplies a token; the shadow then overrides the package,
        // metadata and state.
        val mc = MediaController(activity, MediaSession(activity, pkg).sessionToken)
        shadowOf(mc).setPackageName(pkg)
        shadowOf(mc).setMetadata(md)
        // A null state leaves the controller with no playback state at all.
        if (state != null) shadowOf(mc).setPlaybackState(PlaybackState.Builder().setState(state, 0, 1f).build())
        shadowOf(activity.getSystemService(MediaSessionManager::class.java)).addController(mc)
    }

    private fun meta(vararg pairs: Pair<String, String>) = MediaMetadata.Builder().apply { for ((k, v) in pairs) putString(k, v) }.build()

    @Test
    fun nowPlayingListsSessions() {
        session("a.player", meta(TITLE to "Song", MediaMetadata.METADATA_KEY_ARTIST to "Band"), PlaybackState.STATE_PLAYING)
        // artKey joins the package and the title with a pipe.
        assertEquals("""[{"pkg":"a.player","title":"Song","subtitle":"Band","state":"playing","artKey":"a.player|Song"}]""", bridge.nowPlayingAll())
    }

    @Test
    fun nowPlayingFallbacksBufferingAndSkips() {
        // Display title and subtitle win over the plain keys, and buffering is reported as
        // playing.
        session("buffering", meta(MediaMetadata.METADATA_KEY_DISPLAY_TITLE to "Shown", MediaMetadata.METADATA_KEY_DISPLAY_SUBTITLE to "Sub"), PlaybackState.STATE_BUFFERING)
        // With no artist, the album serves as subtitle, and a missing playback state reads as
        // paused.
        session("album", meta(TITLE to "T", MediaMetadata.METADATA_KEY_ALBUM to "Al"), null)
        // A session with no metadata is left out of the list.
        session("empty", null, null)
        val got = JSONArray(bridge.nowPlayingAll())
        assertEquals(
            listOf(listOf("buffering", "Shown", "Sub", "playing", "buffering|Shown"), listOf("album", "T", "Al", "paused", "album|T")),
            (0 until got.length()).map { got.getJSONObject(it) }.map { listOf(it["pkg"], it["title"], it["subtitle"], it["state"], it["artKey"]) })
        // Once access is cleared, the result is an empty array even though the sessions are still
        // registered.
        access(null)
        assertEquals("[]", bridge.nowPlayingAll())
    }

    /**
     * The session's metadata holds only a blank bitmap under the given key, with no playback
     * state.
     */
    private fun art(pkg: String, key: String, w: Int, h: Int) =
        session(pkg, MediaMetadata.Builder().putBitmap(key, Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)).build(), null)

    @Test
    fun albumArtScaledToAtMost360Wide() {
        // 1000 by 500 scales to 360 by 180, keeping the 2:1 ratio, and comes back as JPEG.
        art("wide", MediaMetadata.METADATA_KEY_ART, 1000, 500)
        assertEquals(listOf("/9j/", 360, 180), image(bridge.artFor("wide")))
    }

    @Test
    fun albumArtFallbacksAndMinimumHeight() {
        // ALBUM_ART is used when ART is absent. 1000 by 1 would scale to 0.36 px high, and the
        // height is held at 1.
        art("thin", MediaMetadata.METADATA_KEY_ALBUM_ART, 1000, 1)
        assertEquals(listOf("/9j/", 360, 1), image(bridge.artFor("thin")))
        // Metadata without any bitmap gives an empty string.
        session("bare", meta(TITLE to "No art"), null)
        assertEquals("", bridge.artFor("bare"))
    }

    @Test
    fun versionFromManifest() {
        // Expects the versionName from the manifest.
        assertEquals("1.0", bridge.version())
    }
}
