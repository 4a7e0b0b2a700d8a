/*
 * Turns an index into the key of the item at that index, using key.
 */
package com.zenrezo.defendzo.screens

class ItemKey(
    private val key: (item: Any) -> Any,
    private val items: List<Any>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
