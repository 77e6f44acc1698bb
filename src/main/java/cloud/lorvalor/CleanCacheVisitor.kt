package cloud.lorvalor

import org.kevoree.modeling.api.KMFContainer
import org.kevoree.modeling.api.util.ModelVisitor

/**
 * Clears the cached path of each element visited, so that it is built again from its container.
 */
val cleanCacheVisitor = object : ModelVisitor() {
    override fun visit(elem: KMFContainer, refNameInParent: String, parent: KMFContainer) {
        (elem as KMFContainerImpl).path_cache = null
    }
}
