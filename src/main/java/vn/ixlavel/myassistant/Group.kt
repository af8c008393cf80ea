/*
 * Holds a group's id and name; equality and hashCode both use the two fields, so groups with the
 * same pair are interchangeable in sets and maps.
 */
package vn.ixlavel.myassistant

class Group(
    val id: String,
    @JvmField val name: String
) {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is Group) return false

        if (id != other.id) return false
        if (name != other.name) return false

        return true
    }

    override fun hashCode(): Int {
        var result = id.hashCode()
        result = 31 * result + name.hashCode()
        return result
    }

    override fun toString(): String {
        return "Group(id=$id, name=$name)"
    }
}
