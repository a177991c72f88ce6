package app.quaremex.androidbase1.utils.editor.controlview.actions

import app.quaremex.androidbase1.space.quaremex.dynamic_view.DVProperty

import com.skydoves.colorpickerview.ColorEnvelope
import com.skydoves.colorpickerview.listeners.ColorEnvelopeListener

class ColorEnvelopeHandler(private val owner: ColorPickerOwner) : ColorEnvelopeListener {

    override fun onColorSelected(envelope: ColorEnvelope?, fromUser: Boolean) {
        // This drops hexCode's leading alpha pair: "AAFF0000" sends "#FF0000". A null envelope
        // changes nothing.
        val value = envelope?.hexCode?.substring(2) ?: return
        // The color is applied whether or not fromUser is true.
        owner.owner.callbacks.connector().setProperty(DVProperty.Color, "#$value")

    }
}
