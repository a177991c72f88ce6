/*
 * Gives each kind of animation object an integer code and serializes it as that bare int, not as
 * its name. Reading an unknown code, or a read that throws SerializationException, gives None
 * instead of failing.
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

@Serializable(with = AnimationObjectType.Serializer::class)
enum class AnimationObjectType(val value: Int) {
    None(0),
    Image(1),
    Text(2),
    FloatingText(3),
    FloatingImage(4),
    Asset(5),
    Background(6)
    ;

    companion object {
        /**
         * Scans the seven entries in turn; an unmatched code such as 9 returns None rather than
         * throwing.
         */
        fun get(v: Int): AnimationObjectType {
            for(type in values()) if (type.value == v) return type
            return None
        }
    }

    @kotlinx.serialization.Serializer(forClass = AnimationObjectType::class)
    object Serializer : KSerializer<AnimationObjectType> {
        /**
         * With the INT kind, the code itself goes on the wire, so Text is written as 2 and read
         * back as Text.
         */
        override val descriptor: SerialDescriptor = PrimitiveSerialDescriptor("AnimationObjectType", PrimitiveKind.INT)
        override fun serialize(encoder: Encoder, obj: AnimationObjectType) {
            encoder.encodeInt(obj.value)
        }
        override fun deserialize(decoder: Decoder): AnimationObjectType {
            return try {
                AnimationObjectType.get(decoder.decodeInt())
            }
            catch (ex: SerializationException) {
                AnimationObjectType.None
            }
        }
    }
}
