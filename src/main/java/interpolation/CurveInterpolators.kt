package interpolation

import android.view.animation.PathInterpolator

/** The framework's three easing curves (standard, decelerate, accelerate), known to the host by id 7, 8 and 9. */
class FirstCurveInterpolator : PathInterpolator(0.4f, 0f, 0.2f, 1f)

class SecondCurveInterpolator : PathInterpolator(0f, 0f, 0.2f, 1f)

class ThirdCurveInterpolator : PathInterpolator(0.4f, 0f, 1f, 1f)
