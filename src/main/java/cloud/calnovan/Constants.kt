/*
 * Holds shared text and defaults: error messages, a query keyword, default values per primitive
 * type, and simple and qualified names of Cloud, Node and Software with their attribute and
 * reference names.
 */
package cloud.calnovan

/**
 * Constants used in others classes
 */
object Constants {

    /**
     * Ends with a colon and space so a mutation type can be appended directly.
     */
    val UNKNOWN_MUTATION_TYPE_EXCEPTION = "Unknown mutation type: "
    val READ_ONLY_EXCEPTION = "This model is ReadOnly. Elements are not modifiable."
    val LIST_PARAMETER_OF_SET_IS_NULL_EXCEPTION = "The list in parameter of the setter cannot be null. Use removeAll to empty a collection."
    val ELEMENT_HAS_NO_KEY_IN_COLLECTION = "Cannot set the collection, because at least one element of it has no key!"
    val EMPTY_KEY = "Key empty : please set the attribute key before adding the object."

    val KMFQL_CONTAINED = "contained"

    /**
     * Each primitive type gets zero or false, except Char, which uses 'a', and String, which is
     * empty.
     */
    val STRING_DEFAULTVAL = ""
    val INT_DEFAULTVAL = 0
    val BOOLEAN_DEFAULTVAL = false
    val CHAR_DEFAULTVAL = 'a'
    val SHORT_DEFAULTVAL = 0.toShort()
    val LONG_DEFAULTVAL = 0.toLong()
    val DOUBLE_DEFAULTVAL = 0.0
    val FLOAT_DEFAULTVAL = 0.toFloat()
    val BYTE_DEFAULTVAL = 0.toByte()

    val CN_Software = "Software"
    /**
     * Qualified names prefix the simple name with "cloud.", so "cloud.Node" pairs with CN_Node.
     */
    val cloud_Node = "cloud.Node"
    val CN_java_lang_String = "java.lang.String"
    val CN_Node = "Node"
    val cloud_Cloud = "cloud.Cloud"
    val cloud_Software = "cloud.Software"

    val att_data = "data"

    val CN_Cloud = "Cloud"

    val att_name = "name"

    val ref_softwares = "softwares"
    val ref_nodes = "nodes"

    val att_id = "id"
    val java_lang_String = "java.lang.String"
    val att_generated_KMF_ID = "generated_KMF_ID"
}
