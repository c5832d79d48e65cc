/*
 * Parses a preferences map from a stream in a companion function and turns protobuf parse failures
 * into CorruptionException, so an unreadable file shows up as one exception type.
 */
package datastore

import androidx.datastore.core.CorruptionException
import androidx.datastore.preferences.PreferencesProto
import androidx.datastore.preferences.protobuf.InvalidProtocolBufferException
import java.io.InputStream

/**
 * Reads the preferences proto from a stream.
 */
abstract class PreferencesSerializer {

    companion object {

        @Throws(CorruptionException::class)
        fun readFrom(input: InputStream): PreferencesProto.PreferenceMap {
            try {
                return PreferencesProto.PreferenceMap.parseFrom(input)
            } catch (exception: InvalidProtocolBufferException) {
                // The protobuf error is kept as the cause.
                throw CorruptionException("Unable to parse preferences proto.", exception)
            }
        }
    }
}
