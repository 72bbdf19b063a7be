package com.garvatix.ext

import android.content.Context
import android.util.TypedValue

/**
 * Resolves a color attribute from the current theme.
 */
fun Context.getColorFromAttr(attrColor: Int, typedValue: TypedValue = TypedValue(),
                             resolveRefs: Boolean = true): Int {
    // With resolveRefs true, references are followed so data holds the final color. The passed
    // TypedValue is overwritten.
    theme.resolveAttribute(attrColor, typedValue, resolveRefs)
    return typedValue.data
}
