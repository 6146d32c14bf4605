// A stand-in for MediaStore's images (the system's media provider, which the host lacks), only as far as
// a new picture needs: a row is inserted with its file under shared storage's RELATIVE_PATH, written
// through openFile, updated (is_pending, and its size then), and queried with the caller's own selection;
// each change is notified, as MediaStore does.
package com.garnonia.stub

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import android.os.Environment
import android.os.ParcelFileDescriptor
import android.provider.MediaStore.Images.Media
import java.io.File
import java.io.FileNotFoundException

class Pictures : ContentProvider() {
    private val db by lazy {
        SQLiteDatabase.create(null).apply {
            execSQL("CREATE TABLE images (_id INTEGER PRIMARY KEY, _display_name TEXT, mime_type TEXT, _size INTEGER, date_added INTEGER, " +
                "is_pending INTEGER DEFAULT 0, relative_path TEXT, bucket_display_name TEXT, _data TEXT)")
        }
    }
    override fun onCreate() = true

    private fun images(uri: Uri) = uri.pathSegments.take(3) == Media.EXTERNAL_CONTENT_URI.pathSegments
    private fun id(uri: Uri) = uri.pathSegments.getOrNull(3)
    private fun changed(uri: Uri) = context!!.contentResolver.notifyChange(uri, null)

    override fun insert(uri: Uri, values: ContentValues?): Uri? {
        if (!images(uri) || values == null) return null
        val dir = values.getAsString(Media.RELATIVE_PATH) ?: "Pictures/"
        values.put(Media.DATA, File(Environment.getExternalStorageDirectory(), dir + values.getAsString(Media.DISPLAY_NAME)).path)
        values.put(Media.BUCKET_DISPLAY_NAME, File(dir).name)
        if (!values.containsKey(Media.DATE_ADDED)) values.put(Media.DATE_ADDED, System.currentTimeMillis() / 1000)
        return ContentUris.withAppendedId(Media.EXTERNAL_CONTENT_URI, db.insert("images", null, values)).also(::changed)
    }

    /** One picture's row (its size read again from its file). */
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?): Int {
        val id = id(uri)?.takeIf { images(uri) } ?: return 0
        values?.put(Media.SIZE, File(path(id) ?: "").length())
        return db.update("images", values, "_id = ?", arrayOf(id)).also { if (it > 0) changed(uri) }
    }

    override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sort: String?): Cursor? {
        if (!images(uri)) return null
        val id = id(uri) ?: return db.query("images", projection, selection, args, null, null, sort)
        return db.query("images", projection, "_id = ?" + (selection?.let { " AND ($it)" } ?: ""), arrayOf(id) + (args ?: emptyArray()), null, null, sort)
    }

    private fun path(id: String) = db.rawQuery("SELECT _data FROM images WHERE _id = ?", arrayOf(id)).use { if (it.moveToFirst()) it.getString(0) else null }

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
        ParcelFileDescriptor.open(File(id(uri)?.let(::path) ?: throw FileNotFoundException("$uri")).apply { parentFile?.mkdirs() },
            ParcelFileDescriptor.parseMode(mode))

    override fun getType(uri: Uri): String? = null
    override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
}
