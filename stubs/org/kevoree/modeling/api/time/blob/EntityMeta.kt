// Stand-in for the outside runtime package org.kevoree.modeling.api, written from this project's
// callers: only the members that the project calls.
package org.kevoree.modeling.api.time.blob

import java.util.TreeSet
import org.kevoree.modeling.api.time.TimePoint

/**
 * What is stored about one element: its class name and the time points of its saved versions.
 */
class EntityMeta(var metatype: String?) {
    val timePoints = TreeSet<TimePoint>()
}
