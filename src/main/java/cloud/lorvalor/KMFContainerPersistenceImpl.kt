package cloud.lorvalor

import org.kevoree.modeling.api.KMFContainer
import org.kevoree.modeling.api.persistence.KMFContainerProxy
import org.kevoree.modeling.api.time.TimeAwareKMFContainer
import org.kevoree.modeling.api.time.TimePoint
import org.kevoree.modeling.api.trace.ModelAddTrace
import org.kevoree.modeling.api.trace.ModelSetTrace
import org.kevoree.modeling.api.util.ActionType

/**
 * An element that its factory saves in versions, and that can stand as an unresolved proxy of a
 * saved version until its first use.
 */
interface KMFContainerPersistenceImpl : KMFContainerImpl, KMFContainerProxy, TimeAwareKMFContainer {

    /**
     * The path and key of a proxy come from the path it was saved at, so that it can be indexed
     * before it is loaded.
     */
    override fun setOriginPath(path: String) {
        path_cache = path
        if (path.endsWith("]")) {
            key_cache = path.substringAfterLast("[").removeSuffix("]")
        }
    }

    /**
     * Loads an unresolved proxy by replaying its saved traces; its children come as proxies.
     */
    override fun checkLazyLoad() {
        if (isResolved || inResolution) {
            return
        }
        inResolution = true
        val factory = originFactory!!
        for (trace in factory.loadTraces(path()).orEmpty()) {
            if (trace is ModelSetTrace) {
                reflexiveMutator(ActionType.SET, trace.refName, trace.content, false, false)
            } else if (trace is ModelAddTrace) {
                reflexiveMutator(ActionType.ADD, trace.refName, factory.lookup(trace.previousPath!!), false, false)
            }
        }
        inResolution = false
        isResolved = true
    }

    fun relativeLookupFrom(base: KMFContainer, relationInParent: String, key: String): KMFContainer? {
        return originFactory?.lookup(relativePath(base.path(), relationInParent, key))
    }

    override fun floor(p: String): TimePoint? {
        return meta?.timePoints?.floor(TimePoint.create(p))
    }

    override fun ceil(p: String): TimePoint? {
        return meta?.timePoints?.ceiling(TimePoint.create(p))
    }

    override fun next(): TimePoint? {
        return now?.let { meta?.timePoints?.higher(it) }
    }

    override fun previous(): TimePoint? {
        return now?.let { meta?.timePoints?.lower(it) }
    }

    override fun lastest(): TimePoint? {
        return meta?.timePoints?.lastOrNull()
    }
}
