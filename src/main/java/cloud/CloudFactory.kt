/*
 * Creates Cloud, Node and Software instances through one time-aware factory typed to itself.
 */
package cloud

import org.kevoree.modeling.api.time.TimeAwareKMFFactory

interface CloudFactory : TimeAwareKMFFactory<CloudFactory> {
    fun getVersion() : String
    fun createCloud() : Cloud
    fun createNode() : Node
    fun createSoftware() : Software
}
