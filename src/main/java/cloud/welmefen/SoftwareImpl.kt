/*
 * Implements a persisted model element that holds a name and a list of strings, and every access
 * first calls checkLazyLoad. Public setters, the with builders and reflexiveMutator all route
 * writes into internal_name or internal_data, which reject read-only elements, skip unchanged
 * values, store the new value and fire model events. The name is also the element's key, so a
 * rename clears the cached path and key, asks the parent and inbound referrers to re-index under
 * the old key, and then fires a second event. Deletion removes the element from its factory,
 * notifies referrers and detaches it from its container.
 */
package cloud.welmefen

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
import org.kevoree.modeling.api.util.AttConverter
import org.kevoree.modeling.api.util.ElementAttributeType
import org.kevoree.modeling.api.util.ModelAttributeVisitor
import org.kevoree.modeling.api.util.ModelVisitor

class SoftwareImpl : KMFContainerPersistenceImpl, Software {

    override var internal_eContainer: KMFContainer? = null
    override var internal_containmentRefName: String? = null
    override var internal_unsetCmd: RemoveFromContainerCommand? = null
    override var internal_readOnlyElem: Boolean = false
    override var internal_recursive_readOnlyElem: Boolean = false
    /**
     * Maps each referring element to the reference names through which it points here; delete
     * advertises the removal to these referrers before clearing the map.
     */
    override var internal_inboundReferences: HashMap<KMFContainer, Set<String>> = HashMap<KMFContainer, Set<String>>()
    override var internal_deleteInProgress: Boolean = false
    override var internal_is_deleted: Boolean = false
    override var is_root: Boolean = false
    override var internal_modelElementListeners: List<ModelElementListener>? = null
    override var internal_modelTreeListeners: List<ModelElementListener>? = null
    override var isResolved: Boolean = true
    override var inResolution: Boolean = false
    override var originFactory: PersistenceKMFFactory? = null
    override var now: TimePoint? = null
    override var meta: EntityMeta? = null
    override var path_cache: String? = null
    override var key_cache: String? = null

    private var nameValue: String? = Constants.STRING_DEFAULTVAL
    override var name: String?
        get() {
            checkLazyLoad()
            return nameValue
        }
        set(value) {
            checkLazyLoad()
            // Always passes fireEvents as true, so every public assignment emits events; only
            // reflexiveMutator can suppress them.
            internal_name(value, true)
        }

    private var dataValue: List<String>? = ArrayList<String>()
    override var data: List<String>?
        get() {
            checkLazyLoad()
            return dataValue
        }
        set(value) {
            checkLazyLoad()
            internal_data(value, true)
        }


    override fun delete() {
        // The in-progress flag is set before factory removal and notifications, and
        // internal_is_deleted is set only after the optional unset command has detached the
        // element.
        checkLazyLoad()
        internal_deleteInProgress = true
        originFactory!!.remove(this)
        advertiseInboundRefs(ActionType.REMOVE, this)
        internal_inboundReferences.clear()

        val unsetCmd = internal_unsetCmd
        if(unsetCmd != null) {
            unsetCmd.run()
        }
        internal_is_deleted = true
    }

    override fun withName(p: String): Software {
        name = p
        return this
    }

    private fun internal_name(value: String?, fireEvents: Boolean = true) {
        if (isReadOnly()) {
            throw Exception(Constants.READ_ONLY_EXCEPTION)
        } else {
            // The check reads through the getter, so an equal value returns before any cache,
            // index or event changes.
            if (value == name) {
                return
            }
            // Path and key are captured before nameValue changes, so re-indexing and both events
            // use the old identity; renaming "a" to "b" re-indexes the parent entry under oldId
            // "a".
            val oldPath = path()
            val oldId = internalGetKey()
            // While resolution is in progress, the caches are kept.
            if (!inResolution) {
                path_cache = null
                key_cache = null
            }
            val previousParent = this.eContainer()
            val previousRefNameInParent = this.getRefInParent()
            val previousValue = nameValue
            nameValue = value
            if (fireEvents) {
                fireModelEvent(ModelEvent(oldPath, ActionType.SET, ElementAttributeType.ATTRIBUTE, Constants.att_name, this.name, previousValue, this))
            }
            if (previousParent != null) {
                // The non-null assertion assumes that any element with a parent also has a
                // reference name in it.
                previousParent.reflexiveMutator(ActionType.RENEW_INDEX, previousRefNameInParent!!, oldId, false, false)
            }
            advertiseInboundRefs(ActionType.RENEW_INDEX, oldId)

            if (fireEvents) {
                fireModelEvent(ModelEvent(oldPath, ActionType.RENEW_INDEX, ElementAttributeType.ATTRIBUTE, Constants.att_name, path(), null, this))
            }
            // Because visit here reaches only this element, cache cleaning affects this element
            // alone.
            this.visit(cleanCacheVisitor, true, true, false)
        }
    }

    override fun withData(p: List<String>): Software {
        data = p
        return this
    }

    private fun internal_data(value: List<String>?, fireEvents: Boolean = true) {
        if (isReadOnly()) {
            throw Exception(Constants.READ_ONLY_EXCEPTION)
        } else {
            // Lists are compared by content, so setting an equal copy fires no event.
            if (value == data) {
                return
            }
            // Data is not part of the key, so unlike a rename this leaves the caches and parent
            // indexes untouched.
            val oldPath = path()

            val previousValue = dataValue
            dataValue = value
            if (fireEvents) {
                fireModelEvent(ModelEvent(oldPath, ActionType.SET, ElementAttributeType.ATTRIBUTE, Constants.att_data, this.data, previousValue, this))
            }
        }
    }


    override fun reflexiveMutator(mutationType: ActionType, refName: String, value: Any?, setOpposite: Boolean, fireEvents: Boolean) {
        checkLazyLoad()
        when (refName) {
            // A value that is not a String becomes null through the safe cast.
            Constants.att_name -> internal_name((value as? String), fireEvents)
            // Data arrives either as an ArrayList or as a flat String split by
            // AttConverter.convAttFlat; a value of any other type, null included, matches neither
            // branch and changes nothing.
            Constants.att_data -> if (value is ArrayList<*>) {
                internal_data((value as List<String>), fireEvents)
            } else if (value is String) {
                val splitted = AttConverter.convAttFlat(value)
                val tempArrayValues = ArrayList<String>()
                splitted.forEach {
                    tempArrayValues.add(it)
                }
                internal_data(tempArrayValues, fireEvents)
            }

            else -> throw Exception("Can not reflexively " + mutationType + " for " + refName + " on " + this)
        }
    }

    override fun internalGetKey(): String? {
        if (key_cache != null) {
            return key_cache
        }
        // A null name gives no key; the key stays cached until internal_name clears it.
        key_cache = name
        return key_cache
    }


    override fun findByID(relationName: String, idP: String): KMFContainer? {
        // Always returns null, whatever relation name is given.
        return null
    }


    override fun visit(visitor: ModelVisitor, recursive: Boolean, containedReference: Boolean, nonContainedReference: Boolean) {
        // The recursion and reference flags are ignored; the visitor only opens and closes this
        // element.
        checkLazyLoad()
        visitor.beginVisitElem(this)
        visitor.endVisitElem(this)
    }

    override fun visitAttributes(visitor: ModelAttributeVisitor) {
        checkLazyLoad()
        // Data is reported before name, so visitors see attributes in that order.
        visitor.visit(data, Constants.att_data, this)
        visitor.visit(name, Constants.att_name, this)
    }


    override fun metaClassName(): String {
        return Constants.cloud_Software
    }

}
