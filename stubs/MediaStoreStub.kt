/*
 * Query ignores the Uri, so an appended id does not narrow the rows, and update and delete change
 * nothing, unlike Android's media store.
 */
package com.quamerex.metkaapp2.stubs

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.net.Uri

/**
 * Stand-in for the phone's media store in tests: a content provider for the `media` authority
 * whose videos (_id, date_added in seconds, duration in ms) are rows of an in-memory SQLite table
 * that the test inserts, so that a query's selection is really applied.
 */
class MediaStoreStub : ContentProvider() {
    private lateinit var database: SQLiteDatabase

    override fun onCreate(): Boolean {
        database = SQLiteDatabase.create(null)
        database.execSQL("CREATE TABLE video (_id INTEGER PRIMARY KEY, date_added INTEGER, duration INTEGER)")
        return true
    }

    override fun insert(uri: Uri, values: ContentValues?): Uri =
        ContentUris.withAppendedId(uri, database.insert("video", null, values))

    override fun query(
        uri: Uri,
        projection: Array<out String>?,
        selection: String?,
        selectionArgs: Array<out String>?,
        sortOrder: String?
    ): Cursor = database.query("video", projection, selection, selectionArgs, null, null, sortOrder)

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?) = 0

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?) = 0

    override fun getType(uri: Uri): String? = null
}
