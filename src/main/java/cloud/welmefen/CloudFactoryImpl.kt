package cloud.welmefen

import cloud.Cloud
import cloud.CloudFactory
import cloud.Node
import cloud.Software
import cloud.calnovan.Constants
import cloud.lorvalor.KMFContainerPersistenceImpl
import org.kevoree.modeling.api.KMFContainer
import org.kevoree.modeling.api.persistence.PersistenceKMFFactory
import org.kevoree.modeling.api.time.TimePoint
import org.kevoree.modeling.api.time.blob.EntityMeta
import org.kevoree.modeling.api.trace.ModelTrace

/**
 * Creates the elements of the model at its time, holds them, and keeps the versions saved of them
 * in memory, by path and time. The factory at another time shares the same store.
 */
class CloudFactoryImpl(private val now: TimePoint = TimePoint(0), private val metas: HashMap<String, EntityMeta> = HashMap(), private val versions: HashMap<Pair<String, TimePoint>, List<ModelTrace>> = HashMap()) : CloudFactory, PersistenceKMFFactory {

    private val elements = ArrayList<KMFContainerPersistenceImpl>()

    override fun getVersion(): String {
        return "1.0"
    }

    // a Cloud made by the factory is the root of its model
    override fun createCloud(): Cloud {
        val cloud = register(CloudImpl())
        cloud.is_root = true
        return cloud
    }

    override fun createNode(): Node {
        return register(NodeImpl())
    }

    override fun createSoftware(): Software {
        return register(SoftwareImpl())
    }

    private fun <A : KMFContainerPersistenceImpl> register(elem: A): A {
        elem.originFactory = this
        elem.now = now
        elements.add(elem)
        return elem
    }

    override fun time(t: String): CloudFactoryImpl {
        return CloudFactoryImpl(TimePoint.create(t), metas, versions)
    }

    override fun remove(elem: KMFContainer) {
        elements.remove(elem)
    }

    /**
     * Saving may load proxies, which creates elements, so the held elements are copied first.
     */
    override fun commit() {
        for (elem in elements.toList()) {
            val path = elem.path()
            if (path != "") {
                val meta = metas.getOrPut(path) { EntityMeta(elem.metaClassName()) }
                versions[Pair(path, now)] = elem.toTraces(true, true)
                meta.timePoints.add(now)
                elem.meta = meta
            }
        }
    }

    override fun loadTraces(path: String): List<ModelTrace>? {
        val time = metas[path]?.timePoints?.floor(now) ?: return null
        return versions[Pair(path, time)]
    }

    /**
     * An element held at that path is given as it is, else an unresolved proxy of the saved one.
     */
    override fun lookup(path: String): KMFContainer? {
        val meta = metas[path] ?: return null
        if (meta.timePoints.floor(now) == null) {
            return null
        }
        val held = elements.find { it.path() == path }
        if (held != null) {
            return held
        }
        val proxy = when (meta.metatype) {
            Constants.cloud_Cloud -> createCloud()
            Constants.cloud_Node -> createNode()
            else -> createSoftware()
        } as KMFContainerPersistenceImpl
        proxy.isResolved = false
        proxy.setOriginPath(path)
        proxy.meta = meta
        return proxy
    }
}
