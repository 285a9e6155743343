/*
 * Turns a list index into its item's non-null key via the wrapped lambda.
 */
package com.cyrodex.dialer

class ItemKeyFunction(
    val key: Function1<Any?, Any>,
    val items: List<Any?>
) : Function1<Int, Any> {
    override operator fun invoke(index: Int): Any {
        return key(items[index])
    }
}
