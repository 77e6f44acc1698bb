/*
 * Checks the generated model through one factory at time zero: creation defaults, attribute
 * setters and their events, containment with keyed lookup and paths, key checks, renaming, and
 * listeners. It asserts on ids, paths and recorded ModelEvent lists.
 */
package cloud

import cloud.calnovan.Constants
import cloud.welmefen.CloudFactoryImpl
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Test
import org.kevoree.modeling.api.KMFContainer
import org.kevoree.modeling.api.events.ModelElementListener
import org.kevoree.modeling.api.events.ModelEvent
import org.kevoree.modeling.api.util.ActionType

class CloudModelTest {

    /**
     * JUnit 5 creates a new instance per test method by default, so each test gets a fresh
     * factory.
     */
    val factory = CloudFactoryImpl()

    fun node(id: String, vararg softwares: String): Node {
        // The id is set first, because adding a node with an empty id to a cloud is refused.
        return factory.createNode().withId(id).addAllSoftwares(softwares.map { factory.createSoftware().withName(it) })
    }

    @Test
    fun createsElementsAndGivesVersion() {
        assertEquals("1.0", factory.getVersion())
        val cloud = factory.createCloud()
        // createCloud marks the cloud as root, and path() gives "/" for a root.
        assertEquals("/", cloud.path())
        assertEquals("", factory.createNode().id)
        assertEquals(listOf<String>(), factory.createSoftware().data)
    }

    @Test
    fun setsAttributesAndFiresSetEventsOnlyOnChange() {
        val events = ArrayList<ModelEvent>()
        val software = factory.createSoftware()
        software.addModelElementListener(ModelElementListener { events.add(it) })
        // Only the first two setters change a value, so exactly two SET events are expected.
        software.withName("db").withData(listOf("a", "b")).withData(listOf("a", "b")).withName("db")
        assertEquals(listOf("db", listOf("a", "b")), events.filter { it.type == ActionType.SET }.map { it.value })
        assertEquals(listOf("a", "b"), software.data)
    }

    @Test
    fun holdsAndReleasesContainedElements() {
        val cloud = factory.createCloud()
        val n1 = node("n1", "s1", "s2")
        cloud.addNodes(n1).addAllNodes(listOf(node("n2"), node("n3")))
        assertEquals(setOf("n1", "n2", "n3"), cloud.nodes.map { it.id }.toSet())
        assertSame(n1, cloud.findByID(Constants.ref_nodes, "n1"))
        assertEquals("s2", cloud.findNodesByID("n1")!!.findSoftwaresByID("s2")!!.name)
        // The root's "/" is not repeated as a prefix: "/" with nodes[n1] gives "nodes[n1]".
        assertEquals("nodes[n1]/softwares[s2]", n1.findSoftwaresByID("s2")!!.path())
        assertNull(cloud.findNodesByID("n9"))

        cloud.removeNodes(n1)
        assertNull(n1.eContainer())
        // Once detached, n1's path is "", so its child's path keeps only its own step; the cached
        // path from before must have been cleared.
        assertEquals("softwares[s1]", n1.findSoftwaresByID("s1")!!.path())
        val events = ArrayList<ModelEvent>()
        n1.addModelElementListener(ModelElementListener { events.add(it) })
        cloud.addModelElementListener(ModelElementListener { events.add(it) })
        n1.softwares = listOf(factory.createSoftware().withName("s3"))
        n1.removeAllSoftwares()
        assertEquals(0, n1.softwares.size)
        cloud.nodes = listOf(node("n4"))
        assertEquals(listOf("n4"), cloud.nodes.map { it.id })
        // The SET events come from replacing n1's softwares (then s1, s2) and then cloud's nodes,
        // which held only n2 and n3 once n1 was removed.
        val previous = events.filter { it.type == ActionType.SET }.map { (it.previousValue as List<*>).map { (it as KMFContainer).internalGetKey() }.toSet() }
        assertEquals(listOf(setOf("s1", "s2"), setOf("n2", "n3")), previous)
        cloud.removeAllNodes()
        assertEquals(0, cloud.nodes.size)
    }

    @Test
    fun refusesElementsWithoutKey() {
        val cloud = factory.createCloud()
        // A fresh node's id is "" and fails with EMPTY_KEY; a null id fails with another message
        // through the list setter.
        assertEquals(Constants.EMPTY_KEY, assertThrows(Exception::class.java) { cloud.addNodes(factory.createNode()) }.message)
        val keyless = factory.createNode()
        keyless.id = null
        assertEquals(Constants.ELEMENT_HAS_NO_KEY_IN_COLLECTION, assertThrows(Exception::class.java) { cloud.nodes = listOf(keyless) }.message)
    }

    @Test
    fun rekeysElementInItsParentAndPathsFollow() {
        val cloud = factory.createCloud()
        val n1 = node("n1", "s1")
        cloud.addNodes(n1)
        val s1 = n1.findSoftwaresByID("s1")!!
        // This call caches the path, so the assertion below shows that both renames reached s1's
        // cached path.
        assertEquals("nodes[n1]/softwares[s1]", s1.path())
        n1.withId("front")
        s1.withName("web")
        assertNull(cloud.findNodesByID("n1"))
        assertSame(n1, cloud.findNodesByID("front"))
        assertSame(s1, n1.findSoftwaresByID("web"))
        assertEquals("nodes[front]/softwares[web]", s1.path())
    }

    @Test
    fun notifiesElementAndTreeListenersUntilRemoved() {
        val cloud = factory.createCloud()
        val n1 = node("n1", "s1")
        cloud.addNodes(n1)
        val onElement = ArrayList<ModelEvent>()
        val onTree = ArrayList<ModelEvent>()
        val treeListener = ModelElementListener { onTree.add(it) }
        cloud.addModelElementListener(ModelElementListener { onElement.add(it) })
        cloud.addModelTreeListener(treeListener)
        n1.findSoftwaresByID("s1")!!.withData(listOf("x"))
        cloud.addNodes(node("n2"))
        assertEquals(listOf(ActionType.ADD), onElement.map { it.type })
        // The element listener sees only the cloud's own ADD; the tree listener also gets the
        // change deep in s1, and each event names its source's path.
        assertEquals(listOf("nodes[n1]/softwares[s1]", "/"), onTree.map { it.sourcePath })

        cloud.removeModelTreeListener(treeListener)
        cloud.removeAllModelElementListeners()
        n1.withId("n3")
        cloud.removeNodes(n1)
        // With both listeners gone, the rename and the removal add nothing, so the counts stay at
        // 1 and 2.
        assertEquals(1, onElement.size)
        assertEquals(2, onTree.size)
    }
}
