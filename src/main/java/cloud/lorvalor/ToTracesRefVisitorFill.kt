/*
 * Appends one add trace per visited reference, running from outer's path through the reference
 * name to the target's path. Each trace goes into the shared list without filtering.
 */
package cloud.lorvalor

import org.kevoree.modeling.api.KMFContainer
import org.kevoree.modeling.api.trace.ModelAddTrace
import org.kevoree.modeling.api.trace.ModelTrace
import org.kevoree.modeling.api.util.ModelVisitor

class ToTracesRefVisitorFill(private val outer : KMFContainerImpl, private val traces : ArrayList<ModelTrace>) : ModelVisitor() {
    override fun visit(elem: KMFContainer, refNameInParent: String, parent: KMFContainer) {
        traces.add(ModelAddTrace(outer.path(), refNameInParent, elem.path(), null))
    }
}
