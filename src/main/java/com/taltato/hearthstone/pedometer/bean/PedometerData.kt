/*
 * Empty open base type that DigitalData, MonthStepsData and WalkingData extend.
 */
package com.taltato.hearthstone.pedometer.bean

open class PedometerData
