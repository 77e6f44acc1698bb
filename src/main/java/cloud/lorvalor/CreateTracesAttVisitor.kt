/*
 * Emits set traces for the visited element's attributes by comparing each flattened value with a
 * name-to-value map filled beforehand. With isInter true, it records attributes whose values
 * match. Otherwise, it records attributes that differ or are missing from the map.
 */
package cloud.lorvalor

import org.kevoree.modeling.api.KMFContainer
import org.kevoree.modeling.api.trace.ModelSetTrace
import org.kevoree.modeling.api.trace.ModelTrace
import org.kevoree.modeling.api.util.AttConverter
import org.kevoree.modeling.api.util.ModelAttributeVisitor

class CreateTracesAttVisitor(private val outer : KMFContainerImpl, private val isInter : Boolean, private val traces : ArrayList<ModelTrace>, private val values: HashMap<String, String?>) : ModelAttributeVisitor {
    override fun visit(value: Any?, name: String, parent: KMFContainer) {
        val attVal2 = AttConverter.convFlatAtt(value)
        if (values[name] == attVal2) {
            if (isInter) {
                traces.add(ModelSetTrace(outer.path(), name, null, attVal2, null))
            }
        } else {
            if (!isInter) {
                traces.add(ModelSetTrace(outer.path(), name, null, attVal2, null))
            }
        }
        // Each visited name is removed whatever the outcome, so the map ends up holding only names
        // the visited element lacks.
        values.remove(name)
    }
}
