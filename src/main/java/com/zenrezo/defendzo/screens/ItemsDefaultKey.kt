/*
 * Key function that returns null for every item, so items get no key.
 */
package com.zenrezo.defendzo.screens

@PublishedApi
internal object ItemsDefaultKey : (Any?) -> Void? { override fun invoke(item: Any?): Void? = null }
