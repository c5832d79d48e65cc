/*
 * Maps one row of the steps table: a step count over a start and end time, with a time zone string
 * kept for each end.
 */
package com.taltato.hearthstone.pedometer.db

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "steps")
data class StepsInfo(

    @PrimaryKey(autoGenerate = true)
    @ColumnInfo(name = "_id")
    var id: Int = 0,

    @ColumnInfo(name = "startTime")
    val startTime: Long,

    @ColumnInfo(name = "startTimeZone")
    val startTimeZone: String,

    @ColumnInfo(name = "endTime")
    val endTime: Long,

    @ColumnInfo(name = "endTimezone")
    val endTimezone: String,

    @ColumnInfo(name = "steps")
    val steps: Long,
)
