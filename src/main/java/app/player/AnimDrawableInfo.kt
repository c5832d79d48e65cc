package app.player

/**
 * Describes the animation drawable a view shows; see [BaseView.setAnimationDrawable].
 */
class AnimDrawableInfo : JsonObjectBase()
