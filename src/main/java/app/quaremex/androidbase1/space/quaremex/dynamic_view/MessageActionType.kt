/*
 * Maps each message action kind to a fixed integer and supplies a custom serializer that writes
 * and reads it as a plain integer. Decoding goes through get, so an integer with no matching
 * constant becomes UnknownError instead of failing the whole message.
 */
package app.quaremex.androidbase1.space.quaremex.dynamic_view

import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.Serializable
import kotlinx.serialization.SerializationException
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor

@Serializable(with = MessageActionType.Serializer::class)
enum class MessageActionType(val value: Int) {
    Message(0),
    HandledError(1),
    UnknownError(2),
    Warning(3),
    SetSelected(4),
    ControllerInitialized(5),
    TemplateLoaded(6),
    VideoRenderStarted(7),
    VideoRenderEnded(8),
    SavedImage(9),
    PropertyInfo(10),
    TemplateSaved(11),
    TemplateData(12),
    ImageChanged(13),
    PreviewStateChanged(14),
    ImageRenderStarted(15),
    ImageChangeStarted(16),
    WebcamStateChanged(17),
    RenderProgressUpdate(18),
    OpenDialog(19)
    ;

    @kotlinx.serialization.Serializer(forClass = MessageActionType::class)
    object Serializer : KSerializer<MessageActionType> {
        override val descriptor: SerialDescriptor
            get() = PrimitiveSerialDescriptor("MessageActionType", PrimitiveKind.INT)

        /**
         * If decodeInt throws a SerializationException, the result is UnknownError as well, and
         * any other exception propagates.
         */
        override fun deserialize(decoder: Decoder): MessageActionType {
            return try {
                get(decoder.decodeInt())
            } catch (e: SerializationException) {
                MessageActionType.UnknownError
            }
        }

        /**
         * Writes the stored value rather than the ordinal, and value is what get matches when
         * reading back.
         */
        override fun serialize(encoder: Encoder, obj: MessageActionType) {
            encoder.encodeInt(obj.value)
        }
    }

    companion object {
        /**
         * Scans every constant in order, so 14 returns PreviewStateChanged, while 20 or -1 returns
         * UnknownError.
         */
        fun get(v: Int): MessageActionType {
            for(type in MessageActionType.values()) {
                if(type.value == v) {
                    return type
                }
            }
            return UnknownError
        }

    }
}
