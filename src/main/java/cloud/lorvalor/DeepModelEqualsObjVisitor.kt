/*
 * Requires every visited element to equal the element found at its own path under finalRoot. On
 * the first mismatch it clears the shared flag and stops visiting.
 */
package cloud.lorvalor

import kotlin.jvm.internal.Ref
import org.kevoree.modeling.api.KMFContainer
import org.kevoree.modeling.api.util.ModelVisitor

class DeepModelEqualsObjVisitor(private val resultTest : Ref.BooleanRef, private val finalRoot : KMFContainer) : ModelVisitor() {
    override fun visit(elem: KMFContainer, refNameInParent: String, parent: KMFContainer) {
        val similarSubObj = finalRoot.findByPath(elem.path())
        if (!elem.modelEquals(similarSubObj)) {
            resultTest.element = false
            stopVisit()
        }
    }
}
