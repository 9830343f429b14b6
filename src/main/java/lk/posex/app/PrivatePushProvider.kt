package lk.posex.app

import android.content.ContentProvider
import android.content.ContentValues
import android.net.Uri
import android.os.Bundle

/**
 * A provider with no table: the push distributor, another app signed with the same key, delivers
 * through ContentResolver.call, and each call goes to handle().
 */
abstract class PrivatePushProvider : ContentProvider() {
    abstract fun handle(method: String, arg: String?, extras: Bundle?): Bundle

    override fun call(method: String, arg: String?, extras: Bundle?): Bundle = handle(method, arg, extras)

    override fun onCreate() = true
    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, selectionArgs: Array<out String>?, sortOrder: String?) = null
    override fun getType(uri: Uri): String? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?) = 0
}
