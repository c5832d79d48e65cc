/*
 * Tracks walking progress as a current and a previous percent plus three state flags, all mutable,
 * as a PedometerData subtype mapped by Gson. Equality and hashing cover all five properties.
 */
package com.taltato.hearthstone.pedometer.bean

import com.google.gson.annotations.SerializedName

/**
 * Every property is a var and feeds hashCode. Changing one after the object is placed in a
 * HashSet, or used as a HashMap key, leaves it filed under its old hash.
 */
class WalkingData(
    @SerializedName("walkingPercent")
    var walkingPercent: Int,
    @SerializedName("lastWalkPercent")
    var lastWalkPercent: Int = 0,
    @SerializedName("isJustWalking")
    var isJustWalking: Boolean = false,
    @SerializedName("isAnimateValid")
    var isAnimateValid: Boolean = true,
    @SerializedName("refreshProgress")
    var refreshProgress: Boolean = false
) : PedometerData() {

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as WalkingData

        if (walkingPercent != other.walkingPercent) return false
        if (lastWalkPercent != other.lastWalkPercent) return false
        if (isJustWalking != other.isJustWalking) return false
        if (isAnimateValid != other.isAnimateValid) return false
        return refreshProgress == other.refreshProgress
    }

    override fun hashCode(): Int {
        var result = walkingPercent
        result = 31 * result + lastWalkPercent
        // A Boolean hashes to 1231 for true and 1237 for false, and that value is folded in with
        // the factor 31.
        result = 31 * result + isJustWalking.hashCode()
        result = 31 * result + isAnimateValid.hashCode()
        result = 31 * result + refreshProgress.hashCode()
        return result
    }

    override fun toString(): String {
        return "WalkingData(walkingPercent=$walkingPercent, lastWalkPercent=$lastWalkPercent, isJustWalking=$isJustWalking, isAnimateValid=$isAnimateValid, refreshProgress=$refreshProgress)"
    }
}
