package com.taltato.news_service.database

import app.delegate.r_2
import app.delegate.s_2
import android.content.Context
import dao.AudioDownloadHelper
import e1.g_2

abstract class NewsDatabase : s_2() {
    abstract fun podcastDao(): AudioDownloadHelper

    companion object {
        @Volatile
        private var INSTANCE: NewsDatabase? = null

        fun getDatabase(context: Context): NewsDatabase {
            return INSTANCE ?: synchronized(this) {
                // This second check under the lock stops two threads that both saw null from each
                // building a database.
                INSTANCE ?: buildDatabase(context).also { INSTANCE = it }
            }
        }

        private fun buildDatabase(context: Context): NewsDatabase {
            return r_2.a(
                context,
                NewsDatabase::class.java,
                "NewsReporter.db",
            )
                .a(object : s_2.b_2() {
                    // Nothing to do when the database is first created
                    override fun a(db: g_2) {
                    }
                })
                .e()
                .f()
                .d()
        }
    }
}
