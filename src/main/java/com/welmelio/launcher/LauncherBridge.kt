/*
 * Lets JavaScript in MainActivity's WebView act as a launcher. It lists launchable apps with
 * icons, launches and uninstalls them, opens settings and voice search screens, and reads active
 * media sessions. Interface methods are called off the UI thread, so any method that starts an
 * activity from MainActivity wraps that work in runOnUiThread. requestApps does not return its
 * list; it builds it on its own thread and hands it back by calling window.onApps through
 * activity.runJs. Media reads need notification listener access for MediaListener and return empty
 * results without it.
 */
package com.welmelio.launcher

import android.content.ActivityNotFoundException
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.drawable.Drawable
import android.media.MediaMetadata
import android.media.session.MediaController
import android.media.session.MediaSessionManager
import android.media.session.PlaybackState
import android.net.Uri
import android.provider.Settings
import android.util.Base64
import android.webkit.JavascriptInterface
import android.widget.Toast

import java.io.ByteArrayOutputStream

import org.json.JSONArray
import org.json.JSONObject

class LauncherBridge(private val activity: MainActivity) {

    /**
     * A getter, so packageManager is read from the activity on every access.
     */
    private val pm get() = activity.packageManager

    @JavascriptInterface
    fun requestApps() {
        // Loading labels and drawing an icon for every app can be slow, so this runs on a new
        // thread and replies through a JS callback.
        Thread {
            // The leanback query runs first, so an app matching both queries is listed once, in
            // its leanback position.
            val seen = HashSet<String>()
            val arr = JSONArray()
            val q = listOf(
                Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LEANBACK_LAUNCHER),
                Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
            )
            for (intent in q) {
                for (ri in pm.queryIntentActivities(intent, 0)) {
                    val pkg = ri.activityInfo.packageName
                    // Skips the launcher's own package, and any package already seen, since
                    // seen.add returns false for a repeat.
                    if (pkg == activity.packageName || !seen.add(pkg)) continue
                    val o = JSONObject()
                    o.put("pkg", pkg)
                    o.put("label", ri.loadLabel(pm).toString())
                    o.put("system", (ri.activityInfo.applicationInfo.flags and ApplicationInfo.FLAG_SYSTEM) != 0)
                    try {
                        // A failed icon still lists the app, with an empty icon string.
                        o.put("icon", encodePng(ri.loadIcon(pm), 128))
                    } catch (_: Exception) {
                        o.put("icon", "")
                    }
                    arr.put(o)
                }
            }
            // The array is quoted as a JS string literal, so onApps receives JSON text to parse
            // rather than an object.
            activity.runJs("window.onApps(" + JSONObject.quote(arr.toString()) + ")")
        }.start()
    }

    @JavascriptInterface
    fun launch(pkg: String) {
        activity.runOnUiThread {
            // Prefers the TV launch intent and falls back to the regular one.
            val intent = pm.getLeanbackLaunchIntentForPackage(pkg)
                ?: pm.getLaunchIntentForPackage(pkg)
            if (intent == null) {
                toast("That app isn't installed")
            } else {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                activity.startActivity(intent)
            }
        }
    }

    @JavascriptInterface
    fun version(): String = try {
        pm.getPackageInfo(activity.packageName, 0).versionName ?: ""
    } catch (_: Exception) { "" }

    @JavascriptInterface
    fun uninstall(pkg: String) {
        activity.runOnUiThread {
            if (pkg == activity.packageName) {
                toast("Remove Hearth from Settings > Apps"); return@runOnUiThread
            }
            // getApplicationInfo throws for a missing package, which ends the lambda early.
            val ai = try { pm.getApplicationInfo(pkg, 0) } catch (_: Exception) {
                toast("That app isn't installed"); return@runOnUiThread
            }
            // ACTION_DELETE cannot remove system apps, so these go to App info with a long toast
            // instead.
            if ((ai.flags and ApplicationInfo.FLAG_SYSTEM) != 0) {
                toast("Pre-installed app: choose Disable on the next screen", true)
                openAppInfo(pkg)
                return@runOnUiThread
            }
            try {
                activity.startActivity(
                    Intent(Intent.ACTION_DELETE, Uri.parse("package:$pkg"))
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                )
            } catch (_: Exception) {
                // If nothing handles the delete intent, App info is opened instead.
                openAppInfo(pkg)
            }
        }
    }

    @JavascriptInterface
    fun appInfo(pkg: String) {
        activity.runOnUiThread { openAppInfo(pkg) }
    }

    /**
     * Both callers run this inside runOnUiThread.
     */
    private fun openAppInfo(pkg: String) {
        try {
            activity.startActivity(
                Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:$pkg"))
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            )
        } catch (_: Exception) {
            toast("Couldn't open App info. Use Settings > Apps")
        }
    }

    @JavascriptInterface
    fun openVoiceSearch() {
        activity.runOnUiThread {
            // Tried in order; the first that starts wins. If WEB_SEARCH has no handler, its
            // exception is swallowed and RECOGNIZE_SPEECH is tried next.
            val candidates = listOf(
                Intent("android.speech.action.WEB_SEARCH"),
                Intent("android.speech.action.RECOGNIZE_SPEECH")
                    .putExtra("android.speech.extra.LANGUAGE_MODEL", "free_form"),
                Intent("android.intent.action.VOICE_COMMAND"),
                Intent("android.intent.action.GLOBAL_SEARCH")
            )
            var launched = false
            for (c in candidates) {
                try {
                    activity.startActivity(c.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                    launched = true
                    break
                } catch (_: Exception) {
                }
            }
            if (!launched) toast("Voice search is not available on this device")
        }
    }

    @JavascriptInterface
    fun openSystem(kind: String) {
        // Unknown kinds open the main settings screen; "network" maps to Wi-Fi settings.
        val action = when (kind) {
            "display" -> Settings.ACTION_DISPLAY_SETTINGS
            "sound" -> Settings.ACTION_SOUND_SETTINGS
            "apps" -> Settings.ACTION_APPLICATION_SETTINGS
            "home" -> Settings.ACTION_HOME_SETTINGS
            "accessibility" -> Settings.ACTION_ACCESSIBILITY_SETTINGS
            "privacy" -> Settings.ACTION_PRIVACY_SETTINGS
            "network" -> Settings.ACTION_WIFI_SETTINGS
            else -> Settings.ACTION_SETTINGS
        }
        startSettings(action, fallback = true)
    }

    @JavascriptInterface
    fun openNotificationAccess() {
        // No fallback here, so a failure can be detected and the ADB hint shown instead of plain
        // settings.
        val ok = startSettings(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS, fallback = false)
        if (!ok) toast(
            "Couldn't open that screen. Grant access over ADB: " +
            "adb shell cmd notification allow_listener com.welmelio.launcher/com.welmelio.launcher.MediaListener",
            true
        )
    }

    /**
     * Returns true when a screen opened. On the first attempt only ActivityNotFoundException is
     * caught; with fallback set, the main settings screen is tried next.
     */
    private fun startSettings(action: String, fallback: Boolean): Boolean {
        return try {
            activity.startActivity(Intent(action).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)); true
        } catch (_: ActivityNotFoundException) {
            if (!fallback) false else {
                try {
                    activity.startActivity(Intent(Settings.ACTION_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                    true
                } catch (_: Exception) { toast("Settings isn't available on this device"); false }
            }
        }
    }

    @JavascriptInterface
    fun hasNotificationAccess(): Boolean = hasAccess()

    @JavascriptInterface
    fun nowPlayingAll(): String {
        val arr = JSONArray()
        for (mc in sessions()) {
            val md = mc.metadata
            val ps = mc.playbackState
            var title = md?.getString(MediaMetadata.METADATA_KEY_TITLE)
            // Falls back to the display title, then to an empty string.
            if (title == null) title = md?.getString(MediaMetadata.METADATA_KEY_DISPLAY_TITLE).orEmpty()
            // A session is skipped only when it has neither a title nor a playback state.
            if (title.isNullOrEmpty() && ps == null) continue
            // Subtitle falls back from artist to display subtitle to album to empty.
            val artist = md?.getString(MediaMetadata.METADATA_KEY_ARTIST)
                ?: md?.getString(MediaMetadata.METADATA_KEY_DISPLAY_SUBTITLE)
                ?: md?.getString(MediaMetadata.METADATA_KEY_ALBUM) ?: ""
            val o = JSONObject()
            o.put("pkg", mc.packageName)
            o.put("title", title.orEmpty())
            o.put("subtitle", artist)
            // Buffering counts as playing; every other state, including a missing one, is reported
            // as paused.
            o.put(
                "state",
                if (ps?.state == PlaybackState.STATE_PLAYING || ps?.state == PlaybackState.STATE_BUFFERING) "playing"
                else "paused"
            )
            // Changes whenever the package or the title changes.
            o.put("artKey", mc.packageName + "|" + title.orEmpty())
            arr.put(o)
        }
        return arr.toString()
    }

    @JavascriptInterface
    fun artFor(pkg: String): String {
        // Returns an empty string when access is missing or there is no session, metadata or
        // bitmap; only the package's first session is used.
        val mc = sessions().firstOrNull { it.packageName == pkg } ?: return ""
        val md = mc.metadata ?: return ""
        var bmp: Bitmap = md.getBitmap(MediaMetadata.METADATA_KEY_ART)
            ?: md.getBitmap(MediaMetadata.METADATA_KEY_ALBUM_ART)
            ?: md.getBitmap(MediaMetadata.METADATA_KEY_DISPLAY_ICON) ?: return ""
        val target = 360
        // Only wider images shrink, keeping the aspect ratio: 1000x500 becomes 360x180. A 300x900
        // image is left as is.
        if (bmp.width > target) {
            val h = (bmp.height.toFloat() * target / bmp.width).toInt().coerceAtLeast(1)
            bmp = Bitmap.createScaledBitmap(bmp, target, h, true)
        }
        val bos = ByteArrayOutputStream()
        bmp.compress(Bitmap.CompressFormat.JPEG, 80, bos)
        // NO_WRAP keeps the encoding on one line with no newlines.
        return Base64.encodeToString(bos.toByteArray(), Base64.NO_WRAP)
    }

    private fun hasAccess(): Boolean {
        val enabled = Settings.Secure.getString(
            activity.contentResolver, "enabled_notification_listeners"
        ) ?: return false
        // A substring test on the setting, which lists the enabled listener components.
        return enabled.contains(activity.packageName)
    }

    private fun sessions(): List<MediaController> {
        if (!hasAccess()) return emptyList()
        val msm = activity.getSystemService(Context.MEDIA_SESSION_SERVICE) as MediaSessionManager
        return try {
            // Access can be revoked between the check and this call, so a SecurityException yields
            // an empty list.
            msm.getActiveSessions(ComponentName(activity, MediaListener::class.java))
        } catch (_: SecurityException) {
            emptyList()
        }
    }

    private fun encodePng(d: Drawable, size: Int): String {
        // The drawable is stretched to fill the square. The bitmap is recycled after compressing
        // to free its pixels.
        val bmp = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
        d.setBounds(0, 0, size, size)
        d.draw(Canvas(bmp))
        val bos = ByteArrayOutputStream()
        bmp.compress(Bitmap.CompressFormat.PNG, 100, bos)
        bmp.recycle()
        return Base64.encodeToString(bos.toByteArray(), Base64.NO_WRAP)
    }

    private fun toast(msg: String, long: Boolean = false) {
        // Posted to the UI thread so it can be called from any thread.
        activity.runOnUiThread {
            Toast.makeText(
                activity, msg, if (long) Toast.LENGTH_LONG else Toast.LENGTH_SHORT
            ).show()
        }
    }
}
