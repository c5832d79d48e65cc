/*
 * Maps devices to pairs of drawable resource ids: index 0 is the normal image and index 1 is the
 * aod variant. Generic Bluetooth devices are resolved by DeviceType, and peripherals further by
 * BluetoothClass. The phone's own image is picked from feature flags. Accessories are resolved in
 * two steps: a model id string becomes a Product through the ProductModel tables, then the Product
 * and an EarSide select a side-specific pair. Each icon method returns a two-element list, and the
 * only stored value is the lazily read brand name.
 */
package app.device2

import android.bluetooth.BluetoothClass
import com.taltato.hearthstone.R
import com.taltato.hearthstone.common.ReflectUtils
import config.FeatureFlags
import app.bluetooth.model.DeviceType

object DeviceIcons {
    /**
     * Only iconsForDeviceCategory calls this, and only for PERIPHERAL. A null class gives a null
     * deviceClass, which matches no branch and falls to the uncategorised pair. Any peripheral
     * class other than pointing or the two keyboard classes falls there too.
     */
    private fun iconsForBluetoothClass(bc: BluetoothClass?): List<Int> {
        val deviceClass = bc?.deviceClass
        return when (deviceClass) {
            // peripheral: pointing device
            BluetoothClass.Device.PERIPHERAL_POINTING -> listOf(
                R.drawable.device_mouse,
                R.drawable.aod_device_mouse
            )

            // peripheral: keyboard, keyboard with pointing device
            BluetoothClass.Device.PERIPHERAL_KEYBOARD,
            BluetoothClass.Device.PERIPHERAL_KEYBOARD_POINTING
            -> listOf(R.drawable.device_keyboard, R.drawable.aod_device_keyboard)

            else -> listOf(R.drawable.device_uncategorised, R.drawable.aod_device_uncategorised)
        }
    }

    /**
     * Read once, on first access, by calling android.os.SystemProperties.get(String) through
     * reflection with the key ro.product.brand_device_name. runCatching catches any exception from
     * the class lookup, method lookup or invocation and turns it into an empty string. The result
     * is null only if the call returns something that is not a String. Because lazy caches the
     * value, a property change after the first read is not seen.
     */
    val deviceBrandName: String? by lazy {
        kotlin.runCatching {
            ReflectUtils.forName("android.os.SystemProperties")
                .getMethod("get", String::class.java)
                .invoke(null, "ro.product.brand_device_name") as? String
        }.getOrElse { "" }
    }

    /**
     * Checks deviceType first and reads bc only for PERIPHERAL, so a keyboard reported as COMPUTER
     * still gets the computer pair. A null deviceType, or any type without a branch, gets the
     * uncategorised pair. PHONE returns the default phone pair and does not consult
     * iconsForPhoneTheme.
     */
    fun iconsForDeviceCategory(deviceType: DeviceType?, bc: BluetoothClass?): List<Int> {
        return when (deviceType) {
            DeviceType.COMPUTER -> listOf(R.drawable.device_computer, R.drawable.aod_device_computer)

            DeviceType.PERIPHERAL -> iconsForBluetoothClass(bc)

            DeviceType.WEARABLE -> listOf(R.drawable.device_wearable, R.drawable.aod_device_wearable)

            DeviceType.TOY -> listOf(R.drawable.device_toy, R.drawable.aod_device_toy)

            DeviceType.PHONE -> listOf(R.drawable.device_phone_default, R.drawable.aod_device_phone_default)

            DeviceType.AUDIO_VIDEO -> listOf(R.drawable.device_audio_video, R.drawable.aod_device_audio_video)

            DeviceType.HEALTH -> listOf(R.drawable.device_health, R.drawable.aod_device_health)

            DeviceType.IMAGING -> listOf(R.drawable.device_imaging, R.drawable.aod_device_imaging)

            else -> listOf(R.drawable.device_uncategorised, R.drawable.aod_device_uncategorised)
        }
    }

    /**
     * Flags are tested top to bottom and the first enabled one wins. For example, with both
     * NTF_ASTEROIDS_PLUS and NTF_ASTEROIDS on, the _pro pair is returned. Reordering the branches
     * therefore changes the result whenever several flags are on. With no flag enabled, the
     * default phone pair is returned, the same pair iconsForDeviceCategory gives for PHONE.
     */
    fun iconsForPhoneTheme(): List<Int> {
        return when {
            FeatureFlags.isEnabled("NTF_SPACEWAR") -> listOf(
                R.drawable.device_phone_spacewar,
                R.drawable.aod_device_phone_spacewar
            )

            FeatureFlags.isEnabled("NTF_PONG") -> listOf(
                R.drawable.device_phone_pong,
                R.drawable.aod_device_phone_pong
            )

            FeatureFlags.isEnabled("NTF_PACMAN") -> listOf(
                R.drawable.device_phone_23111,
                R.drawable.aod_device_phone_23111
            )

            FeatureFlags.isEnabled("NTF_TETRIS") -> listOf(
                R.drawable.device_phone_23114,
                R.drawable.aod_device_phone_23114
            )

            FeatureFlags.isEnabled("NTF_ASTEROIDS_PLUS") -> listOf(
                R.drawable.device_phone_24111_pro,
                R.drawable.aod_device_phone_24111_pro
            )

            FeatureFlags.isEnabled("NTF_ASTEROIDS") -> listOf(
                R.drawable.device_phone_24111,
                R.drawable.aod_device_phone_24111
            )

            // From here on, the second resource uses an _aod suffix instead of an aod_ prefix, but
            // the order within the pair stays normal first, aod second.
            FeatureFlags.isEnabled("NTF_PJ_GX") -> listOf(
                R.drawable.device_phone_24121t,
                R.drawable.device_phone_24121t_aod,
            )

            FeatureFlags.isEnabled("NTF_GALAGA") -> listOf(
                R.drawable.device_phone_24121,
                R.drawable.device_phone_24121_aod,
            )

            FeatureFlags.isEnabled("NTF_PJ_ME") -> listOf(
                R.drawable.device_phone_23112,
                R.drawable.device_phone_23112_aod,
            )

            else -> listOf(R.drawable.device_phone_default, R.drawable.aod_device_phone_default)
        }
    }

    /**
     * Each constant ties a Product to the model id strings that identify it. productForModel
     * searches these lists in declaration order, so an id listed under two constants would resolve
     * to the earlier one. OTHERS has an empty list and so can never be matched by that search; it
     * is reached only as the fallback.
     */
    enum class ProductModel(val product: Product, val modelId: List<String>) {
        MODEL_EAR1(Product.EAR1, listOf("31D53D", "624011")),
        MODEL_EAR2(Product.EAR2, listOf("DEE8C0", "ACC520")),
        MODEL_EAR2_PRO(Product.EAR2_PRO, listOf("FEB1C7", "A20444")),
        MODEL_EAR_STICK(Product.EAR_STICK, listOf("1016DD")),
        MODEL_BUDS_PRO(Product.BUDS_PRO, listOf("ADD2C4", "2EB1CA", "5F8F82")),
        MODEL_BUDS_PRO2(Product.BUDS_PRO2, listOf("F29566", "CA36A6", "A7B220")),
        MODEL_BUDS(Product.BUDS, listOf("150A27", "ACCE54", "D35E18")),
        MODEL_NECKBAND(Product.NECKBAND, listOf("AE35FD", "26C190", "4DFC4A")),
        /**
         * productForModel matches the three watch lists anywhere inside the given string rather
         * than exactly, e.g. "ab82D5BB72" resolves to WATCH1.
         */
        MODEL_WATCH_1(Product.WATCH1, listOf("82D5BB72", "2195045234")),
        MODEL_WATCH_2(Product.WATCH2, listOf("34F72851", "888612945")),
        MODEL_WATCH_3(Product.WATCH3, listOf("335BBD62")),
        MODEL_EAR_A(Product.EAR_A, listOf("5E3FBC", "03464E", "8B6380", "839E9A", "404D6D", "C34F3B")),
        MODEL_FLAAFFY(Product.FLAAFFY, listOf("FC3AAF", "CC3444")),
        MODEL_CMF_BUDS2(Product.CMF_BUDS2, listOf("19EF24", "FF2AB0", "D9AB5D")),
        MODEL_CMF_BUDS2_PLUS(Product.CMF_BUDS2_PLUS, listOf("5C587F", "4AEB6E")),
        MODEL_CMF_BUDS2A(Product.CMF_BUDS2A, listOf("70F8E3", "ED5412", "509CAE")),
        MODEL_HEADPHONE1(Product.HEADPHONE1, listOf("2D6FDA", "C19ECD")),
        MODEL_HEADPHONE_PRO(Product.HEADPHONE_PRO, listOf("1EFB39", "73C9EB", "563DA5")),
        MODEL_EAR3(Product.EAR3, listOf("C1EBFD", "7D46E5")),

        OTHERS(Product.OTHERS, emptyList());

        /**
         * A named companion, so its functions can be called as
         * ProductModel.iconsForProductSide(...) or
         * ProductModel.ProductLookup.iconsForProductSide(...). Product and EarSide are nested here
         * and act both as lookup results and as branch keys.
         */
        companion object ProductLookup {

            /**
             * Adding a value here requires a new branch in iconsForProductSide. That when is used
             * as an expression with no else, so it must cover every Product or the code will not
             * compile.
             */
            enum class Product {
                EAR1,
                EAR2,
                EAR2_PRO,
                EAR_STICK,
                BUDS_PRO,
                BUDS_PRO2,
                BUDS,
                NECKBAND,
                EAR_A,

                WATCH1,
                WATCH2,
                FLAAFFY,

                CMF_BUDS2,
                CMF_BUDS2_PLUS,
                CMF_BUDS2A,

                WATCH3,
                HEADPHONE1,
                HEADPHONE_PRO,
                EAR3,
                OTHERS
            }

            /**
             * Products with a single whole-device image (neckband, both headphones, all watches)
             * have a picture only for BOTH and return -1 pairs for LEFT, RIGHT and CASE.
             */
            enum class EarSide {
                LEFT, RIGHT, CASE, BOTH
            }

            /**
             * True when any listed id occurs inside str. The equality test is already covered by
             * contains, so matching is effectively by substring. An empty list gives false.
             */
            private fun containsModelId(list: List<String>, str: String): Boolean {
                return list.any { str.contains(it) || str == it }
            }

            /**
             * Order matters here. The three watch lists are tested first with substring matching,
             * so an id that embeds a watch id resolves to that watch before the exact scan runs.
             * The scan then walks entries in declaration order and returns the first constant
             * whose list contains modelId exactly. For example, "150A27" gives BUDS, but
             * "150A27-1" gives OTHERS.
             */
            private fun productForModel(modelId: String?): Product {
                // A null id cannot match any list and goes straight to the fallback.
                if (modelId == null) {
                    return Product.OTHERS
                }

                if (containsModelId(MODEL_WATCH_1.modelId, modelId)) {
                    return Product.WATCH1
                }
                if (containsModelId(MODEL_WATCH_2.modelId, modelId)) {
                    return Product.WATCH2
                }
                if (containsModelId(MODEL_WATCH_3.modelId, modelId)) {
                    return Product.WATCH3
                }

                // entries is the enum's own ordered list. OTHERS comes last with an empty list, so
                // it never matches here.
                for (item in entries) {
                    if (item.modelId.contains(modelId)) {
                        return item.product
                    }
                }

                return Product.OTHERS
            }

            /**
             * Used only for OTHERS. After setup, only BOTH gets a picture (the same audio/video
             * pair that iconsForDeviceCategory uses), and single sides get -1 pairs. Before setup,
             * every side gets its own default ear picture.
             */
            private fun iconsForUnknownProduct(hasBeenSetup: Boolean, side: EarSide): List<Int> {
                // -1 fills both slots for a side with no picture. It is returned as is, so a
                // caller must check for it before using the value as a drawable id.
                val na = -1
                if (hasBeenSetup) {
                    return when (side) {
                        EarSide.BOTH -> listOf(R.drawable.device_audio_video, R.drawable.aod_device_audio_video)
                        else -> listOf(na, na)
                    }
                }
                return when (side) {
                    EarSide.LEFT -> listOf(
                        R.drawable.device_default_ear_left,
                        R.drawable.aod_device_default_ear_left
                    )

                    EarSide.RIGHT -> listOf(
                        R.drawable.device_default_ear_right,
                        R.drawable.aod_device_default_ear_right
                    )

                    EarSide.CASE -> listOf(
                        R.drawable.device_default_ear_case,
                        R.drawable.aod_device_default_ear_case
                    )

                    EarSide.BOTH -> listOf(
                        R.drawable.device_default_ear,
                        R.drawable.aod_device_default_ear
                    )
                }
            }

            /**
             * Resolves modelId to a Product with productForModel, then picks the pair by product
             * and side. connected only affects WATCH1, WATCH2 and WATCH3, and
             * hearthstoneHasBeenSetup only affects OTHERS; every other product ignores both. For
             * example, modelId "AE35FD" with LEFT gives the -1 pair, while with BOTH it gives the
             * neckband pair.
             */
            fun iconsForProductSide(
                modelId: String?,
                side: EarSide,
                hearthstoneHasBeenSetup: Boolean,
                connected: Boolean = true,
            ): List<Int> {
                // Same -1 marker as in iconsForUnknownProduct, used for sides a product has no
                // picture for.
                val na = -1
                val product = productForModel(modelId)
                // Each inner when over EarSide either lists all four sides or uses else to return
                // the -1 pair. As a result, every product and side combination yields a
                // two-element list.
                return when (product) {
                    Product.NECKBAND -> when (side) {
                        EarSide.BOTH -> listOf(
                            R.drawable.device_nothingx_neckband,
                            R.drawable.aod_device_nothingx_neckband
                        )

                        else -> listOf(na, na)
                    }

                    Product.EAR_STICK -> when (side) {
                        EarSide.LEFT -> listOf(
                            R.drawable.device_nothingx_earstick_left,
                            R.drawable.aod_device_nothingx_earstick_left,
                        )

                        EarSide.RIGHT -> listOf(
                            R.drawable.device_nothingx_earstick_right,
                            R.drawable.aod_device_nothingx_earstick_right,
                        )

                        EarSide.BOTH -> listOf(
                            R.drawable.device_nothingx_earstick,
                            R.drawable.aod_device_nothingx_earstick
                        )

                        EarSide.CASE -> listOf(
                            R.drawable.device_nothingx_earstick_case,
                            R.drawable.aod_device_nothingx_earstick_case,
                        )
                    }

                    // These four products share one image set, so the result does not show which
                    // of them matched.
                    Product.EAR1,
                    Product.EAR2,
                    Product.EAR2_PRO,
                    Product.EAR3 -> when (side) {
                        EarSide.LEFT -> listOf(
                            R.drawable.device_nothingx_ear1n2_left,
                            R.drawable.aod_device_nothingx_ear1n2_left,
                        )

                        EarSide.RIGHT -> listOf(
                            R.drawable.device_nothingx_ear1n2_right,
                            R.drawable.aod_device_nothingx_ear1n2_right,
                        )

                        EarSide.BOTH -> listOf(
                            R.drawable.device_nothingx_ear1n2,
                            R.drawable.aod_device_nothingx_ear1n2,
                        )

                        EarSide.CASE -> listOf(
                            R.drawable.device_nothingx_ear1n2_case,
                            R.drawable.aod_device_nothingx_ear1n2_case,
                        )
                    }

                    Product.EAR_A -> when (side) {
                        EarSide.LEFT -> listOf(
                            R.drawable.device_nothingx_eara_left,
                            R.drawable.aod_device_nothingx_eara_left
                        )

                        EarSide.RIGHT -> listOf(
                            R.drawable.device_nothingx_eara_right,
                            R.drawable.aod_device_nothingx_eara_right
                        )

                        EarSide.BOTH -> listOf(
                            R.drawable.device_nothingx_eara_both,
                            R.drawable.aod_device_nothingx_eara_both
                        )

                        EarSide.CASE -> listOf(
                            R.drawable.device_nothingx_eara_case,
                            R.drawable.aod_device_nothingx_eara_case
                        )
                    }

                    Product.BUDS_PRO -> when (side) {
                        EarSide.LEFT -> listOf(
                            R.drawable.device_nothingx_budspro_left,
                            R.drawable.aod_device_nothingx_budspro_left
                        )

                        EarSide.RIGHT -> listOf(
                            R.drawable.device_nothingx_budspro_right,
                            R.drawable.aod_device_nothingx_budspro_right
                        )

                        EarSide.BOTH -> listOf(
                            R.drawable.device_nothingx_budspro,
                            R.drawable.aod_device_nothingx_budspro
                        )

                        EarSide.CASE -> listOf(
                            R.drawable.device_nothingx_budspro_case,
                            R.drawable.aod_device_nothingx_budspro_case
                        )
                    }

                    // The headphones have only a whole-device picture, so any side other than BOTH
                    // returns the -1 pair.
                    Product.HEADPHONE1 -> when (side) {
                        EarSide.BOTH -> listOf(
                            R.drawable.device_nothingx_23251,
                            R.drawable.device_nothingx_23251_aod
                        )

                        else -> listOf(na, na)
                    }

                    Product.HEADPHONE_PRO -> when (side) {
                        EarSide.BOTH -> listOf(
                            R.drawable.device_nothingx_24211,
                            R.drawable.device_nothingx_24211_aod
                        )

                        else -> listOf(na, na)
                    }

                    // BUDS reuses the BUDS_PRO images for LEFT, RIGHT and BOTH and differs only in
                    // its CASE image.
                    Product.BUDS -> when (side) {
                        EarSide.LEFT -> listOf(
                            R.drawable.device_nothingx_budspro_left,
                            R.drawable.aod_device_nothingx_budspro_left
                        )

                        EarSide.RIGHT -> listOf(
                            R.drawable.device_nothingx_budspro_right,
                            R.drawable.aod_device_nothingx_budspro_right
                        )

                        EarSide.BOTH -> listOf(
                            R.drawable.device_nothingx_budspro,
                            R.drawable.aod_device_nothingx_budspro
                        )

                        EarSide.CASE -> listOf(
                            R.drawable.device_nothingx_buds_case,
                            R.drawable.aod_device_nothingx_buds_case
                        )
                    }

                    Product.BUDS_PRO2 -> when (side) {
                        EarSide.LEFT -> listOf(
                            R.drawable.device_nothingx_budspro2_left,
                            R.drawable.aod_device_nothingx_budspro2_left
                        )

                        EarSide.RIGHT ->
                            listOf(
                                R.drawable.device_nothingx_budspro2_right,
                                R.drawable.aod_device_nothingx_budspro2_right
                            )

                        EarSide.BOTH -> listOf(
                            R.drawable.device_nothingx_budspro2,
                            R.drawable.aod_device_nothingx_budspro2
                        )

                        EarSide.CASE -> listOf(
                            R.drawable.device_nothingx_budspro2_case,
                            R.drawable.aod_device_nothingx_budspro2_case
                        )
                    }

                    Product.FLAAFFY -> when (side) {
                        EarSide.LEFT -> listOf(
                            R.drawable.device_nothingx_flaaffy_left,
                            R.drawable.aod_device_nothingx_flaaffy_left
                        )

                        EarSide.RIGHT -> listOf(
                            R.drawable.device_nothingx_flaaffy_right,
                            R.drawable.aod_device_nothingx_flaaffy_right
                        )

                        EarSide.BOTH -> listOf(
                            R.drawable.device_nothingx_flaaffy_both,
                            R.drawable.aod_device_nothingx_flaaffy_both
                        )

                        EarSide.CASE -> listOf(
                            R.drawable.device_nothingx_flaaffy_case,
                            R.drawable.aod_device_nothingx_flaaffy_case
                        )
                    }

                    // CMF_BUDS2 has its own image set, while the next branch gives CMF_BUDS2_PLUS
                    // and CMF_BUDS2A one shared set.
                    Product.CMF_BUDS2 -> when (side) {
                        EarSide.LEFT -> listOf(
                            R.drawable.device_nothingx_cmf_24232_left,
                            R.drawable.device_nothingx_cmf_24232_left_aod,
                        )

                        EarSide.RIGHT -> listOf(
                            R.drawable.device_nothingx_cmf_24232_right,
                            R.drawable.device_nothingx_cmf_24232_right_aod,
                        )

                        EarSide.BOTH -> listOf(
                            R.drawable.device_nothingx_cmf_24232_both,
                            R.drawable.device_nothingx_cmf_24232_both_aod,
                        )

                        EarSide.CASE -> listOf(
                            R.drawable.device_nothingx_cmf_24232_case,
                            R.drawable.device_nothingx_cmf_24232_case_aod,
                        )
                    }

                    Product.CMF_BUDS2_PLUS,
                    Product.CMF_BUDS2A
                    -> when (side) {
                        EarSide.LEFT -> listOf(
                            R.drawable.device_nothingx_cmf_24241_left,
                            R.drawable.device_nothingx_cmf_24241_left_aod,
                        )

                        EarSide.RIGHT -> listOf(
                            R.drawable.device_nothingx_cmf_24241_right,
                            R.drawable.device_nothingx_cmf_24241_right_aod,
                        )

                        EarSide.BOTH -> listOf(
                            R.drawable.device_nothingx_cmf_24241_both,
                            R.drawable.device_nothingx_cmf_24241_both_aod,
                        )

                        EarSide.CASE -> listOf(
                            R.drawable.device_nothingx_cmf_24241_case,
                            R.drawable.device_nothingx_cmf_24241_case_aod,
                        )
                    }

                    // For watches, connected switches between the normal pair and the _disconnect
                    // pair. It defaults to true, so a caller that omits it always gets the
                    // connected image.
                    Product.WATCH1 -> when (side) {
                        EarSide.BOTH ->
                            if (connected)
                                listOf(
                                    R.drawable.device_wearable,
                                    R.drawable.aod_device_wearable
                                )
                            else
                                listOf(
                                    R.drawable.device_watch_disconnect,
                                    R.drawable.aod_device_watch_disconnect,
                                )

                        else -> listOf(na, na)
                    }

                    // WATCH2 and WATCH3 share the watch_pro pairs, which are separate from
                    // WATCH1's wearable pair.
                    Product.WATCH2,
                    Product.WATCH3 -> when (side) {
                        EarSide.BOTH ->
                            if (connected)
                                listOf(
                                    R.drawable.device_watch_pro,
                                    R.drawable.aod_device_watch_pro
                                )
                            else
                                listOf(
                                    R.drawable.device_watch_pro_disconnect,
                                    R.drawable.aod_device_watch_pro_disconnect,
                                )

                        else -> listOf(na, na)
                    }

                    // Null and unmatched ids land here, and their result depends on setup state
                    // and side, never on connected.
                    Product.OTHERS -> iconsForUnknownProduct(
                        hearthstoneHasBeenSetup,
                        side
                    )
                }
            }

            /**
             * True only when modelId does not contain a watch id and exactly equals a neckband id.
             * Neckband ids are never matched by substring, and a null id gives false.
             */
            fun isNeckband(modelId: String?): Boolean {
                return productForModel(modelId) == Product.NECKBAND
            }
        }
    }
}
