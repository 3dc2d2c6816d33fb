/*
 * Works like the plain variant but is built with an explicit context passed to its parent. Label a
 * moves from 0 to 1 when block b runs with receiver c. On the next resume it moves from 1 to 2,
 * and any further resume throws.
 */
package c2

import V.q_2
import coroutines.context.d_2
import coroutines.context.i_2
import k2.p_2

class c_2(
    completion: d_2,
    context: i_2,
    @JvmField val b: p_2,
    @JvmField val c: d_2,
) : d2.c_2(completion, context) {
    // 0 = not started, 1 = block invoked, 2 = completed
    @JvmField
    var a: Int = 0

    override fun invokeSuspend(result: Any?): Any? {
        var value = result
        val label = a
        if (label != 0) {
            if (label != 1) {
                throw IllegalStateException("This coroutine had already completed")
            }
            a = 2
            q_2.K(value)
        } else {
            a = 1
            q_2.K(value)
            // The value the block returns is what this step hands back, and this object is passed
            // as its second argument.
            value = b.invoke(c, this)
        }
        return value
    }
}
