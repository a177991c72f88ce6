/*
 * Sends the SetRealtimeClockRecording command through the editor connector each time it is
 * invoked; it returns Unit, so it builds no expanded items.
 */
package app.quaremex.androidbase1.utils.editor.controlview.actions

import app.quaremex.androidbase1.space.quaremex.dynamic_view.DVCommand
import app.quaremex.androidbase1.utils.editor.interfaces.EditorCallbacks

typealias EditorActionSetRealtimeClockRecording = (editorCallbacks: EditorCallbacks) -> Unit

val setRealtimeClockRecordingAction: EditorActionSetRealtimeClockRecording = { editorCallbacks ->
    editorCallbacks.connector().sendCommand(DVCommand.SetRealtimeClockRecording)
}
