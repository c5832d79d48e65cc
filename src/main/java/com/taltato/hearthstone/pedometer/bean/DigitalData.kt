/*
 * Carries today's steps and percent, plus a seven-day average and percent, as a PedometerData
 * subtype read and written by Gson. Equality, hashing and toString all use these four integers.
 */
package com.taltato.hearthstone.pedometer.bean

import com.google.gson.annotations.SerializedName

/**
 * Gson reads and writes stepCounter under the key todaySteps, while the other three keys match
 * their property names.
 */
class DigitalData(
    @SerializedName("todaySteps")
    val stepCounter: Int,
    @SerializedName("todayPercent")
    val todayPercent: Int,
    @SerializedName("sevenDayAverage")
    val sevenDayAverage: Int,
    @SerializedName("sevenDayPercent")
    val sevenDayPercent: Int,
) : PedometerData() {

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as DigitalData

        if (stepCounter != other.stepCounter) return false
        if (todayPercent != other.todayPercent) return false
        if (sevenDayAverage != other.sevenDayAverage) return false
        return sevenDayPercent == other.sevenDayPercent
    }

    /**
     * Each field is folded in with a factor of 31, so the values 1, 2, 3, 4 give
     * ((1*31+2)*31+3)*31+4 = 31810.
     */
    override fun hashCode(): Int {
        var result = stepCounter
        result = 31 * result + todayPercent
        result = 31 * result + sevenDayAverage
        result = 31 * result + sevenDayPercent
        return result
    }

    override fun toString(): String {
        return "DigitalData(stepCounter=$stepCounter, todayPercent=$todayPercent, sevenDayAverage=$sevenDayAverage, sevenDayPercent=$sevenDayPercent)"
    }
}
