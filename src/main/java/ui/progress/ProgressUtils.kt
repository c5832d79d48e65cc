/*
 * Reports the unset state: left and right both -1 while caseLevel is not.
 */
package ui.progress

import battery.BatteryInfo

fun BatteryInfo.isUnsetState():Boolean{
    return left() == -1 && right() == -1
        && caseLevel() != -1
}
