// Stand-in for the outside runtime package org.kevoree.modeling.api, written from this project's
// callers: only the members that the project calls.
package org.kevoree.modeling.api.util

import org.kevoree.modeling.api.KMFContainer

enum class ActionType { SET, ADD, ADD_ALL, REMOVE, REMOVE_ALL, RENEW_INDEX }

enum class ElementAttributeType { ATTRIBUTE, CONTAINMENT }

interface ModelAttributeVisitor {
    fun visit(value: Any?, name: String, parent: KMFContainer)
}

/**
 * Gets each element that a visit walks; the walker reads the two flags that the calls set.
 */
abstract class ModelVisitor {
    var visitStopped = false
    var visitChildren = true

    abstract fun visit(elem: KMFContainer, refNameInParent: String, parent: KMFContainer)
    fun stopVisit() { visitStopped = true }
    fun noChildrenVisit() { visitChildren = false }
    open fun beginVisitElem(elem: KMFContainer) {}
    open fun endVisitElem(elem: KMFContainer) {}
    open fun beginVisitRef(refName: String, refType: String) {}
    open fun endVisitRef(refName: String) {}
}

/**
 * Flattens an attribute value to text, a list as its items joined by '$', and splits it back.
 */
object AttConverter {
    fun convFlatAtt(value: Any?): String? = if (value is List<*>) value.joinToString("$") else value?.toString()
    fun convAttFlat(value: String): List<String> = if (value.isEmpty()) emptyList() else value.split("$")
}
