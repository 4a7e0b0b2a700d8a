package com.zenrezo.defendzo.screens

// Default content type for lazy list items: every item gets a null content type.
object NullContentType : (Any?) -> Nothing? {
    /**
     * Returning null for every item keeps all items in one shared content type, so any item slot
     * can be reused for any other.
     */
    override fun invoke(item: Any?) = null
}
