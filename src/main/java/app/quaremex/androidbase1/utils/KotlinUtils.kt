/*
 * Helpers that turn labels between underscore and spaced, capitalized forms, flatten multi-line
 * text and build a file URI string, plus shared constants for links, contact addresses, package
 * names and the file provider authority.
 */
package app.quaremex.androidbase1.utils

import android.net.Uri
import java.io.File
import java.util.Locale

fun String.toUriString(): String {
    return Uri.fromFile(File(this)).toString()
}

/**
 * Trims first so outer spaces don't turn into underscores; each inner space becomes one
 * underscore, e.g. " My Card " gives "my_card".
 */
fun String.toUnderScoreAndLowerCase() =
    this.trim().toLowerCase(Locale.getDefault()).replace(" ", "_")

/**
 * Capitalizes only the first letter of each underscore-separated piece, so "my_card" gives "My
 * Card" while "MY_CARD" keeps its capitals.
 */
fun String.toCaptialize() = kotlin.run {
    val str = this.trim().split("_")
    if (str.isEmpty())
        this.capitalize()
    else
        str.joinToString(separator = " ") { it.capitalize() }
}

// Joins the lines with a literal backslash-n instead of a real line break
fun CharSequence.toMultiLineString() = this.toString().split("\n").run {
    if (this.isEmpty())
        ""
    else
        this.joinToString(separator = """\n""")
}

/**
 * Unlike toCaptialize, this lowercases each piece before capitalizing and does not trim, e.g.
 * "MY_CARD" gives "My Card".
 */
fun String.toCaptalizeAndSpace(splitter: String = "_") =
    this.split(splitter).let {
        if (it.isEmpty())
            ""
        else
            it.joinToString(separator = " ") { value ->
                value.toLowerCase(Locale.getDefault()).capitalize()
            }
    }

const val dynamicLinkBase = "https://i.sample-app.example/"
const val quaremexWeb = "https://sample-app.example/?ref=sampleappAndroid"
const val quaremexTos = "https://sample-app.example/terms.html"
const val quaremexPrivacyPolicy = "https://sample-app.example/privacy.html"
const val quaremexFb = "https://www.facebook.com/SampleApp/"
const val quaremexInsta = "https://instagram.com/sampleapp"
const val quaremexContactUsEmail = "contact@sample-app.example"
const val quaremexTemplateEmail = "templates@sample-app.example"
const val quaremexBusinessEmail = "biz@sample-app.example"
const val TempMediaFilePrefix: String = "TempMediaFile"

const val ANDROID_FILE_PROVIDER_AUTHORITY = "app.quaremex.androidbase1.provider"
const val ANDROID_APP_PACKAGE = "app.quaremex.androidbase1"
const val iosPackage: String = "app.quaremex.iosbase1"
const val iosAppStoreId: String = "YOUR_IOS_APP_STORE_ID"


const val MIN_REFERRAL_POINT_TO_REDEEM = 10

const val TRACE_ENABLED_NEVER = false
const val TRACE_ENABLED_DEBUG_ONLY = false
const val TRACE_ENABLED_ALWAYS = true

/**
 * Built at compile time from ANDROID_APP_PACKAGE, as is quaremexBetaUrl, so both follow a change
 * to that constant.
 */
const val quaremexPlayStoreLink: String =
    "https://play.google.com/store/apps/details?id=$ANDROID_APP_PACKAGE"

const val packageUnknown = "unknown"
const val whatsappPackage = "com.whatsapp"
const val instagramPackage = "com.instagram.android"
const val quaremexBetaUrl = "https://play.google.com/apps/testing/$ANDROID_APP_PACKAGE"

const val quaremexDefaultReferralLink = "https://i.sample-app.example/wMv3"
