// Stand-in for the outside runtime package org.kevoree.modeling.api, written from this project's
// callers: only the members that the project calls.
package org.kevoree.modeling.api.persistence

import org.kevoree.modeling.api.KMFContainer
import org.kevoree.modeling.api.trace.ModelTrace

/**
 * A factory that saves versions of its elements and loads them again.
 */
interface PersistenceKMFFactory {
    /** Forgets an element (it was deleted). */
    fun remove(elem: KMFContainer)
    /** Saves a version of every element held that has a path, at the factory's time. */
    fun commit()
    /** The element at that path, as the latest version saved at or before the factory's time. */
    fun lookup(path: String): KMFContainer?
    /** The traces of the latest version saved at that path at or before the factory's time. */
    fun loadTraces(path: String): List<ModelTrace>?
}

/**
 * An element that may still have to be loaded from its factory.
 */
interface KMFContainerProxy : KMFContainer {
    var isResolved: Boolean
    var inResolution: Boolean
    var originFactory: PersistenceKMFFactory?
    fun setOriginPath(path: String)
    fun checkLazyLoad()
}
