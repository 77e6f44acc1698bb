/*
 * Toggles reference keys built from the name, an underscore and the target path. Each visit of an
 * existing key removes it, and each new key is stored with the payload.
 */
package cloud.lorvalor

import org.kevoree.modeling.api.KMFContainer
import org.kevoree.modeling.api.util.ModelVisitor

class ModelEqualsRefVisitor(private val values: HashMap<String, String?>,private val payload: String?) : ModelVisitor() {
    override fun visit(elem: KMFContainer, refNameInParent: String, parent: KMFContainer) {
        val concatedKey = refNameInParent + "_" + elem.path()
        if (values.containsKey(concatedKey)) {
            values.remove(concatedKey)
        } else {
            values.put(concatedKey, payload)
        }
    }
}
