/*
 * Marks a subtree read-only by setting both internal read-only flags on each visited element. It
 * skips the children of any element that is already recursively read-only.
 */
package cloud.lorvalor

import org.kevoree.modeling.api.KMFContainer
import org.kevoree.modeling.api.util.ModelVisitor

class SetRecursiveReadOnlyRecVisitor : ModelVisitor() {
    override fun visit(elem: KMFContainer, refNameInParent: String, parent: KMFContainer) {
        if (elem.isRecursiveReadOnly()) {
            noChildrenVisit()
        }
        else {
            (elem as KMFContainerImpl).setInternalRecursiveReadOnly()
            (elem as KMFContainerImpl).setInternalReadOnly()
        }
    }
}
