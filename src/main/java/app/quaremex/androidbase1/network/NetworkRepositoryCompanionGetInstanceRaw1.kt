package app.quaremex.androidbase1.network

import kotlin.jvm.internal.MutablePropertyReference0
import kotlin.reflect.KDeclarationContainer

/**
 * Bound reference to the companion's INSTANCE property; get and set read and write
 * NetworkRepository.INSTANCE directly.
 */
internal class NetworkRepositoryCompanionGetInstanceRaw1 : MutablePropertyReference0(NetworkRepository.Companion) {
    override fun get(): Any? {
        val receiver = this.receiver as NetworkRepository.Companion
        return NetworkRepository.INSTANCE
    }

    override fun set(value: Any?) {
        val receiver = this.receiver as NetworkRepository.Companion
        // A null or non-NetworkRepository value fails this cast and throws before INSTANCE
        // changes.
        NetworkRepository.INSTANCE = value as NetworkRepository
    }
    override val name: String
        get() = "INSTANCE"
    override fun getOwner(): KDeclarationContainer = NetworkRepository.Companion::class
    override fun getSignature(): String = "getINSTANCE()Lapp/quaremex/androidbase1/network/NetworkRepository;"
}
