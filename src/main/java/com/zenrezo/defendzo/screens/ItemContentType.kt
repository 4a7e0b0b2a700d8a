/*
 * Turns an index into the content type of the item at that index, using contentType.
 */
package com.zenrezo.defendzo.screens

class ItemContentType(
    private val contentType: (item: Any) -> Any?,
    private val items: List<Any>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
