/*
 * Holds one screen-time snapshot, compares snapshots field by field, and derives a usage
 * percentage capped at 100.
 */
package com.taltato.hearthstone.screentime.bean

import androidx.annotation.Keep

@Keep
open class ScreenTimeConfigBean(
        val usageTime:Long,
        val limitTime:Int,
        val hasUsagePermission:Boolean
){

    fun isOverLimit():Boolean{
        return usageTime >= limitTime
    }


    /**
     * A null argument counts as different data.
     */
    fun isSameData(configBean:ScreenTimeConfigBean?):Boolean{
        return configBean?.let {
            usageTime == it.usageTime && limitTime == it.limitTime && hasUsagePermission == it.hasUsagePermission
        } ?: false
    }

    /**
     * Usage 30 with limit 120 gives 3000/120 = 25; any usage at or above the limit returns 100
     * before the division runs.
     */
    fun obtainPercentage():Int{
        if (usageTime == 0L) return 0
        if (usageTime >= limitTime) return 100
        return ((usageTime * 100) / limitTime).toInt()
    }
}
