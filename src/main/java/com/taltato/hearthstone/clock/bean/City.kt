/*
 * Models a city for a time-zone list, serialized by Gson through the constant field names and
 * passed between components as a Parcelable. Search compares a query against a lazily built
 * uppercase name with separators stripped. Two comparators order cities by numeric index, then by
 * index string or by area, using the default-locale Collator.
 */
package com.taltato.hearthstone.clock.bean

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName
import java.text.Collator

/**
 * A city with its index, area and time zone
 */
data class City(
    @field:SerializedName(ID) val id: String?,
    @field:SerializedName(INDEX) val index: Int,
    @field:SerializedName(INDEX_STRING) val indexString: String?,
    @field:SerializedName(CITY) val city: String,
    @field:SerializedName(AREA) val area: String,
    @field:SerializedName(TIMEZONE) val timeZone: String
) : Parcelable {

    /**
     * These caches sit in the class body, so the data class leaves them out of equals, hashCode
     * and copy; a copy rebuilds them on first use.
     */
    private var cachedUpperCase: String? = null
    private var cachedNormalized: String? = null

    val upperCaseName: String
        get() {
            if (cachedUpperCase == null) {
                cachedUpperCase = city.uppercase()
            }
            return cachedUpperCase!!
        }

    /**
     * Built from upperCaseName, so "St. John's" becomes "ST. JOHN'S" and then "STJOHNS".
     */
    private val normalizedName: String
        get() {
            if (cachedNormalized == null) {
                cachedNormalized = stripSpecialCharacters(upperCaseName)
            }
            return cachedNormalized!!
        }

    /**
     * Determines if this city's name matches the uppercase query input ignoring spaces, hyphens, and apostrophes
     */
    fun matchesPrefix(upperCaseQueryNoSpecialCharacters: String): Boolean {
        // The caller must already uppercase the query and strip it with stripSpecialCharacters; a
        // raw "st john" never matches "STJOHNS".
        return normalizedName.startsWith(
            upperCaseQueryNoSpecialCharacters
        )
    }

    class IndexComparator : Comparator<City> {
        private val collator: Collator

        /**
         * Compares cities alphabetically by index and then by index string
         */
        override fun compare(city1: City, city2: City): Int {
            // The numeric index decides first, so index 1 sorts before index 2 whatever the
            // strings are; only equal indexes fall through to the collator.
            val compareIndex = city1.index.compareTo(city2.index)
            return if (compareIndex != 0) compareIndex else collator.compare(city1.indexString, city2.indexString)
        }

        init {
            collator = Collator.getInstance()
        }
    }

    class IndexAreaComparator : Comparator<City> {
        private val indexComparator: Comparator<City> = IndexComparator()
        private val collator: Collator
        override fun compare(city1: City, city2: City): Int {
            val compareIndex = indexComparator.compare(city1, city2)
            // The area result is computed every time but only decides the order when the index
            // comparison, including the index string, ties.
            val compareCity = collator.compare(city1.area, city2.area)
            return if (compareIndex != 0) compareIndex else compareCity
        }

        init {
            collator = Collator.getInstance()
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * The field order here must match the reads in createFromParcel.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(id)
        dest.writeInt(index)
        dest.writeString(indexString)
        dest.writeString(city)
        dest.writeString(area)
        dest.writeString(timeZone)
    }

    companion object {
        const val ID = "id"
        const val INDEX = "index"
        const val INDEX_STRING = "indexString"
        const val CITY = "city"
        const val AREA = "area"
        const val TIMEZONE = "timezone"

        /**
         * Removes each character in the class, which holds the range from space through period
         * plus the apostrophe.
         */
        fun stripSpecialCharacters(token: String): String {
            return token.replace("[ -.']".toRegex(), "")
        }

        @JvmField
        val CREATOR: Parcelable.Creator<City> = object : Parcelable.Creator<City> {
            override fun createFromParcel(parcel: Parcel): City {
                // The last three reads are forced non-null because city, area and timeZone are
                // non-null properties; a null string there throws.
                return City(
                    parcel.readString(),
                    parcel.readInt(),
                    parcel.readString(),
                    parcel.readString()!!,
                    parcel.readString()!!,
                    parcel.readString()!!
                )
            }

            override fun newArray(size: Int): Array<City?> {
                return arrayOfNulls(size)
            }
        }
    }
}
