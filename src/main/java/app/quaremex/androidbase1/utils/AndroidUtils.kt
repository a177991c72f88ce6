/*
 * Collects stateless helpers called from activities, fragments and view code: visibility and
 * bottom-sheet setters, activity launch and result helpers, share intents built on FileProvider
 * content URIs, copying between content URIs, app storage and the public DCIM folder, unit
 * conversion, one-shot LiveData observation, and JSON, Bundle and configuration conversion. The
 * functions keep no state of their own; what they share lives in preferences, server configuration
 * and files on disk. The copy helpers take an extension from getFileExtension, which falls back to
 * resolvePath, and saveFileToGallery passes its copy to addFileToMediaStore so the media scanner
 * indexes it. Many failures are logged and returned as an empty string, null or a default value
 * instead of being thrown.
 */
package app.quaremex.androidbase1.utils

import android.app.Activity
import android.app.AlarmManager
import android.app.AlertDialog
import android.app.PendingIntent
import android.content.ContentResolver
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.res.Resources
import android.database.Cursor
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.media.MediaScannerConnection
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.os.Parcelable
import android.provider.MediaStore
import android.text.Spannable
import android.text.SpannableString
import android.util.DisplayMetrics
import android.util.Patterns
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.webkit.MimeTypeMap

import androidx.annotation.AttrRes
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.FileProvider
import androidx.lifecycle.LiveData
import androidx.lifecycle.Observer
import androidx.navigation.NavController
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.SnapHelper

import app.quaremex.androidbase1.FragmentActivity
import app.quaremex.androidbase1.FragmentHolderActivity
import app.quaremex.androidbase1.QuaremexApp
import app.quaremex.androidbase1.NavGraphDirections
import app.quaremex.androidbase1.R
import app.quaremex.androidbase1.space.quaremex.dynamic_view.DynamicViewProject
import app.quaremex.androidbase1.utils.downloadhelper.PRDownloadHelper
import app.quaremex.androidbase1.utils.superadapterconfig.DownloadMediaResolver

import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import com.google.android.exoplayer2.DefaultRenderersFactory
import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.snackbar.Snackbar
import com.google.android.material.textfield.TextInputEditText
import com.google.gson.JsonElement
import com.google.gson.JsonNull
import com.google.gson.JsonObject
import com.google.gson.JsonPrimitive
import com.ravindrabarthwal.superadapter_exoplayer.ExoPlayerPlugin
import com.ravindrabarthwal.superadaptercore.plugins.ItemDecorationPlugin

import java.io.BufferedReader
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.io.Serializable
import java.lang.reflect.Field
import java.text.NumberFormat
import java.text.SimpleDateFormat
import java.util.Currency
import java.util.Date
import java.util.LinkedHashMap
import java.util.Locale
import java.util.UUID

import kotlin.math.abs
import kotlin.system.exitProcess

import org.json.JSONObject

import timber.log.Timber

/**
 * JSON array of two subscription plan cards keyed by sku_id, each with hex colors, a banner, a
 * plan name, a discount badge, three price lines with visible flags and two numeric price factors,
 * and a trial badge; the second card turns off its secondary price line and leaves its period
 * empty.
 */
val defaultSubscriptionItemJson = """[
    {
        "sku_id": "quaremex_subscription_annual",
        "backgroundColor": "#FBBC05",
        "banner": {
            "visible": true,
            "backgroundColor": "#ED8E00",
            "text": {
                "value": "Best Value",
                "color": "#ffffff"
            }
        },
        "plan_name": {
            "value": "Annual Plan",
            "color": "#ffffff"
        },
        "discount": {
            "visible": true,
            "backgroundColor": "#ED8E00",
            "text": {
                "value": "50% off",
                "color": "#ffffff"
            },
            "discount_reason": "New year resolution!"
        },
        "price": {
            "slashed_price": {
                "visible": true
            },
            "primary_price": {
                "visible": true,
                "period": "per month"
            },
            "secondary_price": {
                "visible": true,
                "period": "annually"
            },
            "slashed_price_multiplier": 2.0,
            "primary_price_divisor": 12.0
        },
        "trial": {
            "visible": true,
            "text": {
                "value": "## Free Trial",
                "color": "#ffffff"
            },
            "backgroundColor": "#ED8E00"
        }
    },
    {
        "sku_id": "quaremex_monthly_offer",
        "backgroundColor": "#009362",
        "banner": {
            "visible": true,
            "backgroundColor": "#00724C",
            "text": {
                "value": "Basic",
                "color": "#ffffff"
            }
        },
        "plan_name": {
            "value": "Monthly Plan",
            "color": "#ffffff"
        },
        "discount": {
            "visible": true,
            "backgroundColor": "#00724C",
            "text": {
                "value": "50% off",
                "color": "#ffffff"
            },
            "discount_reason": "New year resolution!"
        },
        "price": {
            "slashed_price": {
                "visible": true
            },
            "primary_price": {
                "visible": true,
                "period": "per month"
            },
            "secondary_price": {
                "visible": false,
                "period": ""
            },
            "slashed_price_multiplier": 2.0,
            "primary_price_divisor": 1.0
        },
        "trial": {
            "visible": true,
            "text": {
                "value": "## Free Trial",
                "color": "#ffffff"
            },
            "backgroundColor": "#00724C"
        }
    }
]"""


/**
 * JSON object for the template purchase dialog: two show flags and three option items told apart
 * by id; the first two secondaryText values each hold one %s placeholder, so formatting them needs
 * one argument, while the watermark text has none.
 */
val templatePurchaseDialogJson = """    {
        "show_template_option": true,
        "show_watermark_option": true,
        "items": [
            {
                "id": "subscription",
                "primaryText": "Checkout Our Plans",
                "secondaryText": "Starting at %s/mo",
                "lottieRes": "",
                "isFormatted": false
            },
            {
                "id": "template",
                "primaryText": "Unlock this Template",
                "secondaryText": "%s for life",
                "lottieRes": "",
                "isFormatted": false
            },
            {
                "id": "watermark",
                "primaryText": "Watch An Ad",
                "secondaryText": "Removes watermark once",
                "lottieRes": "",
                "isFormatted": true
            }
        ]
    }"""

/**
 * The locale sets symbol placement and separators while the ISO 4217 code sets the symbol and
 * fraction digits, e.g. 9.99 with Locale.US and "EUR" gives "€9.99"; Currency.getInstance throws
 * IllegalArgumentException for an unknown code, and nothing here catches it.
 */
fun Number.toCurrencyFormat(locale: Locale = Locale.getDefault(), currency: String): String {
    return NumberFormat.getCurrencyInstance(locale).apply {
        setCurrency(Currency.getInstance(currency))
    }.format(this)
}

/**
 * GONE takes the view out of layout so siblings reclaim its space, unlike invisible(), which hides
 * the view but keeps its size.
 */
fun View.gone() {
    visibility = View.GONE
}

fun View.visible() {
    visibility = View.VISIBLE
}

fun View.invisible() {
    visibility = View.INVISIBLE
}

/**
 * Each of these four setters only assigns a target state, and the behavior then moves the sheet to
 * it.
 */
fun <T: ViewGroup?> BottomSheetBehavior<T>.collapse() {
    state = BottomSheetBehavior.STATE_COLLAPSED
}

fun <T: ViewGroup?> BottomSheetBehavior<T>.expand() {
    state = BottomSheetBehavior.STATE_EXPANDED
}

fun <T: ViewGroup?> BottomSheetBehavior<T>.halfExpand() {
    state = BottomSheetBehavior.STATE_HALF_EXPANDED
}

fun <T: ViewGroup?> BottomSheetBehavior<T>.hide() {
    state = BottomSheetBehavior.STATE_HIDDEN
}

/**
 * The reified type lets the call site name the target class directly, e.g.
 * newIntent<FragmentHolderActivity>(ctx) builds an explicit intent for that activity.
 */
inline fun <reified T> newIntent(context: Context): Intent {
    return Intent(context, T::class.java)
}

/**
 * init runs on the explicit intent before startActivity, so extras and flags must be set inside
 * it; the options bundle goes straight to startActivity.
 */
inline fun <reified T> Context.launchActivity(
    options: Bundle,
    init: Intent.() -> Unit = {}
) {
    val intent = newIntent<T>(this)
    intent.init()
    startActivity(intent, options)
}

/**
 * init builds the result intent that setResult receives; by default the activity finishes so the
 * caller gets the result at once, and finishOnSet = false keeps it open.
 */
fun Activity.sendResult(resultCode: Int = Activity.RESULT_OK, options: Bundle? = null, finishOnSet: Boolean = true, init: Intent.() -> Unit = {}) {
    val intent = Intent().apply { init() }
    setResult(resultCode, intent)
    if (finishOnSet) { finish() }
}

/**
 * With the default requestCode of -1 the platform treats the call like startActivity and no
 * onActivityResult arrives, so a caller that needs a result must pass a non-negative code.
 */
inline fun <reified T> Activity.launchActivity(
    requestCode: Int = -1,
    options: Bundle,
    init: Intent.() -> Unit = {}
) {
    val intent = newIntent<T>(this)
    intent.init()
    startActivityForResult(intent, requestCode, options)
}

fun SnapHelper.getSnapPosition(recyclerView: RecyclerView): Int {
    // Returns NO_POSITION when the list has no layout manager or nothing to snap to yet, for
    // example before the first layout pass.
    val layoutManager = recyclerView.layoutManager ?: return RecyclerView.NO_POSITION
    val snapView = findSnapView(layoutManager) ?: return RecyclerView.NO_POSITION
    return layoutManager.getPosition(snapView)
}

fun RecyclerView.attachSnapHelperWithListener(
    snapHelper: SnapHelper,
    behavior: SnapOnScrollListener.Behavior = SnapOnScrollListener.Behavior.NOTIFY_ON_SCROLL,
    onSnapPositionChangeListener: OnSnapPositionChangeListener
) {
    // The helper is attached before the listener is added; a second call on the same list adds
    // another listener.
    snapHelper.attachToRecyclerView(this)
    val snapOnScrollListener = SnapOnScrollListener(snapHelper, behavior, onSnapPositionChangeListener)
    addOnScrollListener(snapOnScrollListener)
}

/**
 * True when the context is a destroyed activity or not an activity at all.
 * Both FragmentActivity and Activity are derived from Context
 * */
fun Context.isDestroyed(): Boolean =
    when (this) {
        is FragmentActivity -> {
            this.isDestroyed
        }
        is Activity -> {
            this.isDestroyed
        }
        else ->
            true
    }

/**
 * `type`: "image/jpeg", "image/png", "video/mp4"
 * */
fun Activity.openShareIntent(type: String, file: File) {
    // setType is called instead of assigning type because inside apply the name type resolves to
    // the function parameter, not the intent property.
    val intent = Intent(Intent.ACTION_SEND).apply {
        setType(type)
        // getUriForFile throws IllegalArgumentException unless this authority matches the app's
        // declared provider and file lies under one of its configured paths.
        putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(
            this@openShareIntent,
            "app.quaremex.androidbase1.provider",
            file)
        )
    }
    startActivity(Intent.createChooser(intent, "Share"))
}

/**
 * The content URI is sent to the story action with read permission granted; it starts only if some
 * activity resolves the intent, so with no handler the call does nothing.
 */
fun Activity.launchInstaStory(type: String, file: File) {
    val targetShareUri = FileProvider.getUriForFile(
            this,
            "app.quaremex.androidbase1.provider",
            file)

    val intent = Intent("com.instagram.share.ADD_TO_STORY").apply {
        setDataAndType(targetShareUri, type)
        flags = Intent.FLAG_GRANT_READ_URI_PERMISSION
    }

    if (packageManager.resolveActivity(intent, 0) != null) {
        startActivityForResult(intent, 0)
    }
}

/**
 * ACTION_SEND limited to one package; the chooser opens only after resolveActivity confirms that
 * package can take the intent.
 */
fun Activity.launchInstaPost(type: String, file: File) {
    val targetShareUri = FileProvider.getUriForFile(
        this,
        "app.quaremex.androidbase1.provider",
        file)

    val shareIntent = Intent().apply {
        action = Intent.ACTION_SEND
        putExtra(Intent.EXTRA_STREAM, targetShareUri)
        setType(type)
        flags = Intent.FLAG_GRANT_READ_URI_PERMISSION
        setPackage("com.instagram.android")
    }

    if (packageManager.resolveActivity(shareIntent, 0) != null) {
        startActivity(Intent.createChooser(shareIntent, "Share to Instagram"))
    }
}

/**
 * Sends the file and a fixed caption in EXTRA_TEXT to a single package, starting it directly with
 * no chooser and only when the package resolves.
 */
fun Activity.launchWhatsappShare(type: String, file: File) {
    val targetShareUri = FileProvider.getUriForFile(
            this,
            "app.quaremex.androidbase1.provider",
            file)

    val intent = Intent().apply {
        action = Intent.ACTION_SEND
        setPackage("com.whatsapp")
        putExtra(Intent.EXTRA_TEXT, "Made with app.example")
        putExtra(Intent.EXTRA_STREAM, targetShareUri)
        setType(type)
        flags = Intent.FLAG_GRANT_READ_URI_PERMISSION
    }

    if (packageManager.resolveActivity(intent, 0) != null) {
        startActivity(intent)
    }
}

fun isDarkMode(context: Context): Boolean {
    // The stored value is cast to Boolean, which throws if the preference holds another type.
    return UserPreference.IsDarkMode.getValue(context, false) as Boolean
}

fun getAlertDialogTheme(context: Context): Int {
    // The theme follows the stored user setting read by isDarkMode.
    return if (isDarkMode(context)) R.style.AlertDialogDark else R.style.AlertDialogLight
}

fun hideKeyboard(view: View) {
    // The token comes from view, so view should be attached to the window that shows the keyboard.
    val inputMethodManager = view.context.getSystemService(Activity.INPUT_METHOD_SERVICE) as InputMethodManager
    inputMethodManager.hideSoftInputFromWindow(view.windowToken, 0)
    view.clearFocus()
}

/**
 * Works from whichever view has focus, so callers need no view reference.
 */
fun hideKeyboard(activity: Activity) {
    val inputMethodManager: InputMethodManager = activity.getSystemService(Activity.INPUT_METHOD_SERVICE) as InputMethodManager
    //Find the currently focused view, so we can grab the correct window token from it.
    var view: View? = activity.currentFocus
    //If no view currently has focus, create a new one, just so we can grab a window token from it
    if (view == null) {
        view = View(activity)
    }
    inputMethodManager.hideSoftInputFromWindow(view.windowToken, 0)
    view.clearFocus()
}

/**
 * Copies the content at uri into the app's external files directory as filename plus the resolved
 * extension, or ext when none resolves, and returns the absolute path, or "" when opening or
 * copying fails; e.g. filename "clip" with extension "mp4" gives <files dir>/clip.mp4, overwriting
 * any existing file.
 */
@Deprecated("Use copyFile from below")
@Throws(IOException::class)
fun copyFileToTemp(uri: Uri, filename: String, context: Context, ext: String = ""): String {
    //Get the file
    val `in`: InputStream = try {
        // !! turns a null stream into an exception, so the catch returns "" in both cases.
        context.contentResolver.openInputStream(uri)!!
    } catch (e: Exception) {
        e.printStackTrace()
        Timber.w(e.toString())
        return ""
    }
    var out: FileOutputStream? = null
    return try {
        val fileExt = getFileExtension(context, uri)
        val fileToWrite = File(context.getExternalFilesDir(null),
            "$filename.${if (fileExt != null && fileExt.isNotEmpty()) fileExt else ext}"
        )
        //Set the location
        fileToWrite.setWritable(true, false)

        //Begin write
        out = FileOutputStream(fileToWrite)
        // Copies in 1 KB chunks; read returns -1 at end of stream, which ends the loop.
        val buffer = ByteArray(1024)
        var read = `in`.read(buffer)
        while (read > 0) {
            out.write(buffer, 0, read)
            read = `in`.read(buffer)
        }

        //File written
        fileToWrite.absolutePath
    } catch (e: Exception) {
        e.printStackTrace()
        Timber.w("Out of disk %s", e.toString())
        ""
    } finally {
        // Both streams close on every path; out stays null when the file never opened, hence the
        // safe call.
        out?.close()
        `in`.close()
    }
}


/**
 * Copies into DCIM/Quaremex as "Quaremex_<millis>.<ext>", where ext is the text after the last "." in
 * the source path. Callers must check for the "ERR_SAVING_FILE" result, which is returned when the
 * source is missing.
 */
fun saveFileToGallery(context: Context, file: File, type: String): String {
    // Checked first because file.copyTo would throw NoSuchFileException for a missing source.
    if (!file.exists()) {
        Timber.w("No file to save to gallery, maybe not rendered??")
        return "ERR_SAVING_FILE"
    }
    // The millisecond timestamp gives each save its own name, so repeated saves add gallery items
    // instead of replacing one.
    val file_name = "Quaremex_${System.currentTimeMillis()}"
    val systemPic = Environment.getExternalStoragePublicDirectory(
        Environment.DIRECTORY_DCIM
    ).absolutePath + File.separator
    // The whole absolute path is split, so render.final.mp4 yields "mp4" as the last piece.
    val renderDirPath = file.absolutePath.split(".")
    var renderPath = systemPic + "Quaremex" +  File.separator
    val destinationDir = File(renderPath)
    if (!destinationDir.exists()) { destinationDir.mkdirs() }
    renderPath += "${file_name}.${renderDirPath.last()}"
    val destinationPath = File(renderPath)

    // overwrite = true replaces a same-named file instead of throwing FileAlreadyExistsException.
    file.copyTo(destinationPath, true)
    // sending file path to be inserted in gallery
    addFileToMediaStore(context, destinationPath.absolutePath, type)

    // The path returned is the gallery copy, not the source.
    return destinationPath.absolutePath
}

/**
 * Copies the content at fileUri into directory filePathToWrite as fileName plus the resolved
 * extension, or fallbackExt, returning the absolute path or null on any failure; e.g. directory
 * "/data/x", name "a" and type image/png give "/data/x/a.png". An existing target is deleted first
 * and missing directories are created.
 */
fun copyFile(context: Context, fileUri: Uri, filePathToWrite: String, fileName: String, fallbackExt: String): String? {
        //Get the file
        val `in`: InputStream = try {
            context.contentResolver.openInputStream(fileUri)!!
        } catch (e: Exception) {
            Timber.e(e)
            return null
        }
        var out: FileOutputStream? = null
        return try {
            val pathFile = File(filePathToWrite)
            val fileExt = getFileExtension(context, fileUri)
            val fileToWrite = File(filePathToWrite,
                "$fileName.${if (!fileExt.isNullOrEmpty()) fileExt else fallbackExt}")

            if (fileToWrite.exists()) {
                fileToWrite.delete()
            }

            if (!pathFile.exists()) {
                pathFile.mkdirs()
            }

            //Set the location
            fileToWrite.createNewFile()
            // Makes the file writable for every user, not only the owner, where the file system
            // allows it.
            fileToWrite.setWritable(true, false)

            //Begin write
            val buffer = ByteArray(1024)
            out = FileOutputStream(fileToWrite)
            var read = `in`.read(buffer)
            while (read > 0) {
                out.write(buffer, 0, read)
                read = `in`.read(buffer)
            }

            //File written
            fileToWrite.absolutePath
        } catch (e: Exception) {
            // Any failure while creating or writing ends here with null, not only a full disk.
            Timber.e(e, "Out of disk")
            null
        } finally {
            out?.close()
            `in`.close()
        }
    }

    /**
     * The copy keeps the source extension and uses fileName, or the source name when fileName is
     * null; e.g. clip.mp4 with fileName "x" becomes dirPath/x.mp4. Returns null on failure.
     */
    fun copyFile(dirPath: String, file: File, fileName: String? = null): String? {
        val name = fileName ?: file.nameWithoutExtension
        return try {
            val destinationDir = File(dirPath)
            val destinationFile = File("$dirPath/$name.${file.extension}")
            if (destinationFile.exists()) {
                destinationFile.delete()
            }

            if (!destinationDir.exists()) {
                destinationDir.mkdirs()
            }
            destinationFile.createNewFile()
            // createNewFile has just made an empty file, so overwrite = true is what lets copyTo
            // replace it.
            file.copyTo(destinationFile, true)
            destinationFile.absolutePath
        } catch (e: Exception) {
            Timber.w(e)
            null
        }
    }

/**
 * Reads the MediaStore DATA column of the first row for this URI; returns null when there is no
 * cursor, the column is absent or any exception occurs, and finally closes the cursor in every
 * case.
 */
fun Uri.resolvePath(context: Context): String? {
    var cursor: Cursor? = null
    return try {
        val proj = arrayOf(MediaStore.Images.Media.DATA)
        cursor = context.contentResolver.query(this, proj, null, null, null)
        // getColumnIndex gives -1 for an absent column; takeIf turns that into null so the lookup
        // is skipped.
        cursor?.getColumnIndex(MediaStore.Images.Media.DATA)?.takeIf { it != -1 }?.let { column_index ->
            cursor.moveToFirst()
            cursor.getString(column_index)
        }
    } catch (e: Exception) {
        null
    } finally {
        cursor?.close()
    }
}

/**
 * No completion callback is passed, so this returns before the scanner finishes indexing.
 */
fun addFileToMediaStore(context: Context, filePath: String, mimeType: String) {
    // The media scanner adds the file under its own path; inserting the _data column is refused
    // from Android 11 on (targetSdk 30+).
    MediaScannerConnection.scanFile(context, arrayOf(filePath), arrayOf(mimeType), null)
}

fun openLink(context: Context, link: String?) {
    // A null link, or a URI no app can view, does nothing, which avoids ActivityNotFoundException.
    link?.let {
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(link))
        if (intent.resolveActivity(context.packageManager) != null) context.startActivity(intent)
    }
}


fun createPlayer(context: Context): ExoPlayer {
    // The caller owns the returned player and must release it.
    return SimpleExoPlayer.Builder(context, DefaultRenderersFactory(context))
        .setTrackSelector(DefaultTrackSelector(context))
        .build()
}

/**
 * Utility function to start a mail composer
 * */

fun openEmail(quaremexApp: QuaremexApp,
              context: Context,
              email: String = "templates@app.example",
              subject: String = "",
              body: String = "") {
    // A local copy, since Kotlin parameters cannot be reassigned.
    var sub = subject

    // setting appropriate subject
    if (quaremexApp.isLoggedIn()) {
        // The prefix is added only when logged in, a user value exists and it is premium; e.g.
        // "Help" becomes "[Pro] Help".
        quaremexApp.userLiveData.value?.let {
            if (it.isPremium) {
                sub = "[Pro] $sub"
            }
        }
    }

    // ACTION_SENDTO with a mailto: URI limits handlers to email apps; EXTRA_EMAIL repeats the
    // address for apps that read it there.
    val intent = Intent(Intent.ACTION_SENDTO)
    intent.data = Uri.parse("mailto:$email")
    intent.putExtra(Intent.EXTRA_EMAIL, arrayOf(email))
    intent.putExtra(Intent.EXTRA_SUBJECT, sub)
    intent.putExtra(Intent.EXTRA_TEXT, body)
    if (intent.resolveActivity(context.packageManager) != null)
        context.startActivity(intent)
}

/**
 * @param context: A context such as an activity, or app context or any.
 * Used to launch intent as pending intent and then optionally exit process.
 *
 */
fun openIntentAsPending(context: Context, intent: Intent, shouldExitProcess: Boolean = true) {
    // Fixed request code: with FLAG_CANCEL_CURRENT, each call cancels the earlier pending intent
    // under this code and makes a new one, and FLAG_IMMUTABLE stops receivers changing it.
    val mPendingIntentId = 12378
    val mPendingIntent = PendingIntent.getActivity(
            context, mPendingIntentId, intent,
            PendingIntent.FLAG_CANCEL_CURRENT or PendingIntent.FLAG_IMMUTABLE)
    val mgr = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
    // Index-set syntax for AlarmManager.set(RTC, now + 100 ms, pendingIntent); RTC does not wake a
    // sleeping device.
    mgr[AlarmManager.RTC, System.currentTimeMillis() + 100] = mPendingIntent

    // Exiting right after scheduling means the alarm starts the intent in a new process about 100
    // ms later.
    if (shouldExitProcess) exitProcess(0)
}

/**
 * Creates a temporary JPEG file in the app's pictures directory.
 */
@Throws(IOException::class)
fun createImageFile(context: Context): File {
    // Create an image file name
    val timeStamp: String = SimpleDateFormat("yyyyMMdd_HHmmss").format(Date())
    val storageDir: File = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES)
    // createTempFile puts random digits between prefix and suffix and creates the empty file,
    // giving names like JPEG_<timestamp>_<digits>.jpg.
    return File.createTempFile(
        "JPEG_${timeStamp}_", /* prefix */
        ".jpg", /* suffix */
        storageDir /* directory */
    )
}

/**
 * Returns "" instead of null when there is no extension or no known MIME type; e.g. "a/b.png"
 * gives "image/png".
 */
fun getMimeType(url: String): String {
    val extension = MimeTypeMap.getFileExtensionFromUrl(url)
    return MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension?: "")?: ""
}


    /**
     * Resolves an extension without the dot: a content URI maps its resolver MIME type, e.g.
     * image/jpeg to jpg; another URI takes it from its path; if that yields null, the on-disk path
     * from resolvePath is tried. Returns null when every step fails.
     */
    fun getFileExtension(context: Context, uri: Uri): String? {
        var extension: String? = if (uri.scheme == ContentResolver.SCHEME_CONTENT) {
            val mime = MimeTypeMap.getSingleton()
            mime.getExtensionFromMimeType(context.contentResolver.getType(uri))
        } else {
            MimeTypeMap.getFileExtensionFromUrl(Uri.fromFile(File(uri.path!!)).toString())
        }
        if (extension == null) {
            try {
                // A null from resolvePath makes the File constructor throw, and the empty catch
                // leaves extension null.
                val file = File(uri.resolvePath(context))
                extension = if (file.extension.isNotEmpty()) {
                    file.extension
                } else {
                    MimeTypeMap.getFileExtensionFromUrl(Uri.fromFile(file).toString())
                }
            } catch (e: Exception) {
            }
        }
        return extension
    }

    fun convertDpToPixel(dp: Float, context: Context): Float {
        val resources = context.resources
        val metrics = resources.displayMetrics
        // The added 0.5 makes a later toInt() round to nearest; e.g. 10 dp at density 2.75 gives
        // 27.5 + 0.5 = 28.0, so 28.
        return dp * (metrics.density) + 0.5f
    }


    fun convertPixelsToDp(px: Float, context: Context): Float {
        val resources: Resources = context.resources
        val metrics: DisplayMetrics = resources.displayMetrics
        // Divides by densityDpi / 160; e.g. 30 px at 480 dpi gives 30 / 3 = 10 dp, with no
        // rounding.
        return px / (metrics.densityDpi / 160f)
    }

    /**
     * Callers keep the returned snackbar and pass it back next time so only one is on screen.
     */
    fun dismissAndShowSnackbar(snackBar: Snackbar?, view: View, message: String): Snackbar {
        snackBar?.dismiss()
        return Snackbar.make(view, message, Snackbar.LENGTH_SHORT).apply { show() }
    }

    /**
     * Deletes the whole cache tree, the cache directory itself included; failures are only logged.
     */
    fun deleteCache(context: Context) {
        try {
            val dir: File = context.cacheDir
            deleteDir(dir)
        } catch (e: Exception) {
            Timber.w(e)
        }
    }

    /**
     * Returning false lets Glide still do its own handling, such as setting the image or error
     * drawable on the target, after the lambdas run.
     */
    fun getGlideRequestListener(onFail: () -> Unit = {}, onSuccess: () -> Unit): RequestListener<Drawable> {
        return object: RequestListener<Drawable> {
            override fun onLoadFailed(e: GlideException?, model: Any?, target: Target<Drawable>?, isFirstResource: Boolean): Boolean {
                onFail()
                return false
            }

            override fun onResourceReady(resource: Drawable?, model: Any?, target: Target<Drawable>?, dataSource: DataSource?, isFirstResource: Boolean): Boolean {

                onSuccess()
                return false
            }
        }
    }


    fun applyFontToMenuItem(mi: MenuItem, font: Typeface) {
        val mNewTitle = SpannableString(mi.title)
        // The span covers the whole title, and INCLUSIVE_INCLUSIVE extends it over text inserted
        // at either end.
        mNewTitle.setSpan(CustomTypefaceSpan("", font), 0, mNewTitle.length, Spannable.SPAN_INCLUSIVE_INCLUSIVE)
        mi.title = mNewTitle
    }

    fun getPref(context: Context): SharedPreferences {
        val prefName = "quaremex"
        // Every reader of this store must use the same file name.
        return context.getSharedPreferences(prefName, Context.MODE_PRIVATE)
    }

    /**
     * Commits asynchronously through apply(); only Int, Boolean, String, Float and Long are
     * written, and a value of any other type leaves preferences unchanged.
     */
    fun SharedPreferences.save(key: String, value: Any) {
        val editor = edit()
        when (value) {
            is Int -> editor.putInt(key, value)
            is Boolean -> editor.putBoolean(key, value)
            is String -> editor.putString(key, value)
            is Float -> editor.putFloat(key, value)
            is Long -> editor.putLong(key, value)
            }
        editor.apply()
    }

    /**
     * The whole string must match the platform email pattern, so surrounding spaces give false.
     */
    fun String.isValidEmail(): Boolean = Patterns.EMAIL_ADDRESS.matcher(this).matches()

    /**
     * Makes shades of one color by scaling only HSV brightness, from the full value down toward
     * black in steps of 0.1; results are "#RRGGBB" strings, the 0xFFFFFF mask dropping alpha. An
     * invalid input makes Color.parseColor throw IllegalArgumentException.
     */
    fun generateColorList(color: String): List<String> {
        val rv: MutableList<String> = mutableListOf()
        val hsv = floatArrayOf(0f, 0f, 0f)
        Color.colorToHSV(Color.parseColor(color), hsv)
        val value = hsv[2]
        var n = 1f
        while (n > 0) {
            // hsv[2] is set before n drops, so the first color added keeps the original
            // brightness.
            hsv[2] = value * n
            n -= 0.1f
            // each time changed the 'V' value of HSV
            rv.add(String.format("#%06X", 0xFFFFFF and Color.HSVToColor(hsv)))
        }
        return rv
    }


    /**
     * Overwrites the file with data in the platform default charset; use closes the writer even if
     * write throws, and IOExceptions are logged, not rethrown.
     */
    fun writeToFile(path: String, data: String) {
        try {
            val outputStreamWriter = OutputStreamWriter(FileOutputStream(File(path)))
            outputStreamWriter.use { it.write(data) }
        } catch (e: IOException) {
            Timber.w(e)
        }
    }

    /**
     * readLine strips line endings and nothing is appended between lines, so "a\nb" reads back as
     * "ab"; a missing or unreadable file returns "".
     */
    fun readFromFile(path: String): String {
        var result: String = ""
        try {
            val isr: InputStream = FileInputStream(File(path))
            isr.use {
                val reader = BufferedReader(InputStreamReader(isr))
                var line: String? = reader.readLine()
                val sb = StringBuilder()
                while (line != null) {
                    sb.append(line)
                    line = reader.readLine()
                }
                result = sb.toString()
            }
        } catch (e: FileNotFoundException) {
            Timber.w(e)
        } catch (e: IOException) {
            Timber.w(e)
        }
        return result
    }

    /**
     * Shows an editor prefilled with backendBase; Update stores the edited text unchanged and then
     * runs onSuccess, while Cancel only closes the dialog.
     */
    fun showUpdateBackendAlertDialog(context: Context,
                                     backendBase: String,
                                     onSuccess: () -> Unit) {
        val dialogView = LayoutInflater.from(context).inflate(R.layout.custom_alert_dialog_with_edit_text, null)
        dialogView.findViewById<TextInputEditText>(R.id.et_backend).apply { setText(backendBase) }
        AlertDialog.Builder(context, getAlertDialogTheme(context))
            .setTitle(context.getString(R.string.update_backend_base))
            .setView(dialogView)
            .setNegativeButton(R.string.cancel) { dialog, _ -> dialog.dismiss() }
            .setPositiveButton(R.string.update) { dialog, _ ->
                val url = dialogView.findViewById<TextInputEditText>(R.id.et_backend).text.toString()
                // The key joins Server.key, "_" and the BackendBase ordinal, so reordering the
                // Server constants changes the key written.
                QuaremexConfiguration.getPref(context).edit()
                    .putString(QuaremexConfiguration.Server.key + "_" + QuaremexConfiguration.Server.BackendBase.ordinal, url)
                    .apply()
                dialog.dismiss()
                onSuccess()
            }
            .show()
    }

    /**
     * The type of the default picks the conversion. Only String, Int, Long and JsonObject are
     * converted, and any other type always returns default. A null, JsonNull or unconvertible element
     * also returns default.
     */
    fun<T> extractInfoSafely(element: JsonElement?, default: T): T {
        var toBeResolved = default
        if (element == null || element is JsonNull) return default
        try {
            // Branches on the runtime type of default with unchecked casts; e.g. default 0 and
            // JsonPrimitive "12" give 12, while "abc" throws NumberFormatException, which is
            // logged, and default is kept.
            toBeResolved = when(toBeResolved)  {
                is String -> (element.asString ?: "") as T
                is Int -> element.asInt as T
                is Long -> element.asLong as T
                is JsonObject -> if (element is JsonPrimitive) toBeResolved else element.asJsonObject as T
                else -> toBeResolved
            }
        } catch (e: Exception) {
            Timber.w(e)
        }
        return toBeResolved
    }


    /**
     * Deletes children depth-first, then the directory; the first failed child stops the walk with
     * false and leaves the remaining entries, and a path that is neither directory nor file, e.g.
     * a missing one, gives false.
     */
    fun deleteDir(dir: File): Boolean {
        return when {
            dir.isDirectory -> {
                for (child in dir.list()) {
                    val success = deleteDir(File(dir, child))
                    if (!success) {
                        return false
                    }
                }
                dir.delete()
            }
            dir.isFile -> {
                dir.delete()
            }
            else -> { false }
        }
    }

    /**
     * Reads a static int field named resName from c by reflection, and getInt ignores its argument
     * for static fields; returns -1 when the field is missing or cannot be read as an int.
     */
    fun getResId(resName: String, c: Class<*>): Int {

        return try {
            val idField: Field = c.getDeclaredField(resName)
            idField.getInt(idField)
        } catch (e: Exception) {
            -1
        }
    }

    fun randomSimpleString(): String {
        // The UUID's 32-bit hash in decimal, so it can be negative and different UUIDs can give
        // the same string.
        return UUID.randomUUID().hashCode().toString()
    }

    /**
     * Only the message is stored; a null exception leaves the bundle as it was, and the same
     * bundle comes back for chaining.
     */
    fun addExceptionToBundle(bundle: Bundle, exception: Exception?): Bundle {
        if (exception != null) {
            bundle.putString("exception", exception.message)
        }
        return bundle
    }

    fun paramsToBundle(params: Map<String, Any>): Bundle {
        val bundle = Bundle()
        // Branch order picks the put method: boxed numbers, Char and Boolean are tested before
        // Serializable, so they keep their typed puts, and values matching no branch are stored as
        // toString().
        params.forEach { (key, value) ->
            when (value) {
                is Int -> bundle.putInt(key, value)
                is Long -> bundle.putLong(key, value)
                is Double -> bundle.putDouble(key, value)
                is Float -> bundle.putFloat(key, value)
                is Char -> bundle.putChar(key, value)
                is Boolean -> bundle.putBoolean(key, value)
                is Serializable -> bundle.putSerializable(key, value)
                is Parcelable -> bundle.putParcelable(key, value)
                is String -> bundle.putString(key, value)
                else -> bundle.putString(key, value.toString())
            }
        }
        return bundle
    }

    /**
     * observeForever needs no lifecycle owner; the observer stays until the first change removes
     * it, and if a value is already set observeForever delivers it at once as that first change.
     */
    fun <T> LiveData<T>.observeOnce(callback: (T) -> Unit) {
        val observer = object : Observer<T> {
            override fun onChanged(value: T) {
                callback(value)
                removeObserver(this)
            }
        }
        observeForever(observer)
    }

    /**
     * With null the first change removes the observer; with a target, every change reaches
     * callback and only the target value removes it. E.g. target true and current false: false is
     * delivered at once, the observer stays, and a later true is delivered and removes it. If the
     * current value already equals the target, callback runs and nothing is registered.
     */
    fun LiveData<Boolean>.observeBooleanOnce(removeObserverOnValue: Boolean? = null, callback: (Boolean) -> Unit) {
        // In case the value is already set in previous cycle, no use to observe it.
        val value = this.value

        if (value != null && value == removeObserverOnValue) {
            callback.invoke(value)
            return
        }
        val observer = object : Observer<Boolean> {
            override fun onChanged(value: Boolean) {
                callback(value)
                if (removeObserverOnValue == null || removeObserverOnValue == value) removeObserver(this)
            }
        }
        observeForever(observer)
    }

    /**
     * callback gets only values that pass shouldRemoveObserver and the observer goes at the same
     * time, so it runs at most once; failing values are dropped. The current value, which can be
     * null, is tested first.
     */
    fun <T> LiveData<T>.observeValueOnce(shouldRemoveObserver: (T) -> Boolean, callback: (T) -> Unit) {
        // In case the value is already set in previous cycle, no use to observe it.
        val value = this.value as T
        if (shouldRemoveObserver(value)) {
            callback(value)
            return
        }
        val observer = object : Observer<T> {
            override fun onChanged(value: T) {
                if (shouldRemoveObserver(value)) {
                    callback(value)
                    removeObserver(this)
                }
            }
        }
        observeForever(observer)
    }

    fun resolveColorAttr(
        @AttrRes colorRes: Int,
        theme: Resources.Theme
    ): Int {
        // resolveRefs = true follows references, so a color attribute yields its ARGB int in data;
        // a missing attribute leaves data at 0.
        val typedValue = TypedValue()
        theme.resolveAttribute(colorRes, typedValue, true)
        return typedValue.data
    }

    fun openSubscriptionFragment(navController: NavController, source: String = "none", sourceAction: String = "none") {
        // Navigation errors, for example an action absent from the current graph, are logged
        // instead of crashing.
        try {
            navController.navigate(
                NavGraphDirections.actionGlobalSubscriptionFragment(source, sourceAction)
            )
        } catch (e: Exception) {
            Timber.w(e)
        }
    }

    fun openFeedFragment(navController: NavController, source: String = "none") {
        // Same handling for the feed destination.
        try {
            navController.navigate(NavGraphDirections.actionGlobalFeedFragment(source))
        } catch (e: Exception) {
            Timber.w(e)
        }
    }

    /**
     * Returns the integer part when fraction / |integer part| is below errorPrecision: 100.5 gives
     * 0.5 / 100 = 0.005 < 0.01, so 100.0, and -100.5 gives -100.0, while 2.5 gives 0.25 and stays
     * 2.5. Values with no fraction, an integer part of 0, or errorPrecision of 1 or more come back
     * unchanged.
     */
    fun Double.withErrorPrecision(errorPrecision: Float = 0.01f): Double {
        if (errorPrecision >= 1) return toDouble()
        val valOfNumber = toString().split(".")
        if (valOfNumber.size == 1) {
            return toDouble()
        }
        val numberLeft = valOfNumber[0].toDouble()
        if (numberLeft == 0.0) return toDouble()
        val numberRight = "0.${valOfNumber[1]}".toDouble()
        return if (numberRight / abs(numberLeft) < errorPrecision) {
            numberLeft
        } else {
            toDouble()
        }
    }

    fun Float.withErrorPrecision(errorPrecision: Float = 0.01f): Float {
        // Goes through the Double version, so 100.5f gives 100.0f.
        return toDouble().withErrorPrecision(errorPrecision).toFloat()
    }

    fun AlertDialog.setTransparentBg() {
        // Clears the window's default background so the layout's own shape shows; a dialog without
        // a window is left as is.
        this.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
    }

    /**
     * Reads two sorting params from the server config and returns them in ascending order,
     * or `default` when they can not be parsed.
     * */
    fun templateOrTagSortingParams(context: Context, param: QuaremexConfiguration.Server, default: List<Int>): List<Int> {
        // The config value is a string "a_b"; e.g. "5_2" gives [2, 5], and "7" alone takes its
        // second number from default[1], so default needs at least two items. A non-numeric part
        // throws in toInt and the whole default list is returned.
        val array = (QuaremexConfiguration.get(
            QuaremexConfiguration.Server.key,
            param.ordinal,
            context
        ) as String).split("_")

        val (a, b) = try {
            (array.getOrNull(0)?.toInt()?: default[0]) to (array.getOrNull(1)?.toInt()?: default[1])
        } catch (e: Exception) {
            Timber.w(e)
            return default
        }

        // Equal values take the else branch, which yields the same pair.
        return if (b > a) {
            listOf(a, b)
        } else {
            listOf(b, a)
        }
    }

    fun Bundle.toJson(): JSONObject {
        val json = JSONObject()
        for (key in keySet()) {
            try {
                // wrap converts collections, arrays and maps into JSON types; a key whose
                // conversion throws is logged and skipped while the others are kept.
                json.put(key, JSONObject.wrap(get(key)))
            } catch (e: Exception) {
                Timber.w("Can not convert bundle to json object. " + e.localizedMessage)
            }
        }
        return json
    }

    // Subscription periods in milliseconds, keyed by sku id
    fun getDefaultSubscriptionTimePeriod(): JSONObject {
        val periods = JSONObject()
        // 2592000000 ms is 30 days and 31536000000 ms is 365 days, so the first two ids get 30
        // days and the last two 365 days.
        periods.put("quaremex_subscription_initial", 2592000000L)
        periods.put("quaremex_monthly_double", 2592000000L)
        periods.put("quaremex_subscription_annual", 31536000000L)
        periods.put("quaremex_annual_double", 31536000000L)
        return periods
    }

    fun getMapOfSubscriptions(context: Context): Map<String, Long> {
        // The cast throws if the configuration holds something other than a JSONObject.
        val config = QuaremexConfiguration.get(
            QuaremexConfiguration.Server.key,
            QuaremexConfiguration.Server.QuaremexSubscriptionSkuTimeMap.ordinal,
            context
        ) as JSONObject
        // LinkedHashMap keeps the JSON key order; an entry whose value can't be read as a long is
        // logged and left out.
        val map = LinkedHashMap<String, Long>()
        config.keys().forEach {
            try {
                map[it] = config.getLong(it)
            } catch (e: Exception) {
                Timber.w("Parsing subscription time map failed from jsonobject " + e.localizedMessage)
            }
        }
        return map
    }

    /**
     * Builds {"local": "<base path><projectFolder>/"} by concatenation with no escaping, so
     * projectFolder must not contain quotes or backslashes.
     */
    fun getLocalAssetBaseMessage(projectFolder: String) = "{\"local\": \""+ DynamicViewProject.QUAREMEX_PROJECT_BASE_PATH + projectFolder + "/\"}"

    /**
     * Returns the extension with its dot from the last path segment, e.g. "media/clip.mp4" gives
     * ".mp4"; a string with no dot, or whose last segment has none, gives default.
     */
    fun String.toExtension(default: String): String {
        return if (this.contains(".")) {
            val uri = Uri.parse(this)
            (uri.lastPathSegment?.run {
                this.lastIndexOf(".").takeIf { it >= 0 }?.let { this.substring(it, length) }
            })?: default
        } else default
    }

    /**
     * mkdirs also creates missing parents; true means the directory already existed or was
     * created.
     */
    fun File.createSubDir(subDirPath: String) : Boolean {
        val dir = File(this, subDirPath)
        if (!dir.exists()) {
            return dir.mkdirs()
        }
        return true
    }

    fun File.createSubDirs(subDirs: List<String>) {
        // Paths are created in list order, and results are not returned.
        subDirs.forEach { createSubDir(it) }
    }

     fun getDownloadMediaResolver(context: Context): DownloadMediaResolver {
        // A new resolver on every call, with a fixed Long argument of 8,000,000 and the helper
        // from PRDownloadHelper.getInstance.
        return DownloadMediaResolver(
            1000L * 1000L * 8L,
            PRDownloadHelper.getInstance(context)
        )
    }

    fun getExoPlugin(context: Context, maxConnectionCount: Int = 2): ExoPlayerPlugin {
        // Each plugin gets its own resolver; maxConnectionCount defaults to 2.
        return ExoPlayerPlugin(getDownloadMediaResolver(context), maxConnectionCount = maxConnectionCount)
    }

    fun getEqualSpacingDecorationPlugin(context: Context, spacing: Float): ItemDecorationPlugin {
        // spacing is in dp and truncated after conversion, e.g. 8 dp at density 2 gives 16.5, then
        // 16 px.
        return ItemDecorationPlugin(itemDecoration = EqualSpacingItemDecoration(
            convertDpToPixel(spacing, context).toInt()))
    }

    fun showLoginDialog(context: Context, activity: AppCompatActivity) {
        // context supplies the theme and host, and the positive button hands
        // QuaremexApp.LOGIN_CODE and activity to FragmentHolderActivity; cancelling only
        // dismisses.
        AlertDialog.Builder(context, getAlertDialogTheme(context))
        .setTitle("Login Required!")
            .setMessage("To save your subscription and purchases across devices and uninterrupted premium access.")
            .setOnCancelListener { it.dismiss() }
            .setPositiveButton("Login Now") { dialog, which ->
                FragmentHolderActivity.withLoginFragment(QuaremexApp.LOGIN_CODE, activity)
            }
            .setCancelable(true)
            .show()
    }

    /**
     * Turns a short ISO 8601 duration into text: "P1M" gives "1 Month", "P3D" gives "3 Days" and
     * "P10W" gives "10 Weeks". Only a number exactly "1" gets the singular, and null, empty, fewer
     * than three characters or an unknown unit gives "".
     */
    fun String?.fromISO8601(): String {
        if (this.isNullOrEmpty()) return ""
        // drop the leading char and the trailing unit letter, keep the number in between
        if (this.length < 3) return ""
        val number = this.substring(1, length-1)
        val type = if (number == "1") 1 else 0
        var period = number + " "
        // The unit letter is lowercased, so "P2W" and "p2w" match, and 'm' means months.
        when (get(length - 1).toLowerCase()) {
            'd' -> period += if (type == 0) "Days" else "Day"
            'm' -> period+= if (type == 0) "Months" else "Month"
            'w' -> period += if (type == 0) "Weeks" else "Week"
            'y' -> period += if (type == 0) "Years" else "Year"
            else -> return ""
        }
        return period
    }

    /**
     * Null or empty text returns default, and so does text that Color.parseColor rejects, after
     * logging; valid forms include "#RRGGBB", "#AARRGGBB" and names such as "red".
     */
    fun parseColor(str: String?, default: Int): Int {
        return if (str.isNullOrEmpty()) default else {
            try {
                Color.parseColor(str)
            } catch (e: Exception) {
                Timber.w(e)
                default
            }
        }
    }
