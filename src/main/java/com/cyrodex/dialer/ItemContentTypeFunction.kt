/*
 * Turns a list index into its item's content type via the wrapped lambda.
 */
package com.cyrodex.dialer

class ItemContentTypeFunction(
    val contentType: Function1<Any?, Any?>,
    val items: List<Any?>
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        // An index outside items throws instead of returning null.
        return contentType(items[index])
    }
}
