package com.taltato.news_service.database;

import app.delegate.g_2;
import app.delegate.s_2;
import app.delegate.u_2;

import androidx.room.InvalidationTracker;

import dao.PodcastDao;
import dao.PodcastDao_Impl;

import e1.h_2;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Database with a single table, category; PodcastDao is the only DAO it hands out.
 */
public final class NewsDatabase_Impl extends NewsDatabase {

    /**
     * volatile so the unlocked first check in podcastDao() sees a fully built instance.
     */
    private volatile PodcastDao podcastDao;

    @Override
    protected Map q() {
        HashMap hashMap = new HashMap();
        hashMap.put(PodcastDao.class, PodcastDao_Impl.getRequiredConverters());
        return hashMap;
    }

    @Override
    public Set p() {
        return new HashSet();
    }

    @Override
    public List j(Map autoMigrationSpecs) {
        // Migration1To2 is the only migration; autoMigrationSpecs is ignored.
        return Arrays.asList(new b1.b_2[]{new Migration1To2()});
    }

    @Override
    public PodcastDao podcastDao() {
        PodcastDao singleton;
        if (this.podcastDao != null) {
            return this.podcastDao;
        }
        // Double-checked locking: at most one PodcastDao_Impl is created per database instance.
        synchronized (this) {
            if (this.podcastDao == null) {
                this.podcastDao = new PodcastDao_Impl(this);
            }
            singleton = this.podcastDao;
        }
        return singleton;
    }

    @Override
    protected InvalidationTracker g() {
        // Only the category table is tracked for changes; both maps are empty.
        return new InvalidationTracker(this, new HashMap(0), new HashMap(0), "category");
    }

    @Override
    protected h_2 h(g_2 config) {
        u_2 openHelper = new u_2(config, new u_2.b_2(2) {

            @Override
            public void f(e1.g_2 db) {
                c1.b_2.a(db);
            }

            @Override
            public void e(e1.g_2 db) {
            }

            @Override
            public void a(e1.g_2 db) {
                // Columns here must match the expected specs in g(), or validation of the opened
                // file fails.
                db.l("CREATE TABLE IF NOT EXISTS `category` (`categoryId` INTEGER NOT NULL, `categoryName` TEXT NOT NULL, `isSelected` INTEGER NOT NULL, PRIMARY KEY(`categoryId`))");
                db.l("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
                // This hash must stay identical to the first hash passed with this callback below.
                db.l("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'd7bb741fdf0f561828ecc039580c3682')");
            }

            @Override
            public void b(e1.g_2 db) {
                // Only category is dropped; room_master_table is left in place.
                db.l("DROP TABLE IF EXISTS `category`");
                // h is null-checked in each callback; when it is null, no registered callbacks
                // run.
                if (NewsDatabase_Impl.this.h != null) {
                    int size = NewsDatabase_Impl.this.h.size();
                    for (int i = 0; i < size; i++) {
                        ((s_2.b_2) NewsDatabase_Impl.this.h.get(i)).b(db);
                    }
                }
            }

            @Override
            public void d(e1.g_2 db) {
                // The handle is stored before w(db) and before the callbacks run in list order.
                NewsDatabase_Impl.this.a = db;
                NewsDatabase_Impl.this.w(db);
                if (NewsDatabase_Impl.this.h != null) {
                    int size = NewsDatabase_Impl.this.h.size();
                    for (int i = 0; i < size; i++) {
                        ((s_2.b_2) NewsDatabase_Impl.this.h.get(i)).c(db);
                    }
                }
            }

            @Override
            public void c(e1.g_2 db) {
                if (NewsDatabase_Impl.this.h != null) {
                    int size = NewsDatabase_Impl.this.h.size();
                    for (int i = 0; i < size; i++) {
                        ((s_2.b_2) NewsDatabase_Impl.this.h.get(i)).a(db);
                    }
                }
            }

            @Override
            public u_2.c_2 g(e1.g_2 db) {
                // Expected layout: three NOT NULL columns with categoryId as primary key position
                // 1, and no indices or foreign keys.
                HashMap hashMap = new HashMap(3);
                hashMap.put("categoryId", new c1.e_2.a_2("categoryId", "INTEGER", true, 1, null, 1));
                hashMap.put("categoryName", new c1.e_2.a_2("categoryName", "TEXT", true, 0, null, 1));
                hashMap.put("isSelected", new c1.e_2.a_2("isSelected", "INTEGER", true, 0, null, 1));
                HashSet hashSet = new HashSet(0);
                HashSet hashSet2 = new HashSet(0);
                c1.e_2 tableInfo = new c1.e_2("category", hashMap, hashSet, hashSet2);
                c1.e_2 foundInfo = c1.e_2.a(db, "category");
                // Equality alone decides the result; a mismatch returns both layouts as text.
                if (tableInfo.equals(foundInfo)) {
                    return new u_2.c_2(true, null);
                }
                return new u_2.c_2(false, "category(com.taltato.news_service.bean.NewsCategory).\n Expected:\n" + tableInfo + "\n Found:\n" + foundInfo);
            }
        }, "d7bb741fdf0f561828ecc039580c3682", "4e22c061c44251bd94c107e304b25a05");
        return config.c.a(h_2.b_2.a(config.a).d(config.b).c(openHelper).b());
    }
}
