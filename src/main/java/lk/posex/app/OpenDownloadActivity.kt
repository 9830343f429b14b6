/*
 * Passes the content URI it was started with to any app that can view it, with read permission
 * granted, and shows a hint if none can. It always finishes at once, and does nothing else when
 * the data is missing or not a content URI.
 */
package lk.posex.app

import android.app.Activity
import android.content.ClipData
import android.content.Intent
import android.os.Bundle
import android.widget.Toast

class OpenDownloadActivity : Activity() {
    override fun onCreate(state: Bundle?) {
        super.onCreate(state)
        intent.data?.takeIf { it.scheme == "content" }?.let { uri ->
            val open = Intent(Intent.ACTION_VIEW).setDataAndType(uri, getIntent().type)
            open.clipData = ClipData.newRawUri("ShopApp download", uri)
            open.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            if (runCatching { startActivity(open) }.isFailure)
                Toast.makeText(this, "Open the file from Downloads", Toast.LENGTH_LONG).show()
        }
        finish()
    }
}
