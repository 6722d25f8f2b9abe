/*
 * Turns a function from item to key into a lookup by index into the given list.
 */
package com.example.kayaliott.ui.components

internal class ItemKeyLookup(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
