/*
 * Declares a battery widget provider built entirely on BatteryCardProvider.
 */
package com.taltato.hearthstone.battery.business

import battery.widget.BatteryCardProvider

class BatteryProvider : BatteryCardProvider()
