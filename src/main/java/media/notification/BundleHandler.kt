package media.notification

/** A value the media card reads back from a host bundle (track, playing state, position). */
interface BundleHandler
