/*
 * Turns every attribute of the visited element into a set trace at outer's path, holding the
 * flattened value with null in the other slots. Each trace goes into the shared list without any
 * comparison.
 */
package cloud.lorvalor

import org.kevoree.modeling.api.KMFContainer
import org.kevoree.modeling.api.trace.ModelSetTrace
import org.kevoree.modeling.api.trace.ModelTrace
import org.kevoree.modeling.api.util.AttConverter
import org.kevoree.modeling.api.util.ModelAttributeVisitor

class ToTracesAttVisitorFill(private val outer : KMFContainerImpl, private val traces : ArrayList<ModelTrace>) : ModelAttributeVisitor {
    override fun visit(value: Any?, name: String, parent: KMFContainer) {
        traces.add(ModelSetTrace(outer.path(), name, null, AttConverter.convFlatAtt(value), null))
    }
}
