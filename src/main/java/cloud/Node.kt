/*
 * Declares a node that sits inside a cloud and holds an optional id plus a list of software.
 */
package cloud

import org.kevoree.modeling.api.time.TimeAwareKMFContainer

interface Node: TimeAwareKMFContainer  {
    //Getter for attributes
    var id: String?
    fun withId(p: String): Node

    //Getter for references
    var softwares: List<Software>
    /**
     * Each add and remove method returns a Node, so edits can be chained in one expression.
     */
    fun addSoftwares(softwares: Software) :  Node
    fun addAllSoftwares(softwares: List<Software>) :  Node
    fun removeSoftwares(softwares: Software) :  Node
    fun removeAllSoftwares() :  Node
    fun findSoftwaresByID(key: String): Software?        }
