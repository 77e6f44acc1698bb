/*
 * Keeps a keyed containment collection of Node children plus one identifier attribute, and hands
 * most of the framework behaviour to KMFContainerPersistenceImpl. Children sit in a HashMap keyed
 * by each child's internalGetKey(). Adding a child sets its container and adds an inbound
 * reference back to this element, and a single removal undoes both. Each public mutator goes
 * through an internal_* method that rejects read-only elements and can fire a ModelEvent;
 * reflexiveMutator reaches the same methods by reference name. Changing generated_KMF_ID clears
 * the cached path and key, asks the parent to re-key this element, then clears caches across the
 * subtree.
 */
package cloud.welmefen

import cloud.Cloud
import cloud.Node
import cloud.lorvalor.KMFContainerPersistenceImpl
import cloud.lorvalor.RemoveFromContainerCommand
import cloud.lorvalor.cleanCacheVisitor
import cloud.calnovan.Constants
import java.util.Date
import org.kevoree.modeling.api.KMFContainer
import org.kevoree.modeling.api.events.ModelElementListener
import org.kevoree.modeling.api.events.ModelEvent
import org.kevoree.modeling.api.persistence.PersistenceKMFFactory
import org.kevoree.modeling.api.time.TimePoint
import org.kevoree.modeling.api.time.blob.EntityMeta
import org.kevoree.modeling.api.trace.ModelTrace
import org.kevoree.modeling.api.util.ActionType
import org.kevoree.modeling.api.util.ElementAttributeType
import org.kevoree.modeling.api.util.ModelAttributeVisitor
import org.kevoree.modeling.api.util.ModelVisitor

/**
 * Every member the Cloud interface adds is implemented here, and the shared container plumbing
 * comes from KMFContainerPersistenceImpl.
 */
class CloudImpl : KMFContainerPersistenceImpl, Cloud{

	/**
	 * Each key is read from the child when it is inserted, so a child whose id later changes is
	 * only found under the new key after RENEW_INDEX moves its entry.
	 */
	private val _nodes = HashMap<String, Node>()

	/**
	 * Returns the live map rather than a copy, so writes through it skip the read-only check,
	 * events and container wiring.
	 */
	fun get_nodes(): HashMap<String, Node> {
		return _nodes
	}

	// while set, single removals fire no event of their own (removeAll fires one event for all)
	var removeAllNodesCurrentlyProcessing: Boolean = false

	override fun delete() {
		checkLazyLoad()
		// Marked before the factory removal and the referrer notifications run, and
		// internal_is_deleted is only set once all steps are done.
		this.internal_deleteInProgress = true
		// originFactory must be set here, or the !! throws a NullPointerException before anything
		// is detached.
		originFactory!!.remove(this)
		advertiseInboundRefs(ActionType.REMOVE, this)
		this.internal_inboundReferences.clear()
		internal_unsetCmd?.run()
		internal_is_deleted = true
	}

	/**
	 * The getter builds a new list on each call, so editing the returned list never changes the
	 * map.
	 */
	override var nodes : List<Node>
		get() {
			checkLazyLoad()
			return _nodes.values.toList()
		}
		set(nodesP) {
			if (isReadOnly()) {
				throw Exception(Constants.READ_ONLY_EXCEPTION)
			} else {
				// The parameter type is non-null, so this check only catches nulls passed from
				// Java callers.
				if (nodesP == null) {
					throw IllegalArgumentException(Constants.LIST_PARAMETER_OF_SET_IS_NULL_EXCEPTION)
				}
				internal_nodes(nodesP, true, true)
			}
		}

	/**
	 * Replaces the whole collection; setOpposite has no effect in this method.
	 */
	fun internal_nodes(nodesP: List<Node>, setOpposite: Boolean, fireEvents: Boolean) {
		checkLazyLoad()
		if (_nodes.values != nodesP) {
			// Copied before clear() so the SET event can carry the old contents.
			val kmf_previousVal = _nodes.values.toList()
			_nodes.clear()
			for (el in nodesP) {
				// A node without a key throws after the map was cleared, leaving only the nodes
				// that came before it in nodesP.
				val elKey = (el as KMFContainerPersistenceImpl).internalGetKey()
                if(elKey == null){
                    throw Exception(Constants.ELEMENT_HAS_NO_KEY_IN_COLLECTION)
                }
				// If two nodes share a key, the later one takes the map slot, though both get this
				// element as container.
				_nodes.put(elKey, el)
				el.addInboundReference(this, Constants.ref_nodes)
				el.setEContainer(this, RemoveFromContainerCommand(this, ActionType.REMOVE, Constants.ref_nodes,el), Constants.ref_nodes)
			}

			if (fireEvents) {
				fireModelEvent(ModelEvent(path(), ActionType.SET, ElementAttributeType.CONTAINMENT, Constants.ref_nodes, nodesP, kmf_previousVal,this))
			}
		}
	}

	/**
	 * Shared by single and bulk adds: the key must be non-null and non-empty, and a key already in
	 * the map is skipped without replacing or wiring the new node.
	 */
	private fun doAddNodes(nodesP: Node) {
		val key = (nodesP as KMFContainerPersistenceImpl).internalGetKey()
		if(key == null || key==""){
			throw Exception(Constants.EMPTY_KEY)
		}
		if (!_nodes.containsKey(key)) {
			_nodes.put(key, nodesP)
            nodesP.setEContainer(this, RemoveFromContainerCommand(this, ActionType.REMOVE, Constants.ref_nodes,nodesP), Constants.ref_nodes)
            nodesP.addInboundReference(this, Constants.ref_nodes)
		}
	}


	/**
	 * Returns this so calls can be chained, e.g. cloud.addNodes(a).addNodes(b).
	 */
	override fun addNodes (nodesP : Node) : Cloud {
		internal_addNodes(nodesP,true,true)
		return this
	}

	override  fun addAllNodes (nodesP : List<Node>) : Cloud  {
		internal_addAllNodes(nodesP,true,true)
		return this
	}

	/**
	 * Lazy-loads, checks read-only, then adds.
	 */
	private fun internal_addNodes(nodesP : Node,setOpposite : Boolean,fireEvents : Boolean) {
		checkLazyLoad()
		if (isReadOnly()) {
			throw Exception(Constants.READ_ONLY_EXCEPTION)
		}
		doAddNodes(nodesP)
		// The ADD event fires even when doAddNodes skipped the node because its key was already
		// present.
		if (fireEvents) {
			fireModelEvent(ModelEvent(path(), ActionType.ADD, ElementAttributeType.CONTAINMENT, Constants.ref_nodes,nodesP,null,this))
		}
	}

	/**
	 * Unlike the single add, checkLazyLoad is not called here, and both branches of the
	 * setOpposite test do the same thing.
	 */
	private fun internal_addAllNodes(nodesP : List<Node>,setOpposite : Boolean,fireEvents : Boolean) {
		if (isReadOnly()) {
			throw Exception(Constants.READ_ONLY_EXCEPTION)
		}
		if (setOpposite) {
			for (el in nodesP) {
				doAddNodes(el)
			}
		} else {
			for (el in nodesP) {
				doAddNodes(el)
			}
		}
		// One ADD_ALL event covers the whole list; if a node in the middle has an empty key, the
		// nodes before it stay added and no event fires.
		if (fireEvents) {
			fireModelEvent(ModelEvent(path(), ActionType.ADD_ALL, ElementAttributeType.CONTAINMENT, Constants.ref_nodes,nodesP,null,this))
		}
	}

	override  fun removeNodes (nodesP : Node) :Cloud  {
		internal_removeNodes(nodesP,true,true)
		return this
	}

	override fun removeAllNodes () : Cloud {
		internal_removeAllNodes(true,true)
		return this
	}

	/**
	 * Removing a node whose key is not in the map does nothing and fires no event.
	 */
	private fun internal_removeNodes(nodesP : Node,setOpposite : Boolean,fireEvents : Boolean) {
		checkLazyLoad()
		if (isReadOnly()) {
			throw Exception(Constants.READ_ONLY_EXCEPTION)
		}
		// The size test short-circuits, so an empty map never reads the node's key.
		val containsKey = if (_nodes.size != 0) _nodes.containsKey((nodesP as KMFContainerPersistenceImpl).internalGetKey()) else false
		if (containsKey) {
			// Taken before setEContainer(null, …) because the node's path is built from its
			// container and would no longer point under this element.
			val previousPathToBeRemoved = nodesP.path()
			_nodes.remove((nodesP as KMFContainerPersistenceImpl).internalGetKey())
            nodesP.removeInboundReference(this, Constants.ref_nodes)
			nodesP.setEContainer(null, null, null)

			// Stays silent while a removeAll is under way, so listeners get only the single
			// REMOVE_ALL event.
			if (!removeAllNodesCurrentlyProcessing && fireEvents) {
            	fireModelEvent(ModelEvent(path(), ActionType.REMOVE, ElementAttributeType.CONTAINMENT, Constants.ref_nodes,nodesP,previousPathToBeRemoved,this))
            }
		}
	}

	/**
	 * The flag is raised only when events are on, and it is lowered only after the REMOVE_ALL
	 * event has been sent.
	 */
	private fun internal_removeAllNodes(setOpposite : Boolean,fireEvents : Boolean) {
		if (isReadOnly()) {
			throw Exception(Constants.READ_ONLY_EXCEPTION)
		}
		if (fireEvents) {
			removeAllNodesCurrentlyProcessing = true
		}
		// Read through the nodes getter, which lazy-loads and gives a separate list that stays
		// valid after clear().
		val removedEls = nodes
		// Only the container link is reset here; the per-node removeInboundReference call of a
		// single removal is not made.
		for(el in removedEls) {
            (el as KMFContainerPersistenceImpl).setEContainer(null, null, null)
        }
		_nodes.clear()
		if (fireEvents) {
			fireModelEvent(ModelEvent(path(), ActionType.REMOVE_ALL, ElementAttributeType.CONTAINMENT, Constants.ref_nodes,removedEls,null,this))
			removeAllNodesCurrentlyProcessing = false
		}
	}

	/**
	 * Generic entry point used by the framework (for example the parent re-index in
	 * internal_generated_KMF_ID): refName picks the feature and mutationType the action.
	 */
	override fun reflexiveMutator(mutationType: ActionType, refName: String, value: Any?, setOpposite: Boolean, fireEvents: Boolean) {
		checkLazyLoad()
		when (refName) {

			// A non-String value becomes null through the safe cast.
			Constants.att_generated_KMF_ID -> {
				internal_generated_KMF_ID(value as? String,fireEvents)
			}

			Constants.ref_nodes -> {
				when (mutationType) {

					ActionType.ADD -> {
						internal_addNodes(value as Node,setOpposite,fireEvents)
					}
					ActionType.ADD_ALL -> {
						internal_addAllNodes(value as List<Node>,setOpposite,fireEvents)
					}
					ActionType.REMOVE -> {
						internal_removeNodes(value as Node,setOpposite,fireEvents)
					}
					ActionType.REMOVE_ALL -> {
						// Ignores the incoming setOpposite and fireEvents flags; the public method
						// always passes true for both.
						removeAllNodes()
					}

					// re-key the element stored under its old key (value) with its new key
					ActionType.RENEW_INDEX -> {
						// value is the old key. Example: a node stored under "a" whose id is now
						// "b" is removed from "a" and put under "b"; an unknown old key changes
						// nothing.
						if ((_nodes.size != 0) && (_nodes.containsKey(value)) ) {
							val obj = _nodes.get(value)
							val objNewKey = (obj as KMFContainerPersistenceImpl).internalGetKey()
							if (objNewKey == null) {
								throw Exception("Key newed to null " + obj)
							} else {
								_nodes.remove(value)
								_nodes.put(objNewKey, obj)
							}
						}
					}

					else -> throw Exception(Constants.UNKNOWN_MUTATION_TYPE_EXCEPTION + mutationType)
				}
			}

			else -> throw Exception("Can not reflexively " + mutationType + " for " + refName + " on " + this)
		}
	}

	/**
	 * Caches generated_KMF_ID; internal_generated_KMF_ID clears the cache unless the element is in
	 * resolution. A null id is never cached and is read again on each call.
	 */
	override fun internalGetKey(): String? {
		if (key_cache != null) {
			return key_cache
		}
		key_cache = generated_KMF_ID
		return key_cache
	}

	/**
	 * Looks in the local map first, then asks relativeLookupFrom; a result that is not a Node
	 * comes back as null.
	 */
	override fun findNodesByID(key: String): Node? {
		var resolved = _nodes.get(key)
		if (resolved == null) {
			val result = relativeLookupFrom(this, Constants.ref_nodes, key)
			resolved = result as? Node
		}
		return resolved
	}

	/**
	 * Only the nodes relation is known, so any other name returns null.
	 */
	override fun findByID(relationName: String, idP: String): KMFContainer? {
		when(relationName){

			Constants.ref_nodes -> {
				return findNodesByID(idP)
			}

			else -> return null
		}
	}

	/**
	 * nonContainedReference is only passed on to the children, since this element has no
	 * non-containment references of its own.
	 */
	override fun visit(visitor: ModelVisitor, recursive: Boolean, containedReference: Boolean, nonContainedReference: Boolean) {
		checkLazyLoad()
		visitor.beginVisitElem(this)
		if (containedReference) {

			visitor.beginVisitRef(Constants.ref_nodes, Constants.cloud_Node)
			// Children are visited in HashMap key order, which does not follow insertion order.
			for(key in _nodes.keys) {
				internal_visit (visitor, _nodes.get(key), recursive, containedReference,nonContainedReference, Constants.ref_nodes)
			}
			visitor.endVisitRef(Constants.ref_nodes)
		}
		visitor.endVisitElem(this)
	}

	/**
	 * generated_KMF_ID is the only attribute reported.
	 */
	override fun visitAttributes(visitor: ModelAttributeVisitor) {
		checkLazyLoad()
		visitor.visit(generated_KMF_ID,Constants.att_generated_KMF_ID, this)
	}
	override fun metaClassName(): String {
		return Constants.cloud_Cloud
	}

	/**
	 * Per-instance state that the KMFContainerPersistenceImpl methods read and write; a new
	 * element starts resolved, writable, not deleted and not root.
	 */
	override var internal_eContainer : KMFContainer?  = null
	override var internal_containmentRefName : String?  = null
	override var internal_unsetCmd : RemoveFromContainerCommand?  = null
	override var internal_readOnlyElem : Boolean  = false
	override var internal_recursive_readOnlyElem : Boolean  = false
	override var internal_inboundReferences : HashMap<KMFContainer, Set<String>> = HashMap<KMFContainer, Set<String>>()
	override var internal_deleteInProgress : Boolean  = false
	override var internal_is_deleted : Boolean  = false
	override var is_root: Boolean = false
	override var internal_modelElementListeners : List<ModelElementListener>?  = null
	override var internal_modelTreeListeners : List<ModelElementListener>?  = null

	/**
	 * From here on, each override calls the KMFContainerPersistenceImpl implementation by name
	 * through super<…>, which picks that supertype's body.
	 */
	override fun setOriginPath(path: String) {
		super<KMFContainerPersistenceImpl>.setOriginPath(path)
	}
	override var isResolved : Boolean  = true
	override var inResolution : Boolean  = false
	override var originFactory : PersistenceKMFFactory? = null
	override var now : TimePoint?  = null
	override var meta : EntityMeta?  = null
	override var path_cache : String? = null
	override var key_cache : String? = null
	/**
	 * Called at the start of most reads and writes in this class.
	 */
	override fun checkLazyLoad() {
		super<KMFContainerPersistenceImpl>.checkLazyLoad()
	}
	override fun isDeleted(): Boolean {
		return super<KMFContainerPersistenceImpl>.isDeleted()
	}
	override fun eContainer(): KMFContainer? {
		return super<KMFContainerPersistenceImpl>.eContainer()
	}
	override fun addInboundReference(path: KMFContainer, refName: String) {
		super<KMFContainerPersistenceImpl>.addInboundReference(path, refName)
	}
	override fun removeInboundReference(path: KMFContainer, refName: String) {
		super<KMFContainerPersistenceImpl>.removeInboundReference(path, refName)
	}
	override fun advertiseInboundRefs(action: ActionType, value: Any?) {
		super<KMFContainerPersistenceImpl>.advertiseInboundRefs(action, value)
	}
	override fun setRecursiveReadOnly() {
		super<KMFContainerPersistenceImpl>.setRecursiveReadOnly()
	}
	override fun setInternalReadOnly() {
		super<KMFContainerPersistenceImpl>.setInternalReadOnly()
	}
	override fun setInternalRecursiveReadOnly() {
		super<KMFContainerPersistenceImpl>.setInternalRecursiveReadOnly()
	}
	override fun getRefInParent(): String? {
		return super<KMFContainerPersistenceImpl>.getRefInParent()
	}
	override fun isReadOnly(): Boolean {
		return super<KMFContainerPersistenceImpl>.isReadOnly()
	}
	override fun isRecursiveReadOnly(): Boolean {
		return super<KMFContainerPersistenceImpl>.isRecursiveReadOnly()
	}
	override fun setEContainer(container: KMFContainer?, unsetCmd: RemoveFromContainerCommand?, refNameInParent: String?) {
		super<KMFContainerPersistenceImpl>.setEContainer(container, unsetCmd, refNameInParent)
	}
	override fun selectByQuery(query: String): List<Any> {
		return super<KMFContainerPersistenceImpl>.selectByQuery(query)
	}
	override fun fireModelEvent(evt: ModelEvent) {
		super<KMFContainerPersistenceImpl>.fireModelEvent(evt)
	}
	override fun addModelElementListener(lst: ModelElementListener) {
		super<KMFContainerPersistenceImpl>.addModelElementListener(lst)
	}
	override fun removeModelElementListener(lst: ModelElementListener) {
		super<KMFContainerPersistenceImpl>.removeModelElementListener(lst)
	}
	override fun removeAllModelElementListeners() {
		super<KMFContainerPersistenceImpl>.removeAllModelElementListeners()
	}
	override fun fireModelEventOnTree(evt: ModelEvent) {
		super<KMFContainerPersistenceImpl>.fireModelEventOnTree(evt)
	}
	override fun addModelTreeListener(lst: ModelElementListener) {
		super<KMFContainerPersistenceImpl>.addModelTreeListener(lst)
	}
	override fun removeModelTreeListener(lst: ModelElementListener) {
		super<KMFContainerPersistenceImpl>.removeModelTreeListener(lst)
	}
	override fun removeAllModelTreeListeners() {
		super<KMFContainerPersistenceImpl>.removeAllModelTreeListeners()
	}
	override fun internal_visit(visitor: ModelVisitor, internalElem: KMFContainer?, recursive: Boolean, containedReference: Boolean, nonContainedReference: Boolean, refName: String) {
		super<KMFContainerPersistenceImpl>.internal_visit(visitor, internalElem, recursive, containedReference, nonContainedReference, refName)
	}
	override fun path(): String {
		return super<KMFContainerPersistenceImpl>.path()
	}
	override fun modelEquals(similarObj: KMFContainer?): Boolean {
		return super<KMFContainerPersistenceImpl>.modelEquals(similarObj)
	}
	override fun deepModelEquals(similarObj: KMFContainer?): Boolean {
		return super<KMFContainerPersistenceImpl>.deepModelEquals(similarObj)
	}
	override fun <A> findByPath(query: String, clazz: Class<A>): A? {
		return super<KMFContainerPersistenceImpl>.findByPath(query, clazz)
	}
	override fun findByPath(query: String): KMFContainer? {
		return super<KMFContainerPersistenceImpl>.findByPath(query)
	}
	override fun createTraces(similarObj: KMFContainer?, isInter: Boolean, isMerge: Boolean, onlyReferences: Boolean, onlyAttributes: Boolean): List<ModelTrace> {
		return super<KMFContainerPersistenceImpl>.createTraces(similarObj, isInter, isMerge, onlyReferences, onlyAttributes)
	}
	override fun toTraces(attributes: Boolean, references: Boolean): List<ModelTrace> {
		return super<KMFContainerPersistenceImpl>.toTraces(attributes, references)
	}
	/**
	 * floor, next, ceil, lastest and previous all return the superclass's TimePoint results as
	 * they are.
	 */
	override fun floor(p: String): TimePoint? {
		return super<KMFContainerPersistenceImpl>.floor(p)
	}
	override fun next(): TimePoint? {
		return super<KMFContainerPersistenceImpl>.next()
	}
	override fun ceil(p: String): TimePoint? {
		return super<KMFContainerPersistenceImpl>.ceil(p)
	}
	override fun lastest(): TimePoint? {
		return super<KMFContainerPersistenceImpl>.lastest()
	}
	override fun previous(): TimePoint? {
		return super<KMFContainerPersistenceImpl>.previous()
	}
	/**
	 * Used by findNodesByID when the local map has no entry for the key.
	 */
	override fun relativeLookupFrom(base: KMFContainer, relationInParent: String, key: String): KMFContainer? {
		return super<KMFContainerPersistenceImpl>.relativeLookupFrom(base, relationInParent, key)
	}

	/**
	 * The hash code and the time in milliseconds are joined as text, not added: hash 42 and time
	 * 1000 give "421000".
	 */
	private var _generated_KMF_ID: String? = "" + hashCode() + Date().time
	/**
	 * Both accessors lazy-load; the setter always fires events.
	 */
	override var generated_KMF_ID: String?
		get() {
			checkLazyLoad()
			return _generated_KMF_ID
		}
		set(value) {
			checkLazyLoad()
			internal_generated_KMF_ID(value, true)
		}

	/**
	 * Chainable form of the setter.
	 */
	override fun withGenerated_KMF_ID(p: String): Cloud {generated_KMF_ID = p
		return this
	}
	/**
	 * Throws on a read-only element; setting an equal value does nothing.
	 */
	private fun internal_generated_KMF_ID(value: String?, fireEvents: Boolean = true) {
		if (this.isReadOnly()) {
			throw Exception(Constants.READ_ONLY_EXCEPTION)
		}
		if (value != generated_KMF_ID) {
			// The old path and key are read before the caches are cleared, so the first event and
			// the parent re-index still use the old identity.
			val oldPath = path()
			val oldId = internalGetKey()
			// While in resolution the cached path and key are kept.
			if(!inResolution) {
				this.path_cache = null
				this.key_cache = null
			}
			val previousParent = this.eContainer()
			val previousRefNameInParent = getRefInParent()
			val kmf_previousVal = _generated_KMF_ID
			_generated_KMF_ID = value
			if (fireEvents) {
				fireModelEvent(ModelEvent(oldPath, ActionType.SET, ElementAttributeType.ATTRIBUTE, Constants.att_generated_KMF_ID, generated_KMF_ID, kmf_previousVal,this))
			}
			// Moves this element's map entry in its parent from oldId to the new id, with events
			// off; a parent with a null ref name makes the !! throw.
			if (previousParent != null) {
				previousParent.reflexiveMutator(ActionType.RENEW_INDEX,previousRefNameInParent!!,oldId,false,false)
			}
			// Gives referrers the old key so they can re-key their own indexes.
			advertiseInboundRefs(ActionType.RENEW_INDEX,oldId)
			if (fireEvents) {
				// Carries the new path() as its value, built after the caches were cleared.
				fireModelEvent(ModelEvent(oldPath, ActionType.RENEW_INDEX, ElementAttributeType.ATTRIBUTE, Constants.att_generated_KMF_ID, path(), null,this))
			}
			// Walks the contained subtree with cleanCacheVisitor so that children's cached paths,
			// which include the old id, are dropped.
			this.visit(cleanCacheVisitor,true,true,false)		}
	}
}
