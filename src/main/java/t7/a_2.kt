package t7

class a_2(private val _koin: org.koin.core.Koin) {

    /**
     * Plain HashMap: allows null keys and values, no synchronization.
     */
    private val b = HashMap<Any, Any?>()

}
