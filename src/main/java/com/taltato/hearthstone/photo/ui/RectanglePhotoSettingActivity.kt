/*
 * Adds no behaviour of its own; every member comes from PhotoConfigureActivity.
 */
package com.taltato.hearthstone.photo.ui

import app.photo.ui.PhotoConfigureActivity

class RectanglePhotoSettingActivity : PhotoConfigureActivity()
