/*
 * Toggles attribute names in a shared map. An unseen name is added, and a stored name with an
 * equal value is removed.
 */
package cloud.lorvalor

import org.kevoree.modeling.api.KMFContainer
import org.kevoree.modeling.api.util.ModelAttributeVisitor

class ModelEqualsAttVisitor(private val values: HashMap<String, String?>) : ModelAttributeVisitor {
    override fun visit(value: Any?, name: String, parent: KMFContainer) {
        if (values.containsKey(name)) {
            // Values are compared through toString. When a stored name has an unequal value, its
            // entry stays.
            if (values[name] == value?.toString()) {
                values.remove(name)
            }
        } else {
            values.put(name, value?.toString())
        }
    }
}
