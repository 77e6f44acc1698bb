/*
 * Declares the leaf element: software with an optional name and an optional list of strings.
 */
package cloud

import org.kevoree.modeling.api.time.TimeAwareKMFContainer

interface Software: TimeAwareKMFContainer  {
    //Getter for attributes
    var name: String?
    fun withName(p: String): Software

    var data: List<String>?
    fun withData(p: List<String>): Software
}
