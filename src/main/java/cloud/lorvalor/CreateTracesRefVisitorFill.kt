/*
 * For each visited reference, stores the given payload under the reference name, an underscore and
 * the target path. A null payload makes every such key read as absent in CreateTracesRefVisitor.
 */
package cloud.lorvalor

import org.kevoree.modeling.api.KMFContainer
import org.kevoree.modeling.api.util.ModelVisitor

class CreateTracesRefVisitorFill(private val payload: String?,private val values: HashMap<String, String?>) : ModelVisitor() {
    override fun visit(elem: KMFContainer, refNameInParent: String, parent: KMFContainer) {
        val concatedKey = refNameInParent + "_" + elem.path()
        values.put(concatedKey, payload)
    }
}
