/*
 * Creates audio view holders for the editor's audio list and handles their clicks. Each holder
 * gets a new click handler that maps the clicked position back to the shared items list.
 */
package app.quaremex.androidbase1.utils.editor.controlview.actions

import android.net.Uri
import android.view.View
import android.view.ViewGroup

import app.quaremex.androidbase1.models.AudioViewHolder
import app.quaremex.androidbase1.space.quaremex.dynamic_view.DVProperty
import app.quaremex.androidbase1.utils.Audios
import app.quaremex.androidbase1.utils.editor.interfaces.EditorCallbacks

internal class AudioRecyclerViewItem(private val callbacks: EditorCallbacks, private val items: List<Audios>) : (ViewGroup, Int) -> AudioViewHolder {

    override fun invoke(parent: ViewGroup, viewType: Int): AudioViewHolder {
        return AudioViewHolder.newInstance(callbacks.context, parent, AudioItemClick())
    }

    private inner class AudioItemClick : (View, Int) -> Unit {
        override fun invoke(v: View, position: Int) {
            // The position must be a valid index into items; any other value throws.
            val item = items[position]
            // The Browse entry opens the audio browser rather than being saved as a file.
            if (item.id == Audios.Browse.id) {
                callbacks.browseAudio()
            } else {
                // Any other entry is copied from its uri through the player's project with the mp3
                // extension, and the returned path is kept.
                val savedPath = callbacks.unityPlayer().project.saveFile(callbacks.context,
                        Uri.parse(item.uri),
                        "mp3",
                        false)

                // The saved path becomes the Audio property before the sheet is hidden.
                callbacks.connector().setProperty(DVProperty.Audio, savedPath)

                callbacks.bottomSheetView().hide()
            }
        }
    }
}
