// Stand-in for the outside runtime package org.kevoree.modeling.api, written from this project's
// callers: only the members that the project calls.
package org.kevoree.modeling.api.time

import org.kevoree.modeling.api.KMFContainer
import org.kevoree.modeling.api.time.blob.EntityMeta

/**
 * An ordered point in time, made from its text (a whole number, e.g. "20").
 */
data class TimePoint(val timestamp: Long) : Comparable<TimePoint> {
    override fun compareTo(other: TimePoint): Int = timestamp.compareTo(other.timestamp)
    override fun toString(): String = timestamp.toString()

    companion object {
        fun create(text: String): TimePoint = TimePoint(text.trim().toLong())
    }
}

interface TimeAwareKMFContainer : KMFContainer {
    var now: TimePoint?
    var meta: EntityMeta?
    fun floor(p: String): TimePoint?
    fun ceil(p: String): TimePoint?
    fun next(): TimePoint?
    fun previous(): TimePoint?
    fun lastest(): TimePoint?
}

/**
 * A factory whose type argument is its own type, so that it can give itself at another time.
 */
interface TimeAwareKMFFactory<A> {
    /**
     * The same factory, sharing the same store, at the time that the text gives.
     */
    fun time(t: String): A
}
