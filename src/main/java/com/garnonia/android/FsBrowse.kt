/*
 * Serves remote file browsing over external storage: list answers fs.list with a folder's entries,
 * act runs mkdir, rename or delete and answers fs.done, save hands regular files to core.files for
 * sending, and expect registers an incoming batch to land in a folder. Each public method first
 * checks allowed(), and each wire path goes through at(), which returns null for anything outside
 * root.
 */
package com.garnonia.android

import android.net.Uri
import android.os.Build
import android.os.Environment
import android.os.StatFs
import java.io.File
import org.json.JSONArray
import org.json.JSONObject

/**
 * Files mode: remote file browsing and actions. All-files-access gated; every path must
 * canonicalize under external storage or it's refused (checked lexically on the wire path,
 * then canonically on the real file).
 */
class FsBrowse(private val core: Core) {
    private val root: File = Environment.getExternalStorageDirectory()

    companion object {
        // True only on Android 11 or later with all-files access granted.
        fun allowed(): Boolean =
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && Environment.isExternalStorageManager()
    }

    private fun at(path: String): File? {
        // Lexical check before touching the filesystem, so "DCIM/../x" or a name with a control
        // character gives null.
        if (path.split('/').any { it == ".." || it.any { ch -> ch.code < 0x20 } }) return null
        // Empty and "." components are dropped, so "/DCIM//./Camera" becomes "DCIM/Camera" and ""
        // means root itself.
        val f = File(root, path.split('/').filter { it.isNotEmpty() && it != "." }.joinToString("/"))
        val base = root.canonicalPath
        // The canonical check catches symlinks that lead out of storage, and a canonicalPath
        // failure also gives null.
        val canon = runCatching { f.canonicalPath }.getOrNull() ?: return null
        // The "/" suffix stops a sibling such as base + "x" from passing as a prefix match; the
        // returned file is the uncanonicalized one.
        return if (canon == base || canon.startsWith("$base/")) f else null
    }

    /**
     * Root maps to "", and a child maps to its path without a leading slash.
     */
    private fun rel(f: File) = f.absolutePath.removePrefix(root.absolutePath).trim('/')

    // A name from the wire. Refuse anything that isn't one clean component.
    private fun cleanName(n: String): String? {
        val t = n.trim()
        // Anything longer than 255 characters is refused, as are "." and "..".
        if (t.isEmpty() || t == "." || t == ".." || t.length > 255) return null
        if (t.any { it == '/' || it.code < 0x20 }) return null
        return t
    }

    fun list(m: JSONObject): JSONObject {
        val path = str(m, "path", 1000)
        val out = msg("fs.list", "path" to path)
        if (!allowed()) return out.put("error", "All files access is off for GarnoNia on this phone")
        val dir = at(path)
        // Even the error reply carries an empty items array.
        if (dir == null || !dir.isDirectory) return out.put("error", "That folder isn’t there any more").put("items", JSONArray())
        val showHidden = m.optBoolean("hidden")
        // At most 5000 entries are listed, counted after hidden names are filtered out.
        val items = JSONArray()
        (dir.listFiles() ?: emptyArray<File>())
            .filter { showHidden || !it.name.startsWith(".") }
            .take(5000)
            .forEach { f ->
                val isDir = f.isDirectory
                val o = JSONObject().put("name", f.name).put("dir", isDir).put("mtime", f.lastModified())
                // Folders report a child count filtered the same way as the listing, and files
                // report their size.
                if (isDir) o.put("count", f.list()?.count { showHidden || !it.startsWith(".") } ?: 0)
                else o.put("size", f.length())
                items.put(o)
            }
        // If StatFs fails, free and total are left out of the reply.
        runCatching {
            val st = StatFs(root.getPath())
            out.put("free", st.availableBytes).put("total", st.totalBytes)
        }
        return out.put("items", items)
    }

    fun act(m: JSONObject): JSONObject {
        val verb = str(m, "a", 20)
        val path = str(m, "path", 1000)
        // An empty error becomes null, and the reply path defaults to the request path.
        fun done(ok: Boolean, error: String = "", at: String = path) =
            msg("fs.done", "ref" to str(m, "ref", 60), "ok" to ok, "error" to error.ifEmpty { null }, "path" to at)
        if (!allowed()) return done(false, "All files access is off for GarnoNia on this phone")
        val dir = at(path) ?: return done(false, "Not on this phone’s storage")
        val name = cleanName(str(m, "name", 300))
        when (verb) {
            "mkdir" -> {
                if (name == null) return done(false, "That name won’t do")
                val target = File(dir, name)
                if (target.exists()) return done(false, "$name is already there")
                val ok = target.mkdirs()
                // The error text depends on whether the folder exists afterwards, while ok comes
                // from mkdirs.
                return done(ok, if (target.isDirectory) "" else "Couldn’t make $name")
            }
            "rename" -> {
                // Rename replies with the parent folder's path, and root itself can't be renamed.
                val parent = rel(dir.parentFile ?: root)
                if (name == null || dir == root) return done(false, "That name won’t do", parent)
                val target = File(dir.parentFile, name)
                if (target.exists()) return done(false, "$name is already there", parent)
                val ok = dir.renameTo(target)
                return done(ok, if (target.exists()) "" else "Couldn’t rename ${dir.name}", parent)
            }
            "delete" -> {
                val paths = m.optJSONArray("paths") ?: JSONArray()
                val targets = (0 until paths.length())
                    .mapNotNull { at(paths.optString(it)) }
                    .filter { it != root }
                // Paths that fail at() or equal root are skipped and not counted as failures.
                val failed = targets.count { !it.deleteRecursively() }
                return done(failed == 0, if (failed == 0) "" else "Couldn’t delete ${Files.plural(failed, "item")}")
            }
            else -> return done(false)
        }
    }

    // Sends the regular files under each path, at most 10 000 in total.
    fun save(paths: JSONArray?) {
        if (!allowed()) return
        val items = mutableListOf<Files.Item>()
        for (i in 0 until (paths?.length() ?: 0)) {
            val top = at(paths!!.optString(i)) ?: continue
            if (top == root) continue
            // Relative paths keep the top item's own name, so "DCIM/Camera" yields items like
            // "Camera/a.jpg".
            val base = top.parentFile ?: root
            // Only the room left under the 10 000 cap is taken from each walk.
            for (f in top.walkTopDown().filter { it.isFile }.take(10_000 - items.size))
                items.add(Files.Item(Uri.fromFile(f), f.name, f.length(),
                    f.relativeTo(base).invariantSeparatorsPath))
            if (items.size >= 10_000) break
        }
        if (items.isNotEmpty()) core.files.send(items, "send")
    }

    fun expect(batch: String, path: String) {
        if (batch.isEmpty() || !allowed()) return
        val dir = at(path)?.takeIf { it.isDirectory } ?: return
        // Root is labelled with the translated "Storage", and completion is reported as fs.done
        // with the original path.
        core.files.expect(batch, Files.Target(false, dir, rel(dir).ifEmpty { tr("Storage") }, true) { result ->
            core.send(msg("fs.done", "ok" to result.ok, "error" to if (result.ok) null else "Not everything arrived", "path" to path))
        })
    }
}
