/*
 * Rounded-corner frame layout view whose setCornersRadius stores the radius tagged with the float
 * type code.
 */
package app.player

import app.intent.BundleTypeCodes

class RoundCornersFrameLayout(id: Int,
                              viewType: String = "round_corners_framelayout") : BaseView(id, viewType) {

    fun setCornersRadius(radius: Float) {
        json.put("setCornersRadius", ParamInfo(BundleTypeCodes.getFloatCode(), radius))
    }
}
