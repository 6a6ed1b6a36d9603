/*
 * Uses a content provider's onCreate, which Android runs while the app process starts, to hand the
 * application context to InMobiSdk. Every data operation is stubbed to return null or zero, so the
 * provider serves no data.
 */
package com.inmobi.sdk

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.net.Uri

class InMobiInitProvider : ContentProvider() {
    override fun onCreate(): Boolean {
        // context can be null here, and a null application context is passed on as it is.
        InMobiSdk.initFromContentProvider(context?.applicationContext)
        return true
    }

    override fun query(
        uri: Uri,
        projection: Array<out String>?,
        selection: String?,
        selectionArgs: Array<out String>?,
        sortOrder: String?
    ): Cursor? = null

    override fun getType(uri: Uri): String? = null

    override fun insert(uri: Uri, values: ContentValues?): Uri? = null

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?) = 0

    override fun update(
        uri: Uri,
        values: ContentValues?,
        selection: String?,
        selectionArgs: Array<out String>?
    ) = 0
}
