/*
 * Declares an activity that takes all of its behavior from PhotoConfigureActivity and adds
 * nothing.
 */
package com.taltato.hearthstone.photo.ui

import app.photo.ui.PhotoConfigureActivity

class CirclePhotoSettingActivity : PhotoConfigureActivity()
