package t7

class a_2(private val _koin: o7.a_2) {

    /**
     * Plain HashMap: allows null keys and values, no synchronization.
     */
    private val b = HashMap<Any, Any?>()

}
