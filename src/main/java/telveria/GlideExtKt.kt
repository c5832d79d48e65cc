/*
 * Loads pictures into ImageViews with Glide through Context extensions: interaction images by URL,
 * stickers by code, and avatars with a circular crop. Sticker loading runs in a coroutine that
 * first reads StickerRepository's last timestamp. It then resolves the sticker code to a Uri,
 * reusing uriCache when it can, and loads it with the timestamp as the Glide signature. Avatars
 * use their resolved source when there is one and otherwise fall back to their remote link.
 */
package telveria

import android.annotation.SuppressLint
import kotlinx.coroutines.Dispatchers
import unnamed.AppDispatchers
import android.content.Context
import android.net.Uri
import android.util.Log
import android.widget.ImageView
import com.bumptech.glide.Glide
import com.bumptech.glide.signature.ObjectKey
import com.taltato.cardservice.UserAvatar
import com.taltato.hearthstone.photo.brarefen.entity.InteractionImage
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.util.WeakHashMap

/**
 * Shared by every loadStickerInto call. Keys are held weakly, so an entry can vanish once its code
 * string is no longer referenced elsewhere. Only non-null Uris are ever put here.
 */
private val uriCache = WeakHashMap<String, Uri?>()

@SuppressLint("CheckResult")
internal fun Context.loadInteractionImage(image: InteractionImage?, view: ImageView) {
    // A null image, a null URL or an empty URL leaves the view as it is.
    image?.imageUrl?.takeIf { it.isNotEmpty() }?.let {
        Glide.with(this).load(it).into(view)
    }
}

@SuppressLint("CheckResult")
internal fun Context.loadStickerInto(stickCode: String, view: ImageView) {
    AppDispatchers.main().launch {
        // The timestamp is read before the cache check, so the cached path and the fresh path both
        // sign the load with the same value.
        val timestamp = StickerRepository.loadLastTimestamp(this@loadStickerInto)
        // A cache hit returns at once without asking the repository again.
        if (uriCache.containsKey(stickCode)) {
            uriCache[stickCode]?.let { loadWithSignature(this@loadStickerInto, it, view, timestamp) }
            return@launch
        }
        // The lookup runs on Dispatchers.Default. A null result is not cached, so a later call for
        // the same code asks again.
        val stickerUri = withContext(Dispatchers.Default) { StickerRepository.getStickerUri(this@loadStickerInto, stickCode) }?.also {
            uriCache[stickCode]  = it
        }

        stickerUri?.let { loadWithSignature(this@loadStickerInto, it, view, timestamp) }
    }
}

@SuppressLint("CheckResult")
internal fun Context.loadAvatar(avatar: UserAvatar?, view: ImageView) {
    avatar?.also {
        // The remote link is used only when resolveAvatar yields null.
        avatar.resolveAvatar(this)?.let { imgSource ->
            Glide.with(this).load(imgSource).circleCrop().into(view)
        } ?: avatar.loadCircleAvatar(this, view)
    }
}

private fun UserAvatar.loadCircleAvatar(context: Context, view: ImageView) =
    Glide.with(context).load(remoteLink).circleCrop().into(view)

/**
 * A non-empty signature becomes part of Glide's cache key, so a new timestamp forces the same Uri
 * to be fetched again instead of served from cache.
 */
private fun loadWithSignature(context: Context, uri: Uri, view: ImageView, signature: String?) {
    // Exceptions thrown while building the request are logged at debug level and swallowed.
    kotlin.runCatching {
        if(signature.isNullOrEmpty()) {
            Glide.with(context).load(uri).into(view)
        } else {
            Glide.with(context).load(uri).signature(ObjectKey(signature)).into(view)
        }
    }.onFailure {
        Log.d("HIGlideExt", "load $signature error: ${it.message}")
    }
}
