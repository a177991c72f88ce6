/*
 * Drives an image picker sheet built on a supplied view. The gallery and camera buttons first ask
 * for permission, then launch the system chooser or the camera. A grid shows the images of the
 * directory picked in a spinner; lists are read on the disk IO executor and applied on the main
 * thread. A tap saves that image into the dynamic view's project and sets it as the Image
 * property. A long press, when allowed, starts a multi mode in which taps toggle up to five
 * numbered picks, and the select button saves them all as MultipleImage. A camera shot comes back
 * through handleCameraResponse, which reads the URI that openCameraIntent kept in the companion.
 */
package app.quaremex.androidbase1.utils.gallery

import android.Manifest
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast

import androidx.cardview.widget.CardView
import androidx.core.content.FileProvider
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView

import app.quaremex.androidbase1.QuaremexApp
import app.quaremex.androidbase1.R
import app.quaremex.androidbase1.adapters.BaseAdapter
import app.quaremex.androidbase1.models.GenericViewHolder
import app.quaremex.androidbase1.space.quaremex.dynamic_view.Connector
import app.quaremex.androidbase1.space.quaremex.dynamic_view.DVProperty
import app.quaremex.androidbase1.space.quaremex.dynamic_view.DynamicView
import app.quaremex.androidbase1.space.quaremex.dynamic_view.DynamicViewProject
import app.quaremex.androidbase1.utils.EqualSpacingItemDecoration
import app.quaremex.androidbase1.utils.createImageFile
import app.quaremex.androidbase1.utils.gone
import app.quaremex.androidbase1.utils.visible

import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.github.florent37.runtimepermission.kotlin.askPermission
import com.google.firebase.analytics.FirebaseAnalytics

import java.io.File
import java.io.IOException

import timber.log.Timber

/**
 * The view must contain every id looked up below. onError receives a user-facing message.
 * onSuccess runs after a single image is set or after a multi send.
 */
class GallerySheet(
    val view: View,
    val activity: FragmentActivity,
    val quaremexApp: QuaremexApp,
    val dynamicView: DynamicView,
    val isMultiSelectionEnabled: Boolean = false,
    val onSuccess: () -> Unit,
    val onError: (String) -> Unit
) {


    companion object {
        /**
         * Kept in the companion, so it is shared by all instances and outlives the sheet that
         * launched the camera. openCameraIntent sets it, and init and handleCameraResponse clear
         * it.
         */
        private var currentPhotoUri: Uri? = null

        /**
         * Request codes passed to startActivityForResult; the result reaches the activity under
         * these values.
         */
        const val SELECT_PICTURES = 2020
        const val SELECT_CAMERA = 3030

        /**
         * Scale of a selected thumbnail; unselected thumbnails are drawn at 1f.
         */
        const val SELECTED_IMAGE_SCALE = 0.8f
        /**
         * In multi mode, tapping a new image when this many are already picked only shows a toast.
         */
        const val MULTI_SELECTION_MAX_THRESHOLD = 5

        /**
         * Saves the captured photo into the project as jpeg and sets the Image property. It does
         * not call onSuccess or onError. With no pending URI it only clears, so a second call does
         * nothing.
         */
        fun handleCameraResponse(context: Context, dynamicView: DynamicView) {
            currentPhotoUri?.let { photoUri ->
                val path = dynamicView.project.saveFile(context, photoUri, "jpeg")
                // A null or blank path means the save failed, and the property is left unchanged.
                if (path.isNullOrBlank().not()) {
                    Connector.getInstance(dynamicView).setProperty(DVProperty.Image, path!!)
                }
            }
            currentPhotoUri = null
        }

    }

    /**
     * Load Images
     */
    private lateinit var gridAdapter: BaseAdapter<String, GenericViewHolder<String>>

    /**
     * The lambdas below read uriPrefix and multiImages, which are declared after this block and
     * initialised only after it runs. They are safe only because they run later, at bind or click
     * time. Any direct use here would see null.
     */
    init {
        // Drops a URI left by an earlier sheet, so a later camera result can only see one stored
        // by this instance.
        currentPhotoUri = null

        view.findViewById<TextView>(R.id.image_gallery).setOnClickListener {
            // The chooser opens only after storage permission is granted; declining reports the
            // storage_permission string.
            activity.askPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) {
                openGalleryIntent()
            }.onDeclined {
                onError.invoke(view.context.getString(R.string.storage_permission))
            }
        }

        view.findViewById<TextView>(R.id.image_camera).setOnClickListener {
            activity.askPermission(Manifest.permission.CAMERA) {
                openCameraIntent()
            }.onDeclined {
                onError.invoke(view.context.getString(R.string.camera_permission))
            }
        }

        view.findViewById<ImageView>(R.id.select_image_preview).setOnClickListener {
        }

        // This button is visible only while multi mode is on, through setMultiSelection.
        view.findViewById<CardView>(R.id.btn_select_image).setOnClickListener {
            sendMultiImagesToUnity()
        }

        // Items are raw file paths, and the adapter starts empty. Each bind loads the path as a
        // 100x100 centre-cropped thumbnail and redraws the badge from multiImages, so a recycled
        // cell never keeps another image's badge.
        gridAdapter = BaseAdapter(view.context, listOf(), false, { parent, viewType ->

            GenericViewHolder.newInstance(
                view.context, parent,
                R.layout.editor_item_image_preview,
                { image: String, itemView ->

                    Glide.with(itemView.context)
                        .load(uriPrefix + image)
                        .apply(RequestOptions().override(100, 100).centerCrop())
                        .into(itemView.findViewById<ImageView>(R.id.grid_preview_image))

                    // For example, if the image is the third entry in multiImages, the cell gets
                    // badge "3" at scale 0.8. If it is absent, the result is -1, the badge is
                    // hidden and the scale is 1.
                    val selectedPosition = indexOfSelectedUri(image)
                    if (selectedPosition != -1) {
                        decorateViewHolder(itemView, selectedPosition, true)
                    } else {
                        decorateViewHolder(itemView, selectedPosition, false)
                    }

                },
                { itemView, itemPosition -> onGridItemClick(itemPosition) },
                { itemView, itemPosition ->
                    if (isMultiSelectionEnabled) {
                        onGridItemLongClick(itemPosition)
                    }
                    true
                }
            )
        })

        view.findViewById<RecyclerView>(R.id.recent_images_rv).adapter = gridAdapter
        val itemDecoration = EqualSpacingItemDecoration(8)
        view.findViewById<RecyclerView>(R.id.recent_images_rv).addItemDecoration(itemDecoration)

        // Directory names are read off the main thread, and initDirectories posts the spinner
        // setup back to it.
        quaremexApp.appExecutors.diskIO().execute { initDirectories() }
    }

    /**
     * A linear search for the first entry with this path. The index is both the pick order and the
     * 0-based badge number, and -1 means the image is not picked.
     */
    private fun indexOfSelectedUri(uri: String): Int {
        multiImages.forEachIndexed { index, multiImageSelection ->
            if (multiImageSelection.imageUri == uri) {
                return index
            }
        }
        return -1
    }

    /**
     * Joined to the raw path only for Glide. Saving builds its URI from the raw path through File
     * instead.
     */
    private var uriPrefix = "file://"

    /**
     * Ordered picks. The order gives the badge numbers and the order in which images are sent.
     */
    private val multiImages = mutableListOf<MultiImageSelection>()
    /**
     * Turned on by the first long press, and turned off when the last pick is removed.
     */
    private var isMultipleSelection = false

    private fun setMultiSelection(isOn: Boolean = true) {
        isMultipleSelection = isOn
        if (isOn) {
            view.findViewById<CardView>(R.id.btn_select_image).visible()
        } else {
            view.findViewById<CardView>(R.id.btn_select_image).gone()
        }
    }

    /**
     * Only a long press outside multi mode acts: it turns the mode on and picks the pressed item.
     * Long presses while the mode is on are ignored.
     */
    private fun onGridItemLongClick(position: Int) {
        if (!isMultipleSelection) {
            setMultiSelection(true)
            onGridItemClick(position)
        }
    }

    /**
     * getOrNull makes a position past the current items a no-op.
     */
    private fun onGridItemClick(position: Int) {
        gridAdapter.items.getOrNull(position)?.let { uri ->
            if (isMultipleSelection) {
                processMultiImageSelection(uri, position)
            } else {
                processSingleImageSelection(uri)
            }
        }
    }

    /**
     * Toggles a pick. If the path is already picked it is removed, otherwise it is added, up to
     * the cap. The empty-list branch adds directly, because the cap cannot be reached there.
     */
    private fun processMultiImageSelection(uri: String, adapterPosition: Int) {
        if (multiImages.isNotEmpty()) {
            var position = -1

            run loop@{
                multiImages.forEachIndexed { index, selected ->
                    if (selected.imageUri == uri) {
                        position = index
                        return@loop
                    }
                }
            }

            // The cell is unmarked before removeAt because updateViewHolder finds the index
            // through multiImages.indexOf and skips absent models. The later picks are then
            // renumbered. For example, with A, B and C picked, removing B moves C from index 2 to
            // 1 and redraws its badge as "2".
            if (position != -1) {
                val prev = multiImages[position]
                updateViewHolder(prev, false)
                multiImages.removeAt(position)

                if (multiImages.isEmpty()) {
                    // Removing the last pick leaves multi mode and hides the select button.
                    setMultiSelection(false)
                } else {
                    for (i in position until multiImages.size) {
                        updateViewHolder(multiImages[i])
                    }
                }
            } else {
                if (multiImages.size == MULTI_SELECTION_MAX_THRESHOLD) {
                    Toast.makeText(
                        view.context,
                        "You can't select more than $MULTI_SELECTION_MAX_THRESHOLD images at a time.",
                        Toast.LENGTH_SHORT
                    ).show()
                } else {
                    // The spinner position and the adapter position let updateViewHolder find this
                    // cell later, but only while the same directory is shown.
                    val categoryPosition = view.findViewById<Spinner>(R.id.directory_spinner).selectedItemPosition
                    val selection = MultiImageSelection(uri, categoryPosition, adapterPosition)
                    multiImages.add(selection)
                    updateViewHolder(selection)
                }
            }

        } else {
            val categoryPosition = view.findViewById<Spinner>(R.id.directory_spinner).selectedItemPosition
            val selection = MultiImageSelection(uri, categoryPosition, adapterPosition)
            multiImages.add(selection)
            updateViewHolder(selection)
        }
    }

    /**
     * Saves the file into the project as jpeg, sets Image and calls onSuccess. If the save fails,
     * neither callback runs.
     */
    private fun processSingleImageSelection(uri: String) {
        val path = dynamicView.project.saveFile(view.context, Uri.fromFile(File(uri)), "jpeg")
        Timber.d("path: $path")

        if (path.isNullOrBlank().not()) {
            Connector.getInstance(dynamicView).setProperty(DVProperty.Image, path!!)
            onSuccess.invoke()
        }
    }


    /**
     * Redraws only a cell that is on screen. It does nothing if the model is no longer in
     * multiImages, if another directory is shown, or if no view holder exists at that position.
     * Off-screen cells are corrected on their next bind.
     */
    private fun updateViewHolder(model: MultiImageSelection, isSelected: Boolean = true) {
        val position = multiImages.indexOf(model)
        if (position != -1) {
            val categoryPosition = model.categoryPosition
            val currentPosition = view.findViewById<Spinner>(R.id.directory_spinner).selectedItemPosition
            if (categoryPosition == currentPosition) {
                val itemView =
                    view.findViewById<RecyclerView>(R.id.recent_images_rv)
                        .findViewHolderForAdapterPosition(model.adapterPosition)?.itemView
                if (itemView != null) {
                    decorateViewHolder(itemView, position, isSelected)
                }
            }
        }
    }

    /**
     * index is 0-based, and the badge shows index + 1.
     */
    private fun decorateViewHolder(itemView: View, index: Int, isSelected: Boolean) {

        var scale = 1f
        if (isSelected) {
            scale = SELECTED_IMAGE_SCALE
        }

        itemView.findViewById<ImageView>(R.id.grid_preview_image).scaleX = scale
        itemView.findViewById<ImageView>(R.id.grid_preview_image).scaleY = scale

        if (isSelected) {
            itemView.findViewById<TextView>(R.id.position_text).text = "${index + 1}"
            itemView.findViewById<CardView>(R.id.position_card).visible()
        } else {
            itemView.findViewById<CardView>(R.id.position_card).gone()
        }
    }

    /**
     * Saves each pick in pick order as jpeg and skips any whose save fails. The paths are joined
     * with ";", so p1 and p2 become "p1;p2". onSuccess runs even if no save succeeded, and
     * multiImages is not cleared.
     */
    private fun sendMultiImagesToUnity() {
        val images = mutableListOf<String>()

        for (i in multiImages.indices) {
            val path = dynamicView.project.saveFile(
                view.context,
                Uri.fromFile(File(multiImages[i].imageUri)),
                "jpeg"
            )

            if (path.isNullOrBlank().not()) {
                images.add(path!!)
            }

        }

        Connector.getInstance(dynamicView)
            .setProperty(DVProperty.MultipleImage, images.joinToString(";"))

        onSuccess.invoke()
    }


    /**
     * Runs on the disk IO executor. Spinner views are touched only inside the posted main-thread
     * block.
     */
    private fun initDirectories() {
        val directories = ImageBucket.getImageBuckets(view.context)
        quaremexApp.appExecutors.mainThread().execute {
            val arrayAdapter = ArrayAdapter(view.context, android.R.layout.simple_spinner_item, directories)
            arrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
            view.findViewById<Spinner>(R.id.directory_spinner).adapter = arrayAdapter

            view.findViewById<Spinner>(R.id.directory_spinner).onItemSelectedListener =
                object : AdapterView.OnItemSelectedListener {
                    override fun onNothingSelected(adapterView: AdapterView<*>) {

                    }

                    // Each pick shows the progress bar and loads that directory's images on the
                    // disk IO executor. Picks made in other directories stay in multiImages.
                    override fun onItemSelected(adapterView: AdapterView<*>, view: View, position: Int, id: Long) {

                        showLoading()
                        quaremexApp.appExecutors.diskIO().execute {
                            setGridView(directories[position])
                        }
                    }
                }
        }


    }

    /**
     * The image list is read on the calling IO thread. The adapter update, the hiding of the
     * loader and the scroll to the top then run on the main thread.
     */
    private fun setGridView(selectedDir: String) {
        val imagesList = ImageBucket.getImagesByBucket(view.context, selectedDir)
        quaremexApp.appExecutors.mainThread().execute {
            gridAdapter.setData(imagesList)
            hideLoading()
            view.findViewById<RecyclerView>(R.id.recent_images_rv).smoothScrollToPosition(0)
        }

    }

    /**
     * Opens a chooser with multiple selection allowed, for image and video MIME types. The chooser
     * is launched and the event logged without checking that any app can handle the intent.
     */
    internal fun openGalleryIntent() {
        val intent = Intent()
        intent.type = "image/*"
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)
        intent.putExtra(Intent.EXTRA_MIME_TYPES, arrayOf("image/*", "video/*"))
        intent.action = Intent.ACTION_GET_CONTENT
        activity.startActivityForResult(
            Intent.createChooser(intent, "Select Picture/Video"),
            SELECT_PICTURES
        )
        logAnalytics("editor_select_image", "gallery")
    }

    internal fun openCameraIntent() {
        val takePictureIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        // The camera is launched only if an app can handle the intent and the temp file was
        // created. A failed createImageFile goes to onError, and nothing is launched or logged.
        if (takePictureIntent.resolveActivity(activity.packageManager) != null) {
            var photoFile: File?
            try {
                photoFile = createImageFile(view.context)

            } catch (ex: IOException) {
                onError.invoke(ex.localizedMessage ?: ex.toString())
                return
            }
            if (photoFile != null) {
                // The authority must match the FileProvider declared in the manifest, or
                // getUriForFile throws. The camera writes the full image to this URI, which
                // handleCameraResponse later saves.
                currentPhotoUri = FileProvider.getUriForFile(
                    view.context,
                    "app.quaremex.androidbase1.provider",
                    photoFile
                )
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, currentPhotoUri)
                activity.startActivityForResult(takePictureIntent, SELECT_CAMERA)
            }
        }
        // Logged on every other call, including when no camera app was launched.
        logAnalytics("editor_select_image", "camera")
    }

    /**
     * Equality covers all three fields, which indexOf in updateViewHolder depends on.
     * adapterPosition is valid only in the directory given by categoryPosition.
     */
    data class MultiImageSelection(
        val imageUri: String,
        val categoryPosition: Int,
        val adapterPosition: Int
    )

    /**
     * Hides the grid behind the progress bar until hideLoading runs after setGridView.
     */
    internal fun showLoading() {
        view.findViewById<ProgressBar>(R.id.progress_bar).visible()
        view.findViewById<RecyclerView>(R.id.recent_images_rv).gone()
    }

    private fun hideLoading() {
        view.findViewById<ProgressBar>(R.id.progress_bar).gone()
        view.findViewById<RecyclerView>(R.id.recent_images_rv).visible()
    }

    /**
     * Sends a SELECT_CONTENT event with the content type and the item id through the app's logging
     * method.
     */
    private fun logAnalytics(type: String, item: String) {
        val eventBundle = Bundle()
        eventBundle.run {
            putString(FirebaseAnalytics.Param.CONTENT_TYPE, type)
            putString(FirebaseAnalytics.Param.ITEM_ID, item)
        }
        quaremexApp.logFirebaseEvents(FirebaseAnalytics.Event.SELECT_CONTENT, eventBundle)
    }


}
