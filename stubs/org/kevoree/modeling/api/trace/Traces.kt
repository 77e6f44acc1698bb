// Stand-in for the outside runtime package org.kevoree.modeling.api, written from this project's
// callers: only the members that the project calls.
package org.kevoree.modeling.api.trace

sealed interface ModelTrace {
    val srcPath: String
    val refName: String
}

data class ModelSetTrace(override val srcPath: String, override val refName: String, val objPath: String?, val content: String?, val typeName: String?) : ModelTrace

data class ModelAddTrace(override val srcPath: String, override val refName: String, val previousPath: String?, val typeName: String?) : ModelTrace

data class ModelRemoveTrace(override val srcPath: String, override val refName: String, val objPath: String) : ModelTrace
