/*
 * Abstract ActivityResultContract base whose companion adds an Intent extension collecting the
 * URIs a result carries: the data URI first, then each clip item's URI, in first-seen order.
 */
package intent.contract

import android.content.ClipData
import android.content.Intent
import android.net.Uri
import androidx.activity.result.contract.ActivityResultContract

abstract class IntentUriContract<I, O> : ActivityResultContract<I, O>() {
    companion object {
        // Gathers the intent's data URI and every clip data URI, without duplicates
        fun Intent.collectUris(): List<Uri> {
            // LinkedHashSet drops repeats but keeps insertion order, so data URI u1 with clip
            // items u1 and u2 yields [u1, u2].
            val collection: MutableSet<Uri> = LinkedHashSet<Uri>()
            val intentUri: Uri? = getData()
            if (intentUri != null) {
                collection.add(intentUri)
            }

            val clipData: ClipData? = getClipData()
            // Skips building a list when neither a data URI nor clip data is present.
            if (clipData == null && collection.isEmpty()) {
                return emptyList()
            }

            if (clipData != null) {
                for (i in 0 until clipData.getItemCount()) {
                    val item = clipData.getItemAt(i)
                    val uri = item.getUri()
                    // Clip items holding only text or an Intent have no URI and are skipped.
                    if (uri != null) {
                        collection.add(uri)
                    }
                }
            }

            // Copies the set into a fresh list for the caller.
            return ArrayList<Uri>(collection)
        }
    }
}
