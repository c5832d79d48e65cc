/*
 * Maps one row of the pedometer_info table, pairing a step count with a bootMinute value.
 */
package com.taltato.hearthstone.pedometer.db

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * A null id makes Room assign one on insert; both other fields default to 0.
 */
@Entity(tableName = "pedometer_info")
data class StepTimestampInfo(

    @PrimaryKey(autoGenerate = true)
    @ColumnInfo(name = "_id")
    var id: Int? = null,

    @ColumnInfo(name = "steps")
    var steps: Int = 0,

    @ColumnInfo(name = "bootMinute")
    var bootMinute: Int = 0
)
