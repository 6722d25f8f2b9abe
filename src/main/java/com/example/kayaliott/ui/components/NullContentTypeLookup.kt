/*
 * Function object that ignores its argument and always returns null.
 */
package com.example.kayaliott.ui.components

private object NullContentTypeLookup : (Any) -> Nothing? {
    override fun invoke(item: Any): Nothing? = null
}
