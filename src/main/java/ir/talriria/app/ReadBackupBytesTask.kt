/*
 * Reads the URI's bytes through readBytesLimited with a 100 MiB limit; use closes the stream
 * afterwards.
 */
package ir.talriria.app

import android.net.Uri

fun readBackupBytes(activity: MainActivity, uri: Uri): ByteArray =
    activity.contentResolver.openInputStream(uri)!!.use {
        it.readBytesLimited(100 * 1024 * 1024)
    }
