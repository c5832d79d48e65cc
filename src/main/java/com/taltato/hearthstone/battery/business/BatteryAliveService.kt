/*
 * Declares a battery service built entirely on DataBroadcastService.
 */
package com.taltato.hearthstone.battery.business

import com.taltato.hearthstone.common.DataBroadcastService

class BatteryAliveService : DataBroadcastService()
