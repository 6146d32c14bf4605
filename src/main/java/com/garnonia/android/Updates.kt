package com.garnonia.android

import android.app.PendingIntent
import android.content.Intent
import android.content.pm.PackageInstaller
import android.net.Uri
import android.os.Build
import android.provider.Settings
import java.io.File
import java.io.IOException
import java.security.MessageDigest
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject

/**
 * App updates from the GitHub release page: checks the latest release and says
 * when there's something newer. It can also download the release's APK,
 * verify it, and hand it to [PackageInstaller] to update this app in place.
 */
class Updates(private val core: Core) {

    /** A release's APK asset. */
    data class Apk(val name: String, val url: String, val size: Long = 0, val digest: String = "")

    /** The version this build reports about itself — the yardstick. */
    val current get() = "3.2.1"

    private val http by lazy { OkHttpClient.Builder().callTimeout(20, TimeUnit.SECONDS).build() }
    @Volatile var checking = false; private set
    @Volatile var latest = ""; private set          // newest release tag, if known
    @Volatile var available = false; private set    // latest is after current
    @Volatile var download: Apk? = null; private set  // the full APK of the latest release
    @Volatile var releaseUrl = RELEASES; private set  // the release page, fallback link
    @Volatile var checkedAt = 0L; private set       // system-clock ms of the last answered check
    @Volatile var error = ""; private set           // why the last manual check failed
    @Volatile var noReleases = false; private set   // the repo answered: nothing shipped yet

    /** Install progress, for the control's button. "" idle · downloading · installing · ready. */
    @Volatile var stage = ""; private set
    @Volatile var progress = 0f; private set        // 0..1 while downloading
    @Volatile var installError = ""; private set    // why the last install didn't take

    private var timer: ScheduledFuture<*>? = null
    private var fileFor = ""                        // the download URL the staged file is for

    /** Check every six hours, the first time shortly after starting; re-plan when toggled. */
    fun start() {
        timer?.cancel(false)
        timer = if (auto) core.bg.scheduleWithFixedDelay({ check(manual = false) }, FIRST_DELAY, EVERY, TimeUnit.MILLISECONDS) else null
    }

    /** Check now on request; a failure is reported in [error]. */
    fun checkNow() = core.bg.execute { check(manual = true) }

    private fun check(manual: Boolean) {
        // A second check while one is running returns at once rather than queueing.
        if (checking) return
        checking = true; error = ""; core.changed()
        try {
            val req = Request.Builder().url(API)
                .header("Accept", "application/vnd.github+json")
                .header("User-Agent", "GarnoNia/$current").build()
            http.newCall(req).execute().use { resp ->
                when {
                    // A 404 from releases/latest is recorded as "nothing shipped yet" and returns
                    // early, so it never sets error and skips the staging and notification steps
                    // below.
                    resp.code == 404 -> {
                        // The repo answers but has published no release yet — a state, not an error.
                        latest = ""; available = false; download = null; releaseUrl = RELEASES
                        noReleases = true; checkedAt = System.currentTimeMillis()
                        return
                    }
                    !resp.isSuccessful -> throw Exception(
                        if (resp.code == 403) tr("GitHub is busy, try again later")
                        else tr("GitHub answered {code}", "code" to resp.code))
                }
                val body = JSONObject(resp.body.string())
                val tag = body.optString("tag_name").ifEmpty { body.optString("name") }
                    .removePrefix("v").removePrefix("V")
                // A tag without a leading version number fails the check, so latest and available
                // keep their previous values.
                parse(tag) ?: throw Exception(tr("The latest release has no version number"))
                latest = tag
                // available depends only on the numeric and pre-release comparison, not on whether
                // an APK asset was found.
                available = compare(tag, current) > 0
                // Only an asset whose name contains "full" is taken; with none, download is null
                // and url falls back to the release page.
                download = pickApk(body.optJSONArray("assets"), full = true)
                releaseUrl = body.optString("html_url").ifEmpty { RELEASES }
                noReleases = false; checkedAt = System.currentTimeMillis()
            }
            // A staged file for a different release is stale: drop it.
            if (stage == "ready" && download?.url != fileFor) { stage = ""; file = null }
            if (available && install) core.bg.execute { autoInstall() }
            // Notify once per newer release.
            if (available && core.store.prefsString("updates.notified", "") != latest) {
                core.store.setPrefsString("updates.notified", latest)
                Notify.update(core.ctx, latest, current)
            }
        } catch (e: Exception) {
            // Failures of automatic checks are dropped silently; only a manual check reports one,
            // a network failure in words.
            if (manual) error = if (e is IOException) tr("Couldn’t reach GitHub") else e.message ?: tr("Couldn’t reach GitHub")
        } finally {
            checking = false; core.changed()
        }
    }

    /** Where the update button goes: the APK when the check found a newer one
     *  for this device, otherwise the release page for a manual look. */
    val url: String get() = download?.takeIf { available }?.url ?: releaseUrl
    fun open() = core.ctx.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))

    // ---- Self-install --------------------------------------------------------------

    private var file: File? = null

    var auto: Boolean get() = core.store.flag("updates.auto", true) // default on
        set(v) { core.store.setFlag("updates.auto", v); start(); core.changed() }

    var install: Boolean get() = core.store.flag("updates.install", false)
        set(v) {
            core.store.setFlag("updates.install", v)
            if (v && available) core.bg.execute { autoInstall() }   // flipping it on acts at once, not at the next poll
            core.changed()
        }

    /** User tapped install: download (verified) and hand to the system installer. */
    fun installNow() = core.bg.execute { installInPlace(asked = true) }

    private fun allowed() = core.ctx.packageManager.canRequestPackageInstalls()

    /** Download the update if it isn't staged yet, then commit it. Without the
     *  install permission, records why and, when [asked], opens the system's
     *  setting for it. */
    @Synchronized private fun installInPlace(asked: Boolean) {
        val d = download?.takeIf { available } ?: return
        // installInPlace is synchronized, so this check and the later stage changes cannot
        // interleave between two callers.
        if (stage == "downloading" || stage == "installing") return  // already under way
        if (!allowed()) {
            installError = tr("Allow GarnoNia to install apps, then tap Install now again")
            core.changed()
            if (asked) runCatching {
                core.ctx.startActivity(Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                    Uri.parse("package:${core.ctx.packageName}")).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            }
            return
        }
        try {
            val f = fetch(d)
            stage = "installing"; installError = ""; core.changed()
            commit(f)   // returns at once; the result arrives via UpdateReceiver
        } catch (e: Exception) {
            // A failed install falls back to "ready" only while a staged file is known; a failed
            // download leaves the stage idle.
            stage = if (file != null) "ready" else ""
            installError = e.message ?: tr("The update didn’t install")
            core.changed()
        }
    }

    /** Download the APK for [d] to cache/updates/, verified by digest or size,
     *  and return it; a file already staged for the same URL is reused. */
    private fun fetch(d: Apk): File {
        // Reuse needs all three: stage still "ready", the same download URL, and the file still on
        // disk; otherwise the cache directory is emptied and the download starts over.
        file?.takeIf { stage == "ready" && fileFor == d.url && it.exists() }?.let { return it }
        // Clear out whatever was cached before.
        val dir = File(core.ctx.cacheDir, "updates").apply { mkdirs() }
        // Every file in the directory goes, including a stale .part from an interrupted download,
        // so only one APK is ever staged.
        dir.listFiles()?.forEach { it.delete() }
        file = null
        // Characters outside letters, digits, underscore and ".@+-" become "_", so a name like
        // "a/b c.apk" stays inside the directory as "a_b_c.apk".
        val out = File(dir, d.name.replace(Regex("[^\\w.@+-]"), "_"))
        val part = File(dir, "${out.name}.part")
        stage = "downloading"; progress = 0f; installError = ""; core.changed()
        val sha = MessageDigest.getInstance("SHA-256")
        var total = 0L
        http.newCall(Request.Builder().url(d.url)
            .header("User-Agent", "GarnoNia/$current").build()).execute().use { r ->
            if (!r.isSuccessful) throw Exception(tr("The download failed ({code})", "code" to r.code))
            // The server's Content-Length wins over the listed size for progress only; when both
            // are zero or unknown, progress stays at 0 until the end.
            val want = r.body.contentLength().takeIf { it > 0 } ?: d.size
            r.body.byteStream().use { input ->
                part.outputStream().use { output ->
                    val buf = ByteArray(64 * 1024); var n = 0L; var last = 0L
                    while (true) {
                        val read = input.read(buf); if (read < 0) break
                        output.write(buf, 0, read); sha.update(buf, 0, read)
                        total += read; n += read
                        // Progress is pushed at most about once per percent of the expected size,
                        // so a large APK does not flood core.changed() with a call per 64 KiB
                        // read.
                        if (want > 0 && n - last > want / 100) { progress = n.toFloat() / want; core.changed(); last = n }
                    }
                }
            }
            // Verify against the release's SHA-256 digest when it publishes one,
            // otherwise against its size when known.
            val got = sha.digest().joinToString("") { "%02x".format(it) }
            val expected = d.digest.removePrefix("sha256:").lowercase()
            val intact = when {
                // A published digest counts only when, after dropping "sha256:", it is exactly 64
                // characters; anything else falls back to the size check, and with neither the
                // file is accepted as is.
                expected.length == 64 -> got == expected
                d.size > 0 -> total == d.size
                else -> true
            }
            if (!intact) { part.delete(); throw Exception(tr("The download didn’t match the release’s file")) }
        }
        // The file is renamed from .part only after it passes the check, so a staged file under
        // its final name is always a verified one.
        part.renameTo(out); file = out; fileFor = d.url; stage = "ready"; progress = 1f; core.changed()
        return out
    }

    /** Hand [f] to the system installer; the result comes back to UpdateReceiver. */
    private fun commit(f: File) {
        val installer = core.ctx.packageManager.packageInstaller
        val params = PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL)
            .apply {
                // Binding the session to this package name makes the installer reject an APK for
                // any other app.
                setAppPackageName(core.ctx.packageName)   // an update of this app only
                setSize(f.length())
                // From API 31 the installer may update this app without a prompt; below that, or
                // when refused, the answer arrives as waiting on the user.
                if (Build.VERSION.SDK_INT >= 31) setRequireUserAction(PackageInstaller.SessionParams.USER_ACTION_NOT_REQUIRED)
            }
        val id = installer.createSession(params)
        installer.openSession(id).use { session ->
            session.openWrite("base.apk", 0, f.length()).use { out ->
                f.inputStream().use { it.copyTo(out) }
                session.fsync(out)
            }
            // Request code 51 with FLAG_UPDATE_CURRENT reuses one PendingIntent for every commit;
            // it must be mutable so the installer can add its status extras.
            val pi = PendingIntent.getBroadcast(core.ctx, 51,
                Intent(core.ctx, UpdateReceiver::class.java).setPackage(core.ctx.packageName),
                PendingIntent.FLAG_UPDATE_CURRENT or (if (Build.VERSION.SDK_INT >= 31) PendingIntent.FLAG_MUTABLE else 0))
            session.commit(pi.intentSender)   // returns at once; the result lands in the receiver
        }
    }

    /** The installer's answer, from UpdateReceiver. While it is still [waiting]
     *  on the user, nothing changes. */
    fun installAnswer(ok: Boolean, waiting: Boolean, message: String) {
        // A waiting answer means the system is showing its own prompt; the final answer follows
        // later.
        if (waiting) return
        // Back to ready while the downloaded file is still there.
        stage = if (file?.exists() == true) "ready" else ""
        installError = if (ok) "" else message.ifEmpty { tr("The update didn’t install") }
        core.changed()
    }

    /** With Install on and a newer release found: download it, then install it
     *  in place — or, while a host is set, try again in ten minutes. */
    private fun autoInstall() {
        // Runs only while idle or ready; a download or install already under way is left alone.
        if (!install || !available || stage.isNotEmpty() && stage != "ready") return
        if (!allowed()) return
        val d = download ?: return
        // Only the download happens here; the install itself waits until no host is set, and is
        // retried every ten minutes until then.
        try { fetch(d) } catch (e: Exception) { stage = ""; installError = e.message ?: ""; core.changed(); return }
        if (core.host == null) installInPlace(asked = false)
        else core.bg.schedule({ autoInstall() }, 10, TimeUnit.MINUTES)
    }

    companion object {
        private const val REPO = "sample-maker/GarnoNia"
        private const val API = "https://api.github.com/repos/$REPO/releases/latest"
        const val RELEASES = "https://github.com/$REPO/releases"
        private const val EVERY = 6 * 60 * 60 * 1000L
        private const val FIRST_DELAY = 15_000L

        private class Version(val nums: List<Int>, val pre: String)

        /** "3.1.0" → [3,1,0] plus pre-release part. null if unparsable. */
        private fun parse(v: String): Version? {
            /**
             * Up to four dot-separated numbers, an optional "v", and an optional "-pre" part;
             * anything after that is ignored, so "3.2.1+build" parses as 3.2.1.
             */
            val m = Regex("""^v?(\d+(?:\.\d+){0,3})(?:-([0-9A-Za-z.-]+))?""").find(v.trim()) ?: return null
            return Version(m.groupValues[1].split('.').map { it.toInt() }, m.groupValues[2])
        }

        /** Positive when [a] is newer than [b], negative when older, 0 when equal. */
        fun compare(a: String, b: String): Int {
            // An unparsable side counts as equal, so a bad tag never looks newer.
            val fa = parse(a) ?: return 0; val fb = parse(b) ?: return 0
            for (i in 0 until maxOf(fa.nums.size, fb.nums.size)) {
                // Missing parts count as zero: "3.2" equals "3.2.0". The raw difference is
                // returned, not just its sign.
                val d = (fa.nums.getOrElse(i) { 0 }) - (fb.nums.getOrElse(i) { 0 })
                if (d != 0) return d
            }
            return when {
                fa.pre == fb.pre -> 0
                fa.pre.isEmpty() -> 1   // a release beats its pre-releases
                fb.pre.isEmpty() -> -1
                else -> fa.pre.compareTo(fb.pre)
            }
        }

        private fun pickApk(assets: JSONArray?, full: Boolean): Apk? {
            if (assets == null) return null
            for (i in 0 until assets.length()) {
                val a = assets.optJSONObject(i) ?: continue
                val name = a.optString("name"); val url = a.optString("browser_download_url")
                // Names match ".apk" case-insensitively; the first matching asset wins.
                if (!name.endsWith(".apk", true) || url.isEmpty()) continue
                if (name.contains("full", true) == full) return Apk(name, url, a.optLong("size"), a.optString("digest"))
            }
            return null
        }
    }
}
