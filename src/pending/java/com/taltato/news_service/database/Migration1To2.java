package com.taltato.news_service.database;

import e1.g_2;

import b1.b_2;

/**
 * Listed by NewsDatabase_Impl.j() as its only migration, from version 1 to 2.
 */
class Migration1To2 extends b_2 {
    public Migration1To2() {
        super(1, 2);
    }

    // Nothing to migrate between versions 1 and 2.
    @Override
    public void a(g_2 database) {
    }
}
