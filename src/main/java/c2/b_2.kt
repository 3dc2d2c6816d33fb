/*
 * Runs block b once with receiver c as a step-driven routine. The first call to invokeSuspend sets
 * a to 1 and returns what b gives back. The second call sets a to 2 and passes its argument
 * through. Any later call throws.
 */
package c2

import V.q_2
import coroutines.context.d_2
import d2.h
import k2.p_2

class b_2(
    completion: d_2,
    @JvmField val c: d_2,
    @JvmField val b: p_2,
) : h(completion) {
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
            // The block gets this object as its second argument, and its return value becomes this
            // step's result.
            value = b.invoke(c, this)
        }
        return value
    }
}
