// Stand-in for the outside runtime package org.kevoree.modeling.api, written from this project's
// callers: only the members that the project calls.
package org.kevoree.modeling.api.events

import org.kevoree.modeling.api.KMFContainer
import org.kevoree.modeling.api.util.ActionType
import org.kevoree.modeling.api.util.ElementAttributeType

class ModelEvent(val sourcePath: String?, val type: ActionType, val elementAttributeType: ElementAttributeType, val elementAttributeName: String, val value: Any?, val previousValue: Any?, val source: KMFContainer)

fun interface ModelElementListener {
    fun elementChanged(evt: ModelEvent)
}
