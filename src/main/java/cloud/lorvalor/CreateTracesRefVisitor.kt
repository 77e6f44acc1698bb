/*
 * Emits add traces for the visited element's references by looking up keys built from the
 * reference name, an underscore and the target path. With isInter true, it keeps keys found with a
 * non-null payload; otherwise it keeps the rest.
 */
package cloud.lorvalor

import org.kevoree.modeling.api.KMFContainer
import org.kevoree.modeling.api.trace.ModelAddTrace
import org.kevoree.modeling.api.trace.ModelTrace
import org.kevoree.modeling.api.util.ModelVisitor

class CreateTracesRefVisitor(private val outer : KMFContainerImpl, private val isInter : Boolean, private val traces : ArrayList<ModelTrace>, private val values: HashMap<String, String?>) : ModelVisitor() {
    override fun visit(elem: KMFContainer, refNameInParent: String, parent: KMFContainer) {
        val concatedKey = refNameInParent + "_" + elem.path()
        // A key stored with a null payload counts as absent here, so it goes to the non-inter
        // branch.
        if (values[concatedKey] != null) {
            if (isInter) {
                traces.add(ModelAddTrace(outer.path(), refNameInParent, elem.path(), null))
            }
        } else {
            if (!isInter) {
                traces.add(ModelAddTrace(outer.path(), refNameInParent, elem.path(), null))
            }
        }
        values.remove(concatedKey)
    }
}
