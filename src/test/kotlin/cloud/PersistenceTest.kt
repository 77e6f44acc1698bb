/*
 * Checks saving and time travel through factories that share one store: init saves a tree at 10
 * and a changed one at 20. The tests read it back at other times, load proxies lazily and query
 * saved times.
 */
package cloud

import cloud.welmefen.CloudFactoryImpl
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.kevoree.modeling.api.persistence.KMFContainerProxy
import org.kevoree.modeling.api.time.TimePoint

class PersistenceTest {

    // saved at 10: c1 holds n1 with db (data v1); saved at 20: db has data v2 and c1 holds n2 too
    val at10 = CloudFactoryImpl().time("10")

    /**
     * Each test instance reruns this. at20 holds no cloud, so lookup returns a proxy registered
     * with at20, which its commit then saves.
     */
    init {
        val cloud = at10.createCloud().withGenerated_KMF_ID("c1")
        cloud.addNodes(at10.createNode().withId("n1").addSoftwares(at10.createSoftware().withName("db").withData(listOf("v1"))))
        at10.commit()
        val at20 = at10.time("20")
        val changed = at20.lookup("/") as Cloud
        changed.findNodesByID("n1")!!.findSoftwaresByID("db")!!.withData(listOf("v2", "x"))
        changed.addNodes(at20.createNode().withId("n2"))
        at20.commit()
    }

    /**
     * Each lookup of "/" takes the version saved at or before t.
     */
    fun contentAt(t: String): Map<String, List<String>?> {
        val cloud = at10.time(t).lookup("/") as Cloud
        assertEquals("c1", cloud.generated_KMF_ID)
        return cloud.nodes.flatMap { node -> listOf(node.id!! to null) + node.softwares.map { it.name!! to it.data } }.toMap()
    }

    @Test
    fun looksUpEachSavedVersion() {
        assertEquals(mapOf("n1" to null, "db" to listOf("v1")), contentAt("15"))
        assertEquals(mapOf("n1" to null, "db" to listOf("v2", "x"), "n2" to null), contentAt("30"))
    }

    @Test
    fun loadsProxiesOnFirstUse() {
        val at30 = at10.time("30")
        val cloud = at30.lookup("/") as Cloud
        val n2 = cloud.findNodesByID("n2")!!
        // Finding a child by ID leaves both proxies unresolved; n2's path comes from its saved
        // path.
        assertFalse((cloud as KMFContainerProxy).isResolved)
        assertFalse((n2 as KMFContainerProxy).isResolved)
        assertEquals("nodes[n2]", n2.path())
        assertTrue(cloud.nodes.contains(n2))
        val n1 = cloud.findNodesByID("n1") as KMFContainerProxy
        assertFalse(n1.isResolved)
        // at30 already holds n1, so lookup gives the same proxy.
        assertSame(n1, at30.lookup("nodes[n1]"))
        assertEquals("v2", (n1 as Node).softwares.single().data!!.first())
        assertTrue(n1.isResolved)
        assertNull(at30.lookup("nodes[n9]"))
        // n9 was never saved, and nothing was saved by 5.
        assertNull(at10.time("5").lookup("/"))
    }

    @Test
    fun answersTimeCallsFromSavedVersions() {
        val db = at10.time("15").lookup("nodes[n1]/softwares[db]") as Software
        assertEquals(TimePoint(15), db.now)
        // db was saved at 10 and 20: floor and ceil search around the given time, and next and
        // previous search around now, which is 15.
        assertEquals(TimePoint(10), db.floor("19"))
        assertEquals(TimePoint(20), db.ceil("11"))
        assertEquals(TimePoint(20), db.next())
        assertEquals(TimePoint(10), db.previous())
        assertEquals(TimePoint(20), db.lastest())
        assertNull(db.floor("9"))
        assertNull(db.ceil("21"))
        // n2 was saved only at 20, so from now 20 there is no next.
        assertNull((at10.time("20").lookup("nodes[n2]") as Node).next())
    }
}
