// Stand-in for the outside runtime package org.kevoree.modeling.api, written from this project's
// callers: only the members that the project calls.
package org.kevoree.modeling.api

import org.kevoree.modeling.api.events.ModelElementListener
import org.kevoree.modeling.api.trace.ModelTrace
import org.kevoree.modeling.api.util.ActionType
import org.kevoree.modeling.api.util.ModelAttributeVisitor
import org.kevoree.modeling.api.util.ModelVisitor

/**
 * The API that every model element offers.
 */
interface KMFContainer {
    fun path(): String
    fun findByPath(query: String): KMFContainer?
    fun <A> findByPath(query: String, clazz: Class<A>): A?
    fun findByID(relationName: String, idP: String): KMFContainer?
    fun selectByQuery(query: String): List<Any>
    fun eContainer(): KMFContainer?
    fun getRefInParent(): String?
    fun isDeleted(): Boolean
    fun delete()
    fun isReadOnly(): Boolean
    fun isRecursiveReadOnly(): Boolean
    fun setRecursiveReadOnly()
    fun reflexiveMutator(mutationType: ActionType, refName: String, value: Any?, setOpposite: Boolean, fireEvents: Boolean)
    fun visit(visitor: ModelVisitor, recursive: Boolean, containedReference: Boolean, nonContainedReference: Boolean)
    fun visitAttributes(visitor: ModelAttributeVisitor)
    fun metaClassName(): String
    fun internalGetKey(): String?
    fun modelEquals(similarObj: KMFContainer?): Boolean
    fun deepModelEquals(similarObj: KMFContainer?): Boolean
    fun createTraces(similarObj: KMFContainer?, isInter: Boolean, isMerge: Boolean, onlyReferences: Boolean, onlyAttributes: Boolean): List<ModelTrace>
    fun toTraces(attributes: Boolean, references: Boolean): List<ModelTrace>
    fun addModelElementListener(lst: ModelElementListener)
    fun removeModelElementListener(lst: ModelElementListener)
    fun removeAllModelElementListeners()
    fun addModelTreeListener(lst: ModelElementListener)
    fun removeModelTreeListener(lst: ModelElementListener)
    fun removeAllModelTreeListeners()
}
