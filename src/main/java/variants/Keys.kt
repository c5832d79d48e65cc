package variants

// Key holders of the card JSON builders in app.player.

abstract class BundleKeys {
    companion object : Variant
}

abstract class IntentKeys {
    companion object : Variant
}

abstract class InvokeKeys {
    companion object : Variant
}

abstract class LayoutKeys {
    companion object : Variant
}

abstract class PackageLayoutKeys {
    companion object : Variant
}

abstract class ParamKeys {
    companion object : Variant
}

abstract class PendingIntentKeys {
    companion object : Variant
}

abstract class ViewKeys {
    companion object : Variant {
        const val name: String = "type"
        const val label: String = "view_id"
    }
}

abstract class PagerControllerKeys {
    companion object : Variant {
        const val name: String = "type"
        const val label: String = "view_id"
    }
}

abstract class AnimatorKeys {
    companion object : Variant {
        const val name: String = "type"
        const val label: String = "view_id"
    }
}

abstract class CallMethodKeys {
    companion object : Variant {
        const val label: String = "type"
        const val description: String = "layout_id"
        const val name: String = "callback"
        const val code: String = "call_params"
    }
}

abstract class ViewPagerKeys {
    companion object : ExtendedVariant {
        const val code: String = "item_index"
        const val extra: String = "item_view_info"
        const val label: String = "items_info"
        const val description: String = "index"
        const val name: String = "items"
    }
}
