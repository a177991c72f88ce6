/*
 * Defines the fixed set of editor toolbar controls, each pairing a drawable icon, a display title
 * and an EditorControlOnClick describing what the control does. The companion turns stored name
 * strings back into controls. It matches by exact, case-sensitive comparison with the enum name,
 * never with the title. It also keeps two ready-made groups: the default editing toolbar and the
 * sharing row.
 */
package app.quaremex.androidbase1.utils.editor.controlview.models

import app.quaremex.androidbase1.R
import app.quaremex.androidbase1.utils.editor.controlview.actions.editorActionAddText
import app.quaremex.androidbase1.utils.editor.controlview.actions.editorActionAudio
import app.quaremex.androidbase1.utils.editor.controlview.actions.editorActionColor
import app.quaremex.androidbase1.utils.editor.controlview.actions.editorActionDelete
import app.quaremex.androidbase1.utils.editor.controlview.actions.editorActionDownloadBtn
import app.quaremex.androidbase1.utils.editor.controlview.actions.editorActionDuration
import app.quaremex.androidbase1.utils.editor.controlview.actions.editorActionEdit
import app.quaremex.androidbase1.utils.editor.controlview.actions.editorActionFont
import app.quaremex.androidbase1.utils.editor.controlview.actions.editorActionHeight
import app.quaremex.androidbase1.utils.editor.controlview.actions.editorActionImage
import app.quaremex.androidbase1.utils.editor.controlview.actions.editorActionImageShare
import app.quaremex.androidbase1.utils.editor.controlview.actions.editorActionInstagramBtn
import app.quaremex.androidbase1.utils.editor.controlview.actions.editorActionPreview
import app.quaremex.androidbase1.utils.editor.controlview.actions.editorActionQuality
import app.quaremex.androidbase1.utils.editor.controlview.actions.editorActionRemoveWatermark
import app.quaremex.androidbase1.utils.editor.controlview.actions.editorActionReset
import app.quaremex.androidbase1.utils.editor.controlview.actions.editorActionRotate
import app.quaremex.androidbase1.utils.editor.controlview.actions.editorActionSelectParent
import app.quaremex.androidbase1.utils.editor.controlview.actions.editorActionSetRealtimeClockRecording
import app.quaremex.androidbase1.utils.editor.controlview.actions.editorActionShareBtn
import app.quaremex.androidbase1.utils.editor.controlview.actions.editorActionSlideShowAddImage
import app.quaremex.androidbase1.utils.editor.controlview.actions.editorActionSlideShowAddImages
import app.quaremex.androidbase1.utils.editor.controlview.actions.editorActionVideoShare
import app.quaremex.androidbase1.utils.editor.controlview.actions.editorActionWhatsappBtn
import app.quaremex.androidbase1.utils.editor.controlview.actions.editorActionWidth
import app.quaremex.androidbase1.utils.editor.controlview.actions.editorActionZoom
import app.quaremex.androidbase1.utils.editor.controlview.actions.editorActionText

/**
 * title is a plain constructor parameter, not a property, and is read only once in init.
 * shouldShowText defaults to true and no constant below passes it, so it is true for every entry.
 */
enum class EditorControl(val icon: Int, title: String? = null, val onClick: EditorControlOnClick = EditorControlOnClick(),
                         val shouldShowText: Boolean = true) {



    Rotate(R.drawable.ic_rotate_anti, onClick = editorActionRotate),
    Color(R.drawable.ic_bg_color, onClick = editorActionColor),
    Duration(R.drawable.ic_duration, onClick = editorActionDuration),
    /**
     * onClick is the third parameter, so entries that give a title can pass their action by
     * position, as Zoom does; entries that skip the title must name onClick.
     */
    Zoom(R.drawable.ic_size, "Scale", editorActionZoom),
    Width(R.drawable.ic_width, onClick = editorActionWidth),
    Height(R.drawable.ic_height, onClick = editorActionHeight),
    Text(R.drawable.ic_edit, onClick = editorActionText),
    Font(R.drawable.ic_font_style, onClick = editorActionFont),
    Image(R.drawable.ic_add_image, onClick = editorActionImage),
    Audio(R.drawable.ic_music, "Music", onClick = editorActionAudio),
    /**
     * Gets an EditorControlOnClick with every field null, the same as the default that Format gets.
     */
    WebCamView(R.drawable.ic_camera_1, "Camera", onClick = EditorControlOnClick()),
    Edit(R.drawable.ic_edit, onClick = editorActionEdit),
    Format(R.drawable.ic_aspect_ratio),

    AddText(R.drawable.ic_font_style, "Add Text", editorActionAddText),
    Play(R.drawable.ic_play, "Preview", editorActionPreview),
    ShareImg(R.drawable.ic_share_image, "Share Image", editorActionImageShare),
    ShareVid(R.drawable.ic_share_video, "Share", editorActionVideoShare),
    Delete(R.drawable.ic_delete, onClick = editorActionDelete),
    RemoveWatermark(R.drawable.ic_main_logo, "Remove", onClick = editorActionRemoveWatermark),
    Quality(R.drawable.ic_video, "Quality", editorActionQuality),
    SetRealtimeClockRecording(R.drawable.ic_video, "SetRealtimeClockRecording", editorActionSetRealtimeClockRecording),
    SelectParent(R.drawable.ic_move, "Transform", editorActionSelectParent),
    Reset(R.drawable.ic_reset, "Reset", editorActionReset),

    //!SlideShow
    SlideShow_AddImage(R.drawable.ic_add_image, "Add Image", onClick = editorActionSlideShowAddImage),
    SlideShow_AddImages(R.drawable.ic_add_image, "Multi Images", onClick = editorActionSlideShowAddImages),




    // Sharing Controls
    Instagram(R.drawable.ic_instagram, onClick = editorActionInstagramBtn),
    Whatsapp(R.drawable.ic_whatsapp, onClick = editorActionWhatsappBtn),
    Share(R.drawable.ic_share, onClick = editorActionShareBtn),
    Download(R.drawable.ic_download, onClick = editorActionDownloadBtn);

    /**
     * Each enum constant is a single shared instance, so assigning title at runtime changes the
     * label for every user of that constant for the rest of the process.
     */
    var title: String

    init {
        // Falls back to the enum name when no title was passed: Delete gets "Delete", while
        // SlideShow_AddImage keeps "Add Image".
        this.title = title ?: this.name
    }

    companion object {

        /**
         * Keeps the order of prop rather than declaration order and adds one entry per matching
         * string. For example, ["Play", "Bogus", "Play"] yields [Play, Play]: unknown names are
         * dropped silently, and an empty list gives an empty result. Each string scans all of
         * values(), so the cost is the list length times the number of constants.
         */
        fun getEditorControlButtons(prop: List<String>): List<EditorControl> {
            val list = arrayListOf<EditorControl>()

            prop.forEach { s ->
                values().forEach { c -> if (c.name == s) list.add(c) }
            }

            return list

        }

        /**
         * Returns the constant whose name equals prop exactly, or null if none does. Enum names
         * are unique, so at most one can match and returning early loses nothing.
         */
        fun getEditorControlButton(prop: String): EditorControl? {
            values().forEach { c -> if (c.name == prop) return c }
            return null
        }

        /**
         * Both lists are built once along with the companion and are read-only; callers get the
         * elements in the order listed.
         */
        val defaultItems = listOf(
                Edit,
                AddText,
                Play,
                ShareVid,
                ShareImg,
                Quality
        )

        val sharingItems = listOf(
                Instagram,
                Whatsapp,
                Share,
                Download
        )
    }
}
