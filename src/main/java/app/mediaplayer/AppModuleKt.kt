/*
 * Registers with Koin one shared MediaAccessManager, exposed only as MediaAccess, and one shared
 * MediaPlaybackController whose constructor argument Koin resolves.
 */
package app.mediaplayer

import app.media.access.MediaAccess
import playback2.MediaPlaybackController
import com.taltato.hearthstone.mediaplayer.model.MediaAccessManager
import org.koin.dsl.module

val module = module {
    single { 
        MediaAccessManager(get()) as MediaAccess
    }
    single { 
        MediaPlaybackController(get())
    }
}
