package app.bluetooth

/** Visitor of the profile actions: accept connects the profile, dispatch disconnects it. */
interface ProfileHandler {
    fun connect(profile: ProfileAction)

    fun disconnect(profile: ProfileAction)

    fun onAccept(profile: ProfileAction) = connect(profile)

    fun onDispatch(profile: ProfileAction) = disconnect(profile)
}
