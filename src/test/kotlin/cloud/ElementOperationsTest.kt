/*
 * Exercises element operations on a fixed tree from model(): path queries with wildcards,
 * deletion, recursive read-only, visitors, equality, traces and name-based mutation. Helpers
 * reduce results to path sets or sorted lists, so visit order is never asserted. The comparison
 * tests change one of two equal trees.
 */
package cloud

import cloud.calnovan.Constants
import cloud.welmefen.CloudFactoryImpl
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.kevoree.modeling.api.KMFContainer
import org.kevoree.modeling.api.events.ModelElementListener
import org.kevoree.modeling.api.trace.ModelAddTrace
import org.kevoree.modeling.api.trace.ModelRemoveTrace
import org.kevoree.modeling.api.trace.ModelSetTrace
import org.kevoree.modeling.api.util.ActionType
import org.kevoree.modeling.api.util.ModelAttributeVisitor
import org.kevoree.modeling.api.util.ModelVisitor

class ElementOperationsTest {

    val factory = CloudFactoryImpl()

    // c1 holds n1 (s1 with data a and b, s2) and n2 (s3)
    fun model(): Cloud {
        // Each call builds a new, separate tree with the same keys and values, used for
        // comparisons.
        val s1 = factory.createSoftware().withName("s1").withData(listOf("a", "b"))
        return factory.createCloud().withGenerated_KMF_ID("c1")
            .addNodes(factory.createNode().withId("n1").addSoftwares(s1).addSoftwares(factory.createSoftware().withName("s2")))
            .addNodes(factory.createNode().withId("n2").addSoftwares(factory.createSoftware().withName("s3")))
    }

    fun paths(found: List<Any>): Set<String> {
        return found.map { (it as KMFContainer).path() }.toSet()
    }

    /**
     * Visits contained references only; onVisit runs with the visitor as receiver, so it can call
     * noChildrenVisit or stopVisit.
     */
    fun visitedPaths(elem: KMFContainer, recursive: Boolean, onVisit: ModelVisitor.(KMFContainer) -> Unit = {}): List<String> {
        val visited = ArrayList<String>()
        elem.visit(object : ModelVisitor() {
            override fun visit(elem: KMFContainer, refNameInParent: String, parent: KMFContainer) {
                visited.add(elem.path())
                onVisit(elem)
            }
        }, recursive, true, false)
        return visited.sorted()
    }

    @Test
    fun findsByPathAndSelectsByQuery() {
        val cloud = model()
        val s1 = cloud.findByPath("nodes[n1]/softwares[s1]")!!
        assertEquals("nodes[n1]/softwares[s1]", s1.path())
        assertSame(s1, cloud.findNodesByID("n1")!!.findByPath("softwares[s1]", Software::class.java))
        // The typed findByPath gives null when the found element is not of that class.
        assertNull(cloud.findByPath("nodes[n1]/softwares[s1]", Node::class.java))
        assertEquals(setOf("nodes[n1]/softwares[s1]", "nodes[n1]/softwares[s2]", "nodes[n2]/softwares[s3]"), paths(cloud.selectByQuery("nodes[n*]/softwares[*]")))
        // The first step matches n1 and n2 under any contained relation; the second, with key
        // pattern ".*2", keeps only s2 of s1, s2 and s3.
        assertEquals(setOf("nodes[n1]/softwares[s2]"), paths(cloud.selectByQuery(Constants.KMFQL_CONTAINED + "[*]/" + Constants.KMFQL_CONTAINED + "[*2]")))
        // No node key starts with x, so every later step stays empty.
        assertEquals(listOf<Any>(), cloud.selectByQuery("nodes[x*]/softwares[*]"))
        assertNull(cloud.findByPath("nodes[n9]"))
    }

    @Test
    fun deleteDetachesElementAndMarksItDeleted() {
        val cloud = model()
        val n1 = cloud.findNodesByID("n1")!!
        val removed = ArrayList<ActionType>()
        cloud.addModelElementListener(ModelElementListener { removed.add(it.type) })
        // delete detaches n1, flags it as deleted, and gives the cloud one REMOVE event.
        n1.delete()
        assertTrue(n1.isDeleted())
        assertNull(n1.eContainer())
        assertEquals(listOf("n2"), cloud.nodes.map { it.id })
        assertEquals(listOf(ActionType.REMOVE), removed)
    }

    @Test
    fun recursiveReadOnlyFreezesTheSubtree() {
        val cloud = model()
        val n2 = cloud.findNodesByID("n2")!!
        // Freezing the cloud after its already frozen n2 still reaches every element down to the
        // softwares.
        n2.setRecursiveReadOnly()
        cloud.setRecursiveReadOnly()
        val s1 = cloud.findByPath("nodes[n1]/softwares[s1]", Software::class.java)!!
        assertTrue(s1.isRecursiveReadOnly())
        assertTrue(n2.findSoftwaresByID("s3")!!.isReadOnly())
        for (mutation in listOf({ s1.withData(listOf("c")) }, { n2.withId("x") }, { cloud.removeAllNodes() }, { cloud.addNodes(factory.createNode().withId("n3")) })) {
            // Each change, on any level, fails with READ_ONLY_EXCEPTION and leaves values as they
            // were.
            assertEquals(Constants.READ_ONLY_EXCEPTION, assertThrows(Exception::class.java) { mutation() }.message)
        }
        assertEquals(listOf("a", "b"), s1.data)
    }

    @Test
    fun visitsChildrenAndAttributes() {
        val cloud = model()
        assertEquals(listOf("nodes[n1]", "nodes[n2]"), visitedPaths(cloud, false))
        // The visit hands over children, not the element itself: two nodes and three softwares.
        assertEquals(5, visitedPaths(cloud, true).size)
        // Skipping n1's children hides only s1 and s2, because the flag is reset before each
        // child.
        assertEquals(listOf("nodes[n1]", "nodes[n2]", "nodes[n2]/softwares[s3]"), visitedPaths(cloud, true) { if (it.path() == "nodes[n1]") noChildrenVisit() })
        // stopVisit on the first element ends the whole walk, leaving one path.
        assertEquals(1, visitedPaths(cloud, true) { stopVisit() }.size)

        val attributes = HashMap<String, Any?>()
        cloud.findByPath("nodes[n1]/softwares[s1]")!!.visitAttributes(object : ModelAttributeVisitor {
            override fun visit(value: Any?, name: String, parent: KMFContainer) {
                attributes[name] = value
            }
        })
        assertEquals(mapOf("name" to "s1", "data" to listOf("a", "b")), attributes)
    }

    @Test
    fun comparesElementsAndWholeTrees() {
        val cloud = model()
        val other = model()
        assertTrue(cloud.deepModelEquals(other))
        other.findByPath("nodes[n1]/softwares[s1]", Software::class.java)!!.withData(listOf("a"))
        // modelEquals sees only the cloud's own attributes and direct references, so the
        // grandchild's changed data shows only in deepModelEquals.
        assertTrue(cloud.modelEquals(other))
        assertFalse(cloud.deepModelEquals(other))
        other.findNodesByID("n2")!!.withId("n3")
        assertFalse(cloud.modelEquals(other))
        assertFalse(cloud.modelEquals(other.findNodesByID("n1")))
    }

    @Test
    fun givesTracesOfElementAndOfDifferences() {
        val n1 = model().findNodesByID("n1")!!
        // n1's traces are a set of its id and one add per contained software, each naming the
        // child's path.
        assertEquals(setOf(ModelSetTrace("nodes[n1]", "id", null, "n1", null), ModelAddTrace("nodes[n1]", "softwares", "nodes[n1]/softwares[s1]", null), ModelAddTrace("nodes[n1]", "softwares", "nodes[n1]/softwares[s2]", null)), n1.toTraces(true, true).toSet())

        val cloud = model()
        val other = model()
        other.removeNodes(other.findNodesByID("n2")!!).addNodes(factory.createNode().withId("n3"))
        val added = ModelAddTrace("/", "nodes", "nodes[n2]", null)
        // cloud holds n2 that other lacks, giving an add; other holds n3 that cloud lacks, giving
        // a remove whose relation and path come from splitting nodes_nodes[n3] at the first
        // underscore.
        assertEquals(setOf(added, ModelRemoveTrace("/", "nodes", "nodes[n3]")), cloud.createTraces(other, false, false, false, false).toSet())
        // A merge keeps the add but removes nothing that only other holds.
        assertEquals(listOf(added), cloud.createTraces(other, false, true, false, false))
        // An intersection gives traces for what both share: the same generated_KMF_ID and n1.
        assertEquals(setOf(ModelSetTrace("/", "generated_KMF_ID", null, "c1", null), ModelAddTrace("/", "nodes", "nodes[n1]", null)), cloud.createTraces(other, true, false, false, false).toSet())
        assertEquals(listOf(ModelAddTrace("/", "nodes", "nodes[n1]", null)), cloud.createTraces(other, true, false, true, false))
        // With attributes only, both trees have c1, so the diff is empty.
        assertEquals(listOf<Any>(), cloud.createTraces(other, false, false, false, true))
    }

    @Test
    fun mutatesReflexivelyByName() {
        val cloud = model()
        val n3 = factory.createNode()
        cloud.reflexiveMutator(ActionType.SET, Constants.att_generated_KMF_ID, "c2", false, true)
        n3.reflexiveMutator(ActionType.SET, Constants.att_id, "n3", false, true)
        // n3 gets its id before it is added, since a keyless node is refused.
        cloud.reflexiveMutator(ActionType.ADD, Constants.ref_nodes, n3, false, true)
        val s4 = factory.createSoftware()
        s4.reflexiveMutator(ActionType.SET, Constants.att_name, "s4", false, true)
        // A string for data is split on $, giving the list x, y.
        s4.reflexiveMutator(ActionType.SET, Constants.att_data, "x\$y", false, true)
        n3.reflexiveMutator(ActionType.ADD, Constants.ref_softwares, s4, false, true)
        cloud.reflexiveMutator(ActionType.REMOVE, Constants.ref_nodes, cloud.findNodesByID("n2"), false, true)
        assertEquals("c2", cloud.generated_KMF_ID)
        assertEquals(listOf("x", "y"), cloud.findByPath("nodes[n3]/softwares[s4]", Software::class.java)!!.data)
        assertEquals(setOf("n1", "n3"), cloud.nodes.map { it.id }.toSet())
        n3.reflexiveMutator(ActionType.REMOVE_ALL, Constants.ref_softwares, null, false, true)
        assertEquals(0, n3.softwares.size)

        assertThrows(Exception::class.java) { s4.reflexiveMutator(ActionType.SET, "version", "1", false, true) }
        // Unknown names fail, and SET on a reference fails with UNKNOWN_MUTATION_TYPE_EXCEPTION
        // followed by the action type.
        assertEquals(Constants.UNKNOWN_MUTATION_TYPE_EXCEPTION + ActionType.SET, assertThrows(Exception::class.java) { cloud.reflexiveMutator(ActionType.SET, Constants.ref_nodes, n3, false, true) }.message)
    }
}
