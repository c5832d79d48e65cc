/*
 * Hands out consecutive integer codes from a private counter and exposes some of them in two ways:
 * named read-only properties and getCodeN functions. Both read the same companion fields, so
 * viewCode and getCodeBase() are both 0, and layout and getCode1() are both 1.
 */
package app.intent

abstract class EventCodes {
    companion object {
        // Codes are assigned in declaration order, starting at 0.
        private var nextCode: Int = 0
        /**
         * Post-increment returns the old value, so codeBase is 0, code1 is 1 and so on up to
         * code17 at 17, leaving nextCode at 18. Inserting or reordering a declaration renumbers
         * every code after it.
         */
        private val codeBase: Int = nextCode++
        private val code1: Int = nextCode++
        private val code2: Int = nextCode++
        private val code3: Int = nextCode++
        private val code4: Int = nextCode++
        private val code5: Int = nextCode++
        private val code6: Int = nextCode++
        private val code7: Int = nextCode++
        private val code8: Int = nextCode++
        private val code9: Int = nextCode++
        private val code10: Int = nextCode++
        private val code11: Int = nextCode++
        private val code12: Int = nextCode++
        private val code13: Int = nextCode++
        private val code14: Int = nextCode++
        private val code15: Int = nextCode++
        private val code16: Int = nextCode++
        private val code17: Int = nextCode++

        // Kind codes of the card JSON objects, by the builder class that writes them.
        val viewCode: Int get() = codeBase
        val layout: Int get() = code1
        val packageLayout: Int get() = code2
        val pagerControllerCode: Int get() = code3
        /**
         * The named kinds are not consecutive: callMethod reads code5, pendingIntent code7, intent
         * code10 and animatorCode code17. Their values are therefore 5, 7, 10 and 17.
         */
        val callMethod: Int get() = code5
        val pendingIntent: Int get() = code7
        val intent: Int get() = code10
        val bundle: Int get() = code11
        val param: Int get() = code12
        val invoke: Int get() = code13
        val animatorCode: Int get() = code17

        fun getCodeBase(): Int {
            return codeBase
        }

        fun getCode1(): Int {
            return code1
        }

        fun getCode2(): Int {
            return code2
        }

        fun getCode3(): Int {
            return code3
        }

        fun getCode5(): Int {
            return code5
        }

        fun getCode6(): Int {
            return code6
        }

        fun getCode7(): Int {
            return code7
        }

        fun getCode10(): Int {
            return code10
        }

        fun getCode11(): Int {
            return code11
        }

        fun getCode12(): Int {
            return code12
        }

        fun getCode13(): Int {
            return code13
        }

        fun getCode14(): Int {
            return code14
        }

        fun getCode17(): Int {
            return code17
        }
    }
}
