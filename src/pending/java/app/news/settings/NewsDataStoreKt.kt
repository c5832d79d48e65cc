package app.news.settings

import H.f_2
import I.b_2
import J.a_2
import K.d_2
import K.e_2
import android.content.Context
import news.util.AppLogger

private val newsDataStoreDelegate = a_2.b(
    "setting",
    b_2 {
        // Logs the corruption's cause and message before the handler's result is used, so a broken
        // settings file leaves a trace.
        AppLogger.log(
            "NewsRepository",
            "DataStore file setting is broken, replace with empty file!\n" +
                " CorruptionException: \n" +
                " cause:${it.cause} \n" +
                " message:${it.message}",
        )
        e_2.b()
    },
)

val Context.newsDataStore: f_2<d_2> by newsDataStoreDelegate
