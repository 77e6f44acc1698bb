/*
 * Declares the root model container: a cloud holding an optional ID and a list of nodes, edited
 * through methods that return a Cloud for chaining.
 */
package cloud

import org.kevoree.modeling.api.time.TimeAwareKMFContainer

interface Cloud: TimeAwareKMFContainer  {
    //Getter for attributes
    var generated_KMF_ID: String?
    fun withGenerated_KMF_ID(p: String): Cloud

    //Getter for references
    var nodes: List<Node>
    fun addNodes(nodes: Node) :  Cloud
    fun addAllNodes(nodes: List<Node>) :  Cloud
    fun removeNodes(nodes: Node) :  Cloud
    fun removeAllNodes() :  Cloud
    /**
     * The nullable result means callers must handle a key with no matching node.
     */
    fun findNodesByID(key: String): Node?        }
