/*
 * Models one event that Jackson reads from JSON, and carries it between Android components as a
 * Parcelable. JsonProperty maps the snake_case fields, and the enums match on their lowercase
 * value strings. writeToParcel and Creator.createFromParcel must keep the same field order, with
 * the nested LocationInfo writing and reading its own two strings in the middle. Helper methods
 * derive display and lookup values from site, uid and createAt.
 */
package com.zendavel.qnapauthenticator.qcloud.api.data

import android.content.res.Resources
import android.os.Parcel
import android.os.Parcelable
import com.fasterxml.jackson.annotation.JsonEnumDefaultValue
import com.fasterxml.jackson.annotation.JsonProperty
import com.fasterxml.jackson.annotation.JsonValue
import java.text.DateFormat
import java.util.Date

/**
 * Every parameter has a default, so QCloudEvent() builds an empty event with site Global,
 * verifyType None and createAt set to the moment of construction.
 */
data class QCloudEvent (
    val uid : String = "",
    val qid : String = "",
    val token : String = "",
    val issuer : String = "",
    val site : Site = Site.Global,

    @JsonProperty("is_binding")
    val isBinding : Boolean = false,

    @JsonProperty("verify_type")
    val verifyType : VerifyType = VerifyType.None,

    @JsonProperty("remote_ip")
    val remoteIp : String = "",

    val location : LocationInfo = LocationInfo(),

    @JsonProperty("user_agent")
    val userAgent : String = "",

    @JsonProperty("created_at")
    val createAt : Date = Date(),

    @JsonProperty("reg_id")
    val regId : String = "",

    @JsonProperty("reg_key")
    val regKey : String = "",

    val passcode : String = ""
) : Parcelable {

    /**
     * JSON uses value, such as "china", while the parcel uses name, such as "China". The default
     * marker only takes effect if the mapper is set to read unknown enum values as the default.
     */
    enum class Site(@get:JsonValue val value: String) {
        @JsonEnumDefaultValue
        Global("global"),
        China("china");
    }

    enum class VerifyType(@get:JsonValue val value: String) {
        @JsonEnumDefaultValue
        None("none"),
        Qrcode("qrcode"),
        Approval("approval"),
        Verification("verification");
    }

    data class LocationInfo (
        val country : String = "",
        val city : String = "",
    ) : Parcelable {
        companion object {
            @JvmField
            val CREATOR: Parcelable.Creator<LocationInfo> = Creator()
        }

        class Creator : Parcelable.Creator<LocationInfo> {
            /**
             * Reads country then city, the same order writeToParcel writes them; a null string
             * here throws.
             */
            override fun createFromParcel(source: Parcel): LocationInfo {
                return LocationInfo(
                    source.readString()!!,
                    source.readString()!!
                )
            }
            override fun newArray(size: Int) = arrayOfNulls<LocationInfo>(size)
        }

        override fun toString() : String {
            // City comes first, so city "Paris" and country "France" give "Paris,France".
            return "$city,$country"
        }

        override fun describeContents() = 0

        override fun writeToParcel(dest: Parcel,flags: Int) {
            dest.writeString(country)
            dest.writeString(city)
        }

    }

    /**
     * Declared outside the constructor, so equals, copy and toString ignore it, and writeToParcel
     * does not write it.
     */
    var verifyCode = ""

    fun getReceivedTimeString(res: Resources) : String {
        // Formats createAt with medium date and time styles in the locale of the given resources'
        // configuration.
        return DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM,res.configuration.locale).format(createAt)
    }

    fun getRegion() : Int {
        // China maps to 1 and the other site, Global, maps to 0.
        return if (site == Site.China) 1 else 0
    }

    fun getLoginRequestUUID() : String {
        // Joins uid and createAt in epoch milliseconds with no separator, so uid "u1" at 1000
        // gives "u11000".
        return uid + createAt.time
    }

    companion object {
        /**
         * Holds qid wrapped in double quotes, as the key appears in JSON text.
         */
        const val IDENTIFY_KEYWORD = "\"qid\""

        @JvmField
        val CREATOR: Parcelable.Creator<QCloudEvent> = Creator()
    }

    class Creator : Parcelable.Creator<QCloudEvent> {
        override fun createFromParcel(source: Parcel): QCloudEvent {
            // Arguments follow constructor order, which is the order writeToParcel writes. The
            // enums come back through valueOf on their names, and isBinding from a nonzero int.
            return QCloudEvent(
                source.readString()!!,
                source.readString()!!,
                source.readString()!!,
                source.readString()!!,
                Site.valueOf(source.readString()!!),
                source.readInt() != 0,
                VerifyType.valueOf(source.readString()!!),
                source.readString()!!,
                LocationInfo.CREATOR.createFromParcel(source),
                source.readString()!!,
                source.readSerializable() as Date,
                source.readString()!!,
                source.readString()!!,
                source.readString()!!,
            )
        }
        override fun newArray(size: Int): Array<QCloudEvent?> {
            return arrayOfNulls(size)
        }
    }

    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(uid)
        dest.writeString(qid)
        dest.writeString(token)
        dest.writeString(issuer)
        dest.writeString(site.name)
        dest.writeInt(if (isBinding) 1 else 0)
        dest.writeString(verifyType.name)
        dest.writeString(remoteIp)
        location.writeToParcel(dest, flags)
        dest.writeString(userAgent)
        // The Date goes through Java serialization, and createFromParcel reads it back with
        // readSerializable and a cast.
        dest.writeSerializable(createAt)
        dest.writeString(regId)
        dest.writeString(regKey)
        dest.writeString(passcode)
    }
}
