/*
 * Shows a non-cancelable dialog that lists a sorted series of steps, each with a message and a
 * completion callback, and marks them done one at a time. Each incrementState call flags the
 * current step COMPLETED, refreshes the list on the UI thread, runs that step's callback and moves
 * to the next key. Once every step is completed, onProgressComplete receives the dialog so the
 * caller can close it.
 */
package app.quaremex.androidbase1.utils.dialog

import android.app.AlertDialog
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import app.quaremex.androidbase1.R
import app.quaremex.androidbase1.adapters.BaseAdapter
import app.quaremex.androidbase1.models.ProgressStateViewHolder
import app.quaremex.androidbase1.utils.getAlertDialogTheme
import org.jetbrains.anko.runOnUiThread
import java.util.SortedMap

class ProgressDialog(
    private val context: Context,
    private val title: Int,
    private var progressStates: SortedMap<Int, ProgressState>,
    private var onProgressComplete: (AlertDialog) -> Unit
) {
    private val view: View =
        LayoutInflater.from(context).inflate(R.layout.layout_dialog_progress, null)
    private var progressRv: RecyclerView = view.findViewById(R.id.rv_progress)
    private lateinit var adapter: BaseAdapter<ProgressState, ProgressStateViewHolder>
    private var dialog: AlertDialog =
        AlertDialog.Builder(context, getAlertDialogTheme(context)).setTitle(title).setView(view)
            .setCancelable(false).create()
    /**
     * Key of the step that the next incrementState call will complete. firstKey throws on an empty
     * map, so the constructor needs at least one step.
     */
    private var progressState: Int = progressStates.firstKey()
    var onIncrement: ((Int) -> Unit)? = null

    enum class State {
        PROGRESS, COMPLETED
    }

    data class ProgressState(
        val message: String, var state: State = State.PROGRESS, val onStateCompleted: () -> Unit
    )

    init {
        createProgressAdapter()
    }

    private fun createProgressAdapter() {
        // The adapter's list holds the same ProgressState objects as the map, so later state
        // changes reach it through setData.
        adapter = BaseAdapter(context, progressStates.values.toList(), false) { parent, _ ->
            ProgressStateViewHolder.newInstance(context, parent)
        }
        progressRv.setHasFixedSize(true)
        progressRv.adapter = adapter
    }

    fun incrementState() {
        var nextState: Int = progressStates.firstKey()
        progressStates[progressState]?.let {
            it.state = State.COMPLETED
            updateAdapter()
            it.onStateCompleted()
            try {
                // tailMap includes the current key, so index 1 is the next one. With keys 1, 2, 3
                // and current 2, the tail is [2, 3] and the next key is 3. At 3 the tail is [3],
                // the index fails and the step wraps to key 1.
                nextState = progressStates.tailMap(progressState).keys.toIntArray()[1]
            } catch (ex: Exception) {
                // The current state is the last one, so fall back to the first key
            }
        }
        progressState = nextState
        onIncrement?.invoke(progressState)
    }

    private fun updateAdapter() {
        // The snapshot is built on the calling thread, while the completion check runs in the
        // posted UI block. As a result, onProgressComplete fires on every update made while all
        // steps are completed.
        val data = progressStates.values.toList()
        context.runOnUiThread {
            adapter.setData(data)
            if (isAllStateCompleted()) {
                onProgressComplete(dialog)
            }
        }
    }

    private fun isAllStateCompleted(): Boolean {
        progressStates.values.forEach {
            if (it.state == State.PROGRESS)
                return false
        }
        return true
    }

    fun dismiss() {
        dialog.cancel()
    }

    fun show() {
        dialog.show()
    }


}
