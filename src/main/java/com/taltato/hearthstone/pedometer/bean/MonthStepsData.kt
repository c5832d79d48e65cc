/*
 * Wraps a list of daily PedometerStepsInfo entries as a PedometerData subtype, which Gson stores
 * under the key monthStepsList.
 */
package com.taltato.hearthstone.pedometer.bean

import com.google.gson.annotations.SerializedName

class MonthStepsData(
    @SerializedName("monthStepsList")
    val monthStepsList: List<PedometerStepsInfo>,
) : PedometerData() {

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as MonthStepsData

        // List equality compares entries pairwise in order, so the same days in a different order
        // are unequal.
        return monthStepsList == other.monthStepsList
    }

    override fun hashCode(): Int {
        return monthStepsList.hashCode()
    }
}
