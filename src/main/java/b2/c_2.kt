/*
 * Keeps a chain of elements as nested nodes: b holds this node's element and a holds the rest,
 * which is either another node or a single final entry. Lookup walks leftward until something
 * answers for the key. Folding handles the left side first and then b. Removal rebuilds only the
 * nodes it must and reuses the rest. Equality compares node counts and then checks that each
 * element is found by its key in the other chain.
 */
package b2

import V.q_2
import java.io.Serializable
import k2.p_2

class c_2(
    element: g_2,
    left: i_2,
) : i_2, Serializable {
    @JvmField
    val a: i_2 = left

    @JvmField
    val b: g_2 = element

    /**
     * Walks the chain in a loop rather than by recursion: it checks b, moves to a while a is a
     * node, and lets the final non-node entry answer the lookup.
     */
    override fun t(key: h): g_2? {
        var cur = this
        while (true) {
            cur.b.t(key)?.let { return it }
            val next = cur.a
            if (next is c_2) {
                cur = next
            } else {
                return next.t(key)
            }
        }
    }

    override fun o(initial: Any?, operation: p_2): Any? =
        operation.invoke(a.o(initial, operation), b)

    /**
     * When b matches the key, this node is dropped and a is returned. This same instance is kept
     * when the left side comes back unchanged. When the left side shrinks to j_2.a, the result
     * collapses to b alone.
     */
    override fun C(key: h): i_2 {
        b.t(key)?.let { return a }
        val newLeft = a.C(key)
        return when {
            newLeft === a -> this
            newLeft === j_2.a -> b
            else -> c_2(b, newLeft)
        }
    }

    override fun O(context: i_2): i_2 = q_2.D(this, context)

    // Two elements in this node plus one for every nested node on the left
    private fun size(): Int {
        var cur = this
        var size = 2
        while (true) {
            cur = cur.a as? c_2 ?: return size
            size++
        }
    }

    private fun contains(element: g_2): Boolean = t(element.key) == element

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is c_2 || other.size() != this.size()) return false
        var cur = this
        while (true) {
            if (!other.contains(cur.b)) return false
            val next = cur.a
            if (next is c_2) {
                cur = next
            } else {
                return other.contains(next as g_2) // last elem
            }
        }
    }

    override fun hashCode(): Int = a.hashCode() + b.hashCode()

    override fun toString(): String =
        "[" + (o("", b_2.b) as String) + "]"
}
