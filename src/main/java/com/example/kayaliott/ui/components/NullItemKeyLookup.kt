/*
 * A single shared function that returns null for every item passed to it.
 */
package com.example.kayaliott.ui.components

internal object NullItemKeyLookup : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
