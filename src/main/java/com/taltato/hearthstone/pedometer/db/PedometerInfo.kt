/*
 * Maps one row of the pedometer table, holding a step count, a target and a date, as rebuilt by
 * the migration in PedometerDatabase.
 */
package com.taltato.hearthstone.pedometer.db

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * A null id lets Room assign one on insert; the migration stores formatDate as yyyy-MM-dd and sets
 * play_complete when the day's steps reach the target.
 */
@Entity(tableName = "pedometer")
data class PedometerInfo(

    @PrimaryKey(autoGenerate = true)
    @ColumnInfo(name = "_id")
    var id: Int? = null,

    @ColumnInfo(name = "steps")
    var steps: Int = 0,

    @ColumnInfo(name = "target")
    var target: Int = 0,

    @ColumnInfo(name = "date")
    var date: Long = 0L,

    @ColumnInfo(name = "play_complete")
    var playComplete: Boolean = false,

    @ColumnInfo(name = "format_date")
    var formatDate: String? = null
)
