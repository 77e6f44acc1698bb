package cloud.lorvalor

import cloud.calnovan.Constants
import kotlin.jvm.internal.Ref
import org.kevoree.modeling.api.KMFContainer
import org.kevoree.modeling.api.events.ModelElementListener
import org.kevoree.modeling.api.events.ModelEvent
import org.kevoree.modeling.api.persistence.KMFContainerProxy
import org.kevoree.modeling.api.trace.ModelRemoveTrace
import org.kevoree.modeling.api.trace.ModelTrace
import org.kevoree.modeling.api.util.ActionType
import org.kevoree.modeling.api.util.ModelVisitor

/**
 * The path of the element held in relation[key] by the element at base; the root's path is "/".
 */
fun relativePath(base: String, relation: String, key: String?): String {
    val segment = relation + "[" + key + "]"
    return if (base == "" || base == "/") segment else base + "/" + segment
}

/**
 * The element API shared by every model element, over the state that each Impl class holds.
 */
interface KMFContainerImpl : KMFContainer {

    var internal_eContainer: KMFContainer?
    var internal_containmentRefName: String?
    var internal_unsetCmd: RemoveFromContainerCommand?
    var internal_readOnlyElem: Boolean
    var internal_recursive_readOnlyElem: Boolean
    var internal_inboundReferences: HashMap<KMFContainer, Set<String>>
    var internal_deleteInProgress: Boolean
    var internal_is_deleted: Boolean
    var is_root: Boolean
    var internal_modelElementListeners: List<ModelElementListener>?
    var internal_modelTreeListeners: List<ModelElementListener>?
    var path_cache: String?
    var key_cache: String?

    fun setEContainer(container: KMFContainer?, unsetCmd: RemoveFromContainerCommand?, refNameInParent: String?) {
        internal_eContainer = container
        internal_unsetCmd = unsetCmd
        internal_containmentRefName = refNameInParent
        // The path follows the container, so the cached paths of the subtree are cleared; an
        // unresolved proxy holds no children yet, and visiting it would load it.
        path_cache = null
        if ((this as? KMFContainerProxy)?.isResolved != false) {
            visit(cleanCacheVisitor, true, true, false)
        }
    }

    override fun eContainer(): KMFContainer? {
        return internal_eContainer
    }

    override fun getRefInParent(): String? {
        return internal_containmentRefName
    }

    override fun isDeleted(): Boolean {
        return internal_is_deleted
    }

    fun addInboundReference(path: KMFContainer, refName: String) {
        internal_inboundReferences[path] = (internal_inboundReferences[path] ?: emptySet()) + refName
    }

    fun removeInboundReference(path: KMFContainer, refName: String) {
        val left = (internal_inboundReferences[path] ?: return) - refName
        if (left.isEmpty()) {
            internal_inboundReferences.remove(path)
        } else {
            internal_inboundReferences[path] = left
        }
    }

    /**
     * Tells each element that refers to this one, through each of its relations, of the action.
     */
    fun advertiseInboundRefs(action: ActionType, value: Any?) {
        for ((referrer, refNames) in HashMap(internal_inboundReferences)) {
            for (refName in refNames) {
                referrer.reflexiveMutator(action, refName, value, false, true)
            }
        }
    }

    /**
     * "/" for the root, relation[key] below it, "" for an element that no root holds.
     */
    override fun path(): String {
        val cached = path_cache
        if (cached != null) {
            return cached
        }
        val parent = internal_eContainer
        val computed = if (is_root) "/" else if (parent == null) "" else relativePath(parent.path(), internal_containmentRefName!!, internalGetKey())
        path_cache = computed
        return computed
    }

    /**
     * Each step of the query is relation[key]; a key may hold '*' for any run of characters, and
     * Constants.KMFQL_CONTAINED stands for every contained relation.
     */
    override fun selectByQuery(query: String): List<Any> {
        var found: List<KMFContainer> = listOf(this)
        for (step in query.split("/").filter { it.isNotEmpty() }) {
            val relation = step.substringBefore("[")
            val keyPattern = Regex(step.substringAfter("[").removeSuffix("]").split("*").joinToString(".*") { Regex.escape(it) })
            val next = ArrayList<KMFContainer>()
            val collector = object : ModelVisitor() {
                override fun visit(elem: KMFContainer, refNameInParent: String, parent: KMFContainer) {
                    if ((relation == Constants.KMFQL_CONTAINED || relation == refNameInParent) && keyPattern.matches(elem.internalGetKey() ?: "")) {
                        next.add(elem)
                    }
                }
            }
            for (elem in found) {
                elem.visit(collector, false, true, false)
            }
            found = next
        }
        return found
    }

    override fun findByPath(query: String): KMFContainer? {
        return selectByQuery(query).firstOrNull() as KMFContainer?
    }

    override fun <A> findByPath(query: String, clazz: Class<A>): A? {
        val found = findByPath(query)
        return if (clazz.isInstance(found)) clazz.cast(found) else null
    }

    override fun isReadOnly(): Boolean {
        return internal_readOnlyElem
    }

    override fun isRecursiveReadOnly(): Boolean {
        return internal_recursive_readOnlyElem
    }

    fun setInternalReadOnly() {
        internal_readOnlyElem = true
    }

    fun setInternalRecursiveReadOnly() {
        internal_recursive_readOnlyElem = true
    }

    override fun setRecursiveReadOnly() {
        visit(SetRecursiveReadOnlyRecVisitor(), true, true, true)
        setInternalRecursiveReadOnly()
        setInternalReadOnly()
    }

    /**
     * The element listeners get the event, then the tree listeners of this element and of each
     * container above it.
     */
    fun fireModelEvent(evt: ModelEvent) {
        internal_modelElementListeners?.forEach { it.elementChanged(evt) }
        fireModelEventOnTree(evt)
    }

    fun fireModelEventOnTree(evt: ModelEvent) {
        internal_modelTreeListeners?.forEach { it.elementChanged(evt) }
        (internal_eContainer as? KMFContainerImpl)?.fireModelEventOnTree(evt)
    }

    override fun addModelElementListener(lst: ModelElementListener) {
        internal_modelElementListeners = (internal_modelElementListeners ?: emptyList()) + lst
    }

    override fun removeModelElementListener(lst: ModelElementListener) {
        internal_modelElementListeners = internal_modelElementListeners?.minus(lst)
    }

    override fun removeAllModelElementListeners() {
        internal_modelElementListeners = null
    }

    override fun addModelTreeListener(lst: ModelElementListener) {
        internal_modelTreeListeners = (internal_modelTreeListeners ?: emptyList()) + lst
    }

    override fun removeModelTreeListener(lst: ModelElementListener) {
        internal_modelTreeListeners = internal_modelTreeListeners?.minus(lst)
    }

    override fun removeAllModelTreeListeners() {
        internal_modelTreeListeners = null
    }

    /**
     * Hands one child to the visitor and, when recursive, walks down into it, unless the visitor
     * stopped the whole visit or asked to skip this child's children.
     */
    fun internal_visit(visitor: ModelVisitor, internalElem: KMFContainer?, recursive: Boolean, containedReference: Boolean, nonContainedReference: Boolean, refName: String) {
        if (internalElem == null || visitor.visitStopped) {
            return
        }
        visitor.visitChildren = true
        visitor.visit(internalElem, refName, this)
        if (recursive && visitor.visitChildren && !visitor.visitStopped) {
            internalElem.visit(visitor, recursive, containedReference, nonContainedReference)
        }
    }

    /**
     * Same class, equal attributes and the same direct references.
     */
    override fun modelEquals(similarObj: KMFContainer?): Boolean {
        if (similarObj == null || similarObj.metaClassName() != metaClassName()) {
            return false
        }
        val values = HashMap<String, String?>()
        val attVisitor = ModelEqualsAttVisitor(values)
        visitAttributes(attVisitor)
        similarObj.visitAttributes(attVisitor)
        if (values.isNotEmpty()) {
            return false
        }
        val refVisitor = ModelEqualsRefVisitor(values, "")
        visit(refVisitor, false, true, true)
        similarObj.visit(refVisitor, false, true, true)
        return values.isEmpty()
    }

    override fun deepModelEquals(similarObj: KMFContainer?): Boolean {
        if (!modelEquals(similarObj)) {
            return false
        }
        val resultTest = Ref.BooleanRef()
        resultTest.element = true
        visit(DeepModelEqualsObjVisitor(resultTest, similarObj!!), true, true, false)
        return resultTest.element
    }

    override fun toTraces(attributes: Boolean, references: Boolean): List<ModelTrace> {
        val traces = ArrayList<ModelTrace>()
        if (attributes) {
            visitAttributes(ToTracesAttVisitorFill(this, traces))
        }
        if (references) {
            visit(ToTracesRefVisitorFill(this, traces), false, true, true)
        }
        return traces
    }

    /**
     * The traces that make similarObj into this element: in a diff those of what differs, in an
     * inter those of what is equal. A diff that is no merge also takes away the references that
     * only similarObj holds.
     */
    override fun createTraces(similarObj: KMFContainer?, isInter: Boolean, isMerge: Boolean, onlyReferences: Boolean, onlyAttributes: Boolean): List<ModelTrace> {
        val traces = ArrayList<ModelTrace>()
        val values = HashMap<String, String?>()
        if (!onlyReferences) {
            similarObj?.visitAttributes(CreateTracesAttVisitorFill(values))
            visitAttributes(CreateTracesAttVisitor(this, isInter, traces, values))
        }
        if (!onlyAttributes) {
            values.clear()
            similarObj?.visit(CreateTracesRefVisitorFill("", values), false, true, true)
            visit(CreateTracesRefVisitor(this, isInter, traces, values), false, true, true)
            if (!isInter && !isMerge) {
                for (concatedKey in values.keys) {
                    traces.add(ModelRemoveTrace(path(), concatedKey.substringBefore("_"), concatedKey.substringAfter("_")))
                }
            }
        }
        return traces
    }
}
