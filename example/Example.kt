package example

import cloud.Software
import cloud.welmefen.CloudFactoryImpl

/**
 * Builds a small cloud with the factory, renames a node, finds elements by ID and prints them;
 * then saves it, changes and saves it at a later time, and looks it up at both times.
 */
fun main() {
    val factory = CloudFactoryImpl()
    println("cloud model " + factory.getVersion())
    val cloud = factory.createCloud().withGenerated_KMF_ID("c1")
    cloud.addNodes(factory.createNode().withId("n1").addSoftwares(factory.createSoftware().withName("db").withData(listOf("port=5432", "user=app"))))
    cloud.addNodes(factory.createNode().withId("n2").addSoftwares(factory.createSoftware().withName("web").withData(listOf("port=80"))))
    cloud.findNodesByID("n2")!!.withId("front")
    for (node in cloud.nodes) {
        for (software in node.softwares) {
            println(software.path() + " data=" + software.data)
        }
    }
    println("found by ID: " + cloud.findNodesByID("front")!!.findSoftwaresByID("web")!!.path())

    factory.commit()
    val later = factory.time("20")
    (later.lookup("nodes[n1]/softwares[db]") as Software).withData(listOf("port=6432"))
    later.commit()
    for (t in listOf("10", "30")) {
        val db = factory.time(t).lookup("nodes[n1]/softwares[db]") as Software
        println("at " + t + ": " + db.path() + " data=" + db.data + ", saved at " + db.floor(t) + ", last saved at " + db.lastest())
    }
}
