package cloud.lorvalor

import org.kevoree.modeling.api.KMFContainer
import org.kevoree.modeling.api.util.ActionType

/**
 * Kept by an element while it is contained: run, it takes the element out of the relation of its
 * container that it was added to.
 */
class RemoveFromContainerCommand(private val target : KMFContainer, private val mutatorType : ActionType, private val refName : String, private val element : Any?) {
    fun run() {
        target.reflexiveMutator(mutatorType, refName, element, false, true)
    }
}
