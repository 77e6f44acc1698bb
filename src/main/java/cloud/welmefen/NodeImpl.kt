/*
 * Implements a model element with an id attribute and a containment collection of Software
 * children, which it keeps in a HashMap keyed by each child's internalGetKey. Public setters and
 * adders pass to internal_* helpers. These check read-only state, update the child's container and
 * inbound references, then fire ModelEvents. reflexiveMutator reaches the same helpers by
 * reference name and action type. When an id changes, RENEW_INDEX calls re-key the entry in the
 * parent's map, so a child whose key changes is moved rather than lost. The key and path are
 * cached in key_cache and path_cache, which internal_id clears.
 */
package cloud.welmefen

import cloud.Node
import cloud.Software
import cloud.lorvalor.KMFContainerPersistenceImpl
import cloud.lorvalor.RemoveFromContainerCommand
import cloud.lorvalor.cleanCacheVisitor
import cloud.calnovan.Constants
import org.kevoree.modeling.api.KMFContainer
import org.kevoree.modeling.api.events.ModelElementListener
import org.kevoree.modeling.api.events.ModelEvent
import org.kevoree.modeling.api.persistence.PersistenceKMFFactory
import org.kevoree.modeling.api.time.TimePoint
import org.kevoree.modeling.api.time.blob.EntityMeta
import org.kevoree.modeling.api.util.ActionType
import org.kevoree.modeling.api.util.ElementAttributeType
import org.kevoree.modeling.api.util.ModelAttributeVisitor
import org.kevoree.modeling.api.util.ModelVisitor

class NodeImpl : KMFContainerPersistenceImpl, Node {

    override var internal_eContainer: KMFContainer? = null
    override var internal_containmentRefName: String? = null
    override var internal_unsetCmd: RemoveFromContainerCommand? = null
    override var internal_readOnlyElem = false
    override var internal_recursive_readOnlyElem = false
    override var internal_inboundReferences = HashMap<KMFContainer, Set<String>>()
    override var internal_deleteInProgress = false
    override var internal_is_deleted = false
    override var is_root = false
    override var internal_modelElementListeners: List<ModelElementListener>? = null
    override var internal_modelTreeListeners: List<ModelElementListener>? = null
    /**
     * While inResolution is true, internal_id keeps key_cache and path_cache instead of clearing
     * them.
     */
    override var isResolved = true
    override var inResolution = false
    override var originFactory: PersistenceKMFFactory? = null
    override var now: TimePoint? = null
    override var meta: EntityMeta? = null
    /**
     * Both caches are cleared by internal_id on an id change unless inResolution is set;
     * internalGetKey refills key_cache on the next call.
     */
    override var path_cache: String? = null
    override var key_cache: String? = null

    // stored id value, written directly by internal_id
    private var _id: String? = Constants.STRING_DEFAULTVAL

    /**
     * Reads and writes call checkLazyLoad first. The setter fires events through internal_id.
     */
    override var id: String?
        get() {
            checkLazyLoad()
            return _id
        }
        set(value) {
            checkLazyLoad()
            internal_id(value, true)
        }

    /**
     * Children keyed by their internalGetKey value; HashMap iteration gives no particular order,
     * so the softwares list and visit order are unordered.
     */
    val _softwares = HashMap<String, Software>()
    /**
     * The steps run in order: flag the deletion, remove from the factory, notify holders of
     * inbound references, drop them, then run the stored unset command to detach from the
     * container. The element is marked deleted only at the end. originFactory must be non-null or
     * `!!` throws.
     */
    override fun delete() {
        checkLazyLoad()
        internal_deleteInProgress = true
        originFactory!!.remove(this)
        advertiseInboundRefs(ActionType.REMOVE, this)
        internal_inboundReferences.clear()
        if (this.internal_unsetCmd != null) {
            this.internal_unsetCmd!!.run()
        }
        internal_is_deleted = true
    }

    override fun withId(p: String): Node {
        id = p
        return this
    }

    /**
     * The old path and old key are captured before _id changes, because the parent and the inbound
     * references still index this element under the old key. Example: id "a" to "b" makes the
     * parent move its entry from "a" to "b" through RENEW_INDEX with oldId "a". Setting the same
     * id is a no-op.
     */
    private fun internal_id(value: String?, fireEvents: Boolean = true) {
        if (isReadOnly()) {
            throw Exception(Constants.READ_ONLY_EXCEPTION)
        }
        if (value != this.id) {
            //for notification
            val oldPath = path()
            val oldId = internalGetKey()
            if (!inResolution) {
                path_cache = null
                key_cache = null
            }
            //for modelTree
            val previousParent = eContainer()
            // getRefInParent is read here, because the parent needs the reference name to
            // re-index.
            val previousRefNameInParent = getRefInParent()
            //set new value
            val kmf_previousVal = _id
            _id = value
            if (fireEvents) {
                fireModelEvent(ModelEvent(oldPath, ActionType.SET, ElementAttributeType.ATTRIBUTE, Constants.att_id, this.id, kmf_previousVal, this))
            }
            //notify parentTree for the new tree structure
            if (previousParent != null) {
                // Assumes that any element with a container also has its reference name set, since
                // `!!` throws otherwise.
                previousParent.reflexiveMutator(ActionType.RENEW_INDEX, previousRefNameInParent!!, oldId, false, false)
            }
            //update inbound
            this.advertiseInboundRefs(ActionType.RENEW_INDEX, oldId)
            if (fireEvents) {
                // This second event carries the new path, computed after the caches were cleared,
                // next to the old path.
                fireModelEvent(ModelEvent(oldPath, ActionType.RENEW_INDEX, ElementAttributeType.ATTRIBUTE, Constants.att_id, path(), null, this))
            }

            //recursive
            visit(cleanCacheVisitor, true, true, false)
        }
    }

    override var softwares: List<Software>
        get() {
            checkLazyLoad()
            // Returns a snapshot copy, so changing the returned list does not touch the map.
            return _softwares.values.toList()
        }
        set(softwaresP) {
            if (isReadOnly()) {
                throw Exception(Constants.READ_ONLY_EXCEPTION)
            }
            if (softwaresP == null) {
                throw IllegalArgumentException(Constants.LIST_PARAMETER_OF_SET_IS_NULL_EXCEPTION)
            }
            // Both setOpposite and fireEvents are passed as true.
            internal_softwares(softwaresP, true, true)
        }

    fun internal_softwares(softwaresP: List<Software>, setOpposite: Boolean, fireEvents: Boolean) {
        checkLazyLoad()
        if (_softwares.values != softwaresP) {
            val kmf_previousVal = _softwares.values.toList()
            _softwares.clear()
            for (el in softwaresP) {
                // An element without a key throws, and entries already put by this loop stay in
                // the map.
                val elKey = (el as KMFContainerPersistenceImpl).internalGetKey() ?: throw Exception(Constants.ELEMENT_HAS_NO_KEY_IN_COLLECTION)
                // Two elements with the same key leave only the later one. For example, [A key
                // "x", B key "x"] ends with just B.
                _softwares.put(elKey, el)
                el.addInboundReference(this, Constants.ref_softwares)
                el.setEContainer(this, RemoveFromContainerCommand(this, ActionType.REMOVE, Constants.ref_softwares, el), Constants.ref_softwares)
            }
            if (fireEvents) {

                // One SET event carries the new list and the snapshot of the previous values.
                fireModelEvent(ModelEvent(path(), ActionType.SET, ElementAttributeType.CONTAINMENT, Constants.ref_softwares, softwaresP, kmf_previousVal, this))
            }
        }
    }

    /**
     * A null or empty key is rejected. A key already present is skipped silently, leaving the
     * existing child and its container unchanged.
     */
    private fun doAddSoftwares(softwaresP: Software) {
        val key = (softwaresP as KMFContainerPersistenceImpl).internalGetKey()
        if (key == null || key == "") {
            throw Exception(Constants.EMPTY_KEY)
        }
        if (!_softwares.containsKey(key)) {
            _softwares.put(key, softwaresP)
            softwaresP.setEContainer(this, RemoveFromContainerCommand(this, ActionType.REMOVE, Constants.ref_softwares, softwaresP), Constants.ref_softwares)
            softwaresP.addInboundReference(this, Constants.ref_softwares)
        }
    }

    override fun addSoftwares(softwaresP: Software): Node {
        internal_addSoftwares(softwaresP, true, true)
        return this
    }

    override fun addAllSoftwares(softwaresP: List<Software>): Node {
        internal_addAllSoftwares(softwaresP, true, true)
        return this
    }

    private fun internal_addSoftwares(softwaresP: Software, setOpposite: Boolean, fireEvents: Boolean) {
        checkLazyLoad()
        if (isReadOnly()) {
            throw Exception(Constants.READ_ONLY_EXCEPTION)
        }
        doAddSoftwares(softwaresP)
        if (fireEvents) {
            // The ADD event fires even when doAddSoftwares skipped a duplicate key.
            fireModelEvent(ModelEvent(this.path(), ActionType.ADD, ElementAttributeType.CONTAINMENT, Constants.ref_softwares, softwaresP, null, this))
        }

    }

    /**
     * Each element goes through doAddSoftwares, so duplicates are skipped one by one, then a
     * single ADD_ALL event carries the whole input list.
     */
    private fun internal_addAllSoftwares(softwaresP: List<Software>, setOpposite: Boolean, fireEvents: Boolean) {
        if (isReadOnly()) {
            throw Exception(Constants.READ_ONLY_EXCEPTION)
        }
        if (setOpposite) {
            for (el in softwaresP) {
                doAddSoftwares(el)
            }
        } else {
            for (el in softwaresP) {
                doAddSoftwares(el)
            }
        }
        if (fireEvents) {
            fireModelEvent(ModelEvent(this.path(), ActionType.ADD_ALL, ElementAttributeType.CONTAINMENT, Constants.ref_softwares, softwaresP, null, this))
        }
    }

    override fun removeSoftwares(softwaresP: Software): Node {
        internal_removeSoftwares(softwaresP, true, true)
        return this
    }

    override fun removeAllSoftwares(): Node {
        internal_removeAllSoftwares(true, true)
        return this
    }

    private fun internal_removeSoftwares(softwaresP: Software, setOpposite: Boolean, fireEvents: Boolean) {
        checkLazyLoad()
        if (isReadOnly()) {
            throw Exception(Constants.READ_ONLY_EXCEPTION)
        }
        // Looking up a child that is not present under its key does nothing and fires no event.
        val containsKey = if (_softwares.size != 0) {
            _softwares.containsKey((softwaresP as KMFContainerPersistenceImpl).internalGetKey())
        } else {
            false
        }
        if (containsKey) {
            // The path is read before detaching, since it depends on the current container.
            val previousPathToBeRemoved = softwaresP.path()
            _softwares.remove((softwaresP as KMFContainerPersistenceImpl).internalGetKey())
            softwaresP.removeInboundReference(this, Constants.ref_softwares)
            softwaresP.setEContainer(null, null, null)
            // Individual REMOVE events are suppressed while internal_removeAllSoftwares is
            // running, so listeners see only its REMOVE_ALL.
            if (!removeAllSoftwaresCurrentlyProcessing && fireEvents) {
                fireModelEvent(ModelEvent(this.path(), ActionType.REMOVE, ElementAttributeType.CONTAINMENT, Constants.ref_softwares, softwaresP, previousPathToBeRemoved, this))
            }
        }
    }

    /**
     * Set only while a removeAll that fires events is in progress.
     */
    var removeAllSoftwaresCurrentlyProcessing = false

    private fun internal_removeAllSoftwares(setOpposite: Boolean, fireEvents: Boolean) {
        if (isReadOnly()) {
            throw Exception(Constants.READ_ONLY_EXCEPTION)
        }
        if (fireEvents) {
            removeAllSoftwaresCurrentlyProcessing = true
        }
        // Takes a snapshot through the softwares getter, so detaching the children does not
        // disturb the iteration and the event can report them.
        val removedEls = softwares
        for (el in removedEls) {
            (el as KMFContainerPersistenceImpl).setEContainer(null, null, null)
        }
        _softwares.clear()
        if (fireEvents) {
            this.fireModelEvent(ModelEvent(this.path(), ActionType.REMOVE_ALL, ElementAttributeType.CONTAINMENT, Constants.ref_softwares, removedEls, null, this))
            // The flag is reset only after the REMOVE_ALL event has been fired.
            removeAllSoftwaresCurrentlyProcessing = false
        }
    }

    /**
     * Dispatches by refName, then by mutationType for softwares. Any other reference or action
     * throws.
     */
    override fun reflexiveMutator(mutationType: ActionType, refName: String, value: Any?, setOpposite: Boolean, fireEvents: Boolean) {
        checkLazyLoad()
        if (refName == Constants.att_id) {
            internal_id(value as? String, fireEvents)
        } else if (refName == Constants.ref_softwares) {
            if (mutationType == ActionType.ADD) {
                internal_addSoftwares(value as Software, setOpposite, fireEvents)
            } else if (mutationType == ActionType.ADD_ALL) {
                internal_addAllSoftwares(value as List<Software> , setOpposite, fireEvents)
            } else if (mutationType == ActionType.REMOVE) {
                internal_removeSoftwares(value as Software, setOpposite, fireEvents)
            } else if (mutationType == ActionType.REMOVE_ALL) {
                // This goes through the public removeAllSoftwares, so events fire whatever the
                // fireEvents argument is.
                removeAllSoftwares()
            } else if (mutationType == ActionType.RENEW_INDEX) {
                //Resort of collection
                if (_softwares.size != 0 && _softwares.containsKey(value as String?)) {
                    val obj = _softwares[value]
                    val objNewKey = (obj as KMFContainerPersistenceImpl).internalGetKey()
                    if(objNewKey!=null){
                        _softwares.remove(value)
                        _softwares.put(objNewKey, obj)
                    } else {
                        throw Exception("Key newed to null "+obj)
                    }
                }
            } else {
                throw Exception(Constants.UNKNOWN_MUTATION_TYPE_EXCEPTION + mutationType)
            }
        } else {
            throw Exception("Can not reflexively " + mutationType + " for " + refName + " on " + this)
        }
    }

    /**
     * The key is the id itself. A null id gives a null key.
     */
    override fun internalGetKey(): String? {

        if (key_cache != null) {
            return key_cache
        }
        // A null id gives no key. The key is cached until internal_id clears key_cache.
        key_cache = this.id
        return key_cache
    }



    override fun findSoftwaresByID(key: String): Software? {
        // The local map is tried first. On a miss, relativeLookupFrom is asked, and a result that
        // is not a Software yields null.
        val resolved = _softwares[key]
        if (resolved == null) {
            val result: KMFContainer? = relativeLookupFrom(this, Constants.ref_softwares, key)
            if(result!=null){
                if(result is Software){
                    return result
                } else {
                    return null
                }
            } else {
                return null
            }
        } else {
            return resolved
        }
    }

    /**************************************
     * Lookup
     */


    override fun findByID(relationName: String, idP: String): KMFContainer? {
        // Only the softwares reference supports lookup by id; any other name returns null.
        if (relationName == Constants.ref_softwares) {
            return findSoftwaresByID(idP)
        }
        return null
    }


    /**
     * Only the contained softwares reference is visited. nonContainedReference is just passed down
     * to internal_visit for each child.
     */
    override fun visit(visitor: ModelVisitor, recursive: Boolean, containedReference: Boolean, nonContainedReference: Boolean) {
        checkLazyLoad()
        visitor.beginVisitElem(this)
        if (containedReference) {
            visitor.beginVisitRef(Constants.ref_softwares, Constants.cloud_Software)
            for (key in _softwares.keys) {
                internal_visit(visitor, _softwares[key], recursive, containedReference, nonContainedReference, Constants.ref_softwares)

            }
            visitor.endVisitRef(Constants.ref_softwares)
        }
        visitor.endVisitElem(this)
    }

    override fun visitAttributes(visitor: ModelAttributeVisitor) {
        checkLazyLoad()
        // id is the only attribute reported to attribute visitors.
        visitor.visit(id, Constants.att_id, this)
    }

    override fun metaClassName(): String {
        // The meta class name is a fixed constant, whatever the instance state.
        return Constants.cloud_Node
    }

}
