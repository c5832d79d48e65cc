/*
 * Shows a compass whose direction image rotates to the heading delivered in onDataChanged. Images
 * and the animation duration come from layout attributes, and init inflates compass_view with
 * them. Each update picks images by heading band. Within 4 degrees of north, east, south or west,
 * the band's images show and one short vibration plays. hapticArmed blocks further vibrations
 * until the heading leaves every band. The vibrator and animator exist only after attach, so
 * vibration and animation do nothing until then.
 */
package com.taltato.cardwidget

import android.content.Context
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewPropertyAnimator
import android.widget.ImageView
import com.taltato.cardui.utils.ResourcesHelper
import com.taltato.hearthstone.R
import kotlin.math.abs

class CompassView @JvmOverloads constructor(
    context: Context, attributeSet: AttributeSet? = null, defStyleAttr: Int = 0, defStyleRes: Int = 0
) : RemoteServiceView(context, attributeSet, defStyleAttr, defStyleRes) {

    /**
     * Last heading passed to rotateTo, compared with the next one to spot a wrap past 0/360.
     */
    private var degree = 0f

    private var vibrator: Vibrator? = null

    private var rotationAnimator: ViewPropertyAnimator? = null

    private var primaryImage: ImageView? = null
    private var secondaryImage: ImageView? = null

    private var arrowDrawable: Drawable? = null
    private var arrowNorthDrawable: Drawable? = null

    private var compassBackground: Drawable? = null

    private var directionAllDrawable: Drawable? = null
    private var directionEastDrawable: Drawable? = null
    private var directionWestDrawable: Drawable? = null
    private var directionSouthDrawable: Drawable? = null
    private var directionNorthDrawable: Drawable? = null

    /**
     * Images currently shown, kept so each update calls setImageDrawable only when the image
     * really changes.
     */
    private var primaryDrawable: Drawable? = null
    private var secondaryDrawable: Drawable? = null
    /**
     * True until a vibration plays inside a cardinal band; set back to true only in the
     * non-cardinal branch, so each entry into a band vibrates once.
     */
    private var hapticArmed = true
    /**
     * Updated from onVisibilityChanged; vibration is suppressed unless the view is VISIBLE.
     */
    private var visible = true
    private var animDuration = 0L

    init {
        // Attribute ids resolved by name, paired with this module's attribute ids
        val attributeMap = mapOf(
            ResourcesHelper.getAttrResourceId(context, "arrow") to R.attr.arrow,
            ResourcesHelper.getAttrResourceId(context, "arrowNorth") to R.attr.arrowNorth,
            ResourcesHelper.getAttrResourceId(context, "compassBg") to R.attr.compassBg,
            ResourcesHelper.getAttrResourceId(context, "directionAll") to R.attr.directionAll,
            ResourcesHelper.getAttrResourceId(context, "directionEast") to R.attr.directionEast,
            ResourcesHelper.getAttrResourceId(context, "directionWest") to R.attr.directionWest,
            ResourcesHelper.getAttrResourceId(context, "directionSouth") to R.attr.directionSouth,
            ResourcesHelper.getAttrResourceId(context, "directionNorth") to R.attr.directionNorth,
            ResourcesHelper.getAttrResourceId(context, "animDuration") to R.attr.animDuration
        )
        val mappedAttrs = ResourcesHelper.mapAttributeIndices(attributeSet, attributeMap)
        for (entry in mappedAttrs) {
            when (entry.key) {
                R.attr.arrow -> arrowDrawable =
                    attributeSet?.let { ResourcesHelper.getDrawableFromAttr(context, it, entry.value) }
                R.attr.arrowNorth -> arrowNorthDrawable =
                    attributeSet?.let { ResourcesHelper.getDrawableFromAttr(context, it, entry.value) }
                R.attr.compassBg -> compassBackground =
                    attributeSet?.let { ResourcesHelper.getDrawableFromAttr(context, it, entry.value) }
                R.attr.directionAll -> directionAllDrawable =
                    attributeSet?.let { ResourcesHelper.getDrawableFromAttr(context, it, entry.value) }
                R.attr.directionEast -> directionEastDrawable =
                    attributeSet?.let { ResourcesHelper.getDrawableFromAttr(context, it, entry.value) }
                R.attr.directionWest -> directionWestDrawable =
                    attributeSet?.let { ResourcesHelper.getDrawableFromAttr(context, it, entry.value) }
                R.attr.directionSouth -> directionSouthDrawable =
                    attributeSet?.let { ResourcesHelper.getDrawableFromAttr(context, it, entry.value) }
                R.attr.directionNorth -> directionNorthDrawable =
                    attributeSet?.let { ResourcesHelper.getDrawableFromAttr(context, it, entry.value) }
                // Defaults to 20 when the attribute is missing or attributeSet is null, and is
                // used as the animation length in milliseconds.
                R.attr.animDuration -> animDuration =
                    (attributeSet?.let { ResourcesHelper.getIntFromAttr(context, it, entry.value, 20) } ?: 20).toLong()
            }
        }
        val root = LayoutInflater.from(context).inflate(R.layout.compass_view, this, false)
        root.background = compassBackground
        primaryImage = root.findViewById(R.id.compass_direction)
        secondaryImage = root.findViewById(R.id.compass_arrow)
        // secondaryDrawable stays null here, so the first update sets the arrow image again and
        // records it.
        secondaryImage!!.setImageDrawable(arrowDrawable)
        addView(root)
    }

    private fun vibrate() {
        vibrator?.vibrate(VibrationEffect.createOneShot(30L, VibrationEffect.DEFAULT_AMPLITUDE))
        hapticArmed = false
    }

    /**
     * The image turns by the negative heading, counter to the device. Without an animator (before
     * attach), only degree is recorded and nothing rotates.
     */
    private fun rotateTo(target: Float, duration: Long) {
        val viewPropertyAnimator = rotationAnimator
        if (viewPropertyAnimator != null) {
            val rotation = viewPropertyAnimator.rotation(-target)
            rotation.duration = duration
            rotation.start()
        }
        degree = target
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // VibratorManager is fetched and cast directly, so this needs a platform level that
        // provides that service.
        vibrator = (context.applicationContext.getSystemService("vibrator_manager") as VibratorManager).defaultVibrator
        rotationAnimator = primaryImage!!.animate()
    }

    /**
     * The Bundle carries "degree" and an optional "haptic" flag, which defaults to true.
     */
    override fun onDataChanged(data: Bundle) {
        var newDegree = data.getFloat("degree")
        val haptic = data.getBoolean("haptic", true)
        // Adding 360 once moves negative headings into 0–360, for example -90 becomes 270, which
        // falls in the west band.
        if (newDegree < 0.0f) {
            newDegree += 360.0f
        }
        // North spans both ends of the range because 0 and 360 are the same heading: 357 and 3
        // both match, while exactly 356 or 4 does not.
        if (newDegree > 356.0f || newDegree < 4.0f) {
            if (primaryDrawable != directionNorthDrawable) {
                primaryImage!!.setImageDrawable(directionNorthDrawable)
                primaryDrawable = directionNorthDrawable
            }
            if (secondaryDrawable != arrowNorthDrawable) {
                secondaryImage!!.setImageDrawable(arrowNorthDrawable)
                secondaryDrawable = arrowNorthDrawable
            }
            // Example: readings 2, 3, 10, 358 vibrate at 2, stay silent at 3 (disarmed), rearm at
            // 10 and vibrate again at 358.
            if (haptic && hapticArmed && visible) {
                vibrate()
            }
        } else if (newDegree > 86.0f && newDegree < 94.0f) {
            if (primaryDrawable != directionEastDrawable) {
                primaryImage!!.setImageDrawable(directionEastDrawable)
                primaryDrawable = directionEastDrawable
            }
            if (secondaryDrawable != arrowDrawable) {
                secondaryImage!!.setImageDrawable(arrowDrawable)
                secondaryDrawable = arrowDrawable
            }
            if (haptic && hapticArmed && visible) {
                vibrate()
            }
        } else if (newDegree > 176.0f && newDegree < 184.0f) {
            if (primaryDrawable != directionSouthDrawable) {
                primaryImage!!.setImageDrawable(directionSouthDrawable)
                primaryDrawable = directionSouthDrawable
            }
            if (secondaryDrawable != arrowDrawable) {
                secondaryImage!!.setImageDrawable(arrowDrawable)
                secondaryDrawable = arrowDrawable
            }
            if (haptic && hapticArmed && visible) {
                vibrate()
            }
        } else if (newDegree > 266.0f && newDegree < 274.0f) {
            if (primaryDrawable != directionWestDrawable) {
                primaryImage!!.setImageDrawable(directionWestDrawable)
                primaryDrawable = directionWestDrawable
            }
            if (secondaryDrawable != arrowDrawable) {
                secondaryImage!!.setImageDrawable(arrowDrawable)
                secondaryDrawable = arrowDrawable
            }
            if (haptic && hapticArmed && visible) {
                vibrate()
            }
        } else {
            // Away from a cardinal direction: allow the next haptic tick
            hapticArmed = true
            if (primaryDrawable != directionAllDrawable) {
                primaryImage!!.setImageDrawable(directionAllDrawable)
                primaryDrawable = directionAllDrawable
            }
            if (secondaryDrawable != arrowDrawable) {
                secondaryImage!!.setImageDrawable(arrowDrawable)
                secondaryDrawable = arrowDrawable
            }
        }
        // Jump without animation when wrapping around 0/360 degrees
        if (abs(newDegree - degree) < 350.0f) {
            rotateTo(newDegree, animDuration)
        } else {
            rotateTo(newDegree, 0L)
        }
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // Stops any running rotation once the view leaves the window.
        rotationAnimator?.cancel()
    }

    override fun onVisibilityChanged(changedView: View, visibility: Int) {
        super.onVisibilityChanged(changedView, visibility)
        // Called for visibility changes of this view or of an ancestor, so the flag follows
        // whichever view changed last.
        visible = visibility == View.VISIBLE
    }

}
