/*
 * Declares a second battery widget provider that reuses BatteryCardProvider.
 */
package com.taltato.hearthstone.battery.business

import battery.widget.BatteryCardProvider

class SmallBatteryProvider : BatteryCardProvider()
