/*
 * Sets a view's left and right padding to the system bar insets each time insets arrive, keeping
 * its own top and bottom padding.
 */
package com.selvolia.radiokesari

import android.view.View
import androidx.core.view.ViewCompat

fun View.applyEdgeInsets() {
    ViewCompat.setOnApplyWindowInsetsListener(this) { v, insets ->
        val systemBars = insets.systemWindowInsets
        v.setPadding(
            systemBars.left,
            v.paddingTop, // Keep original top padding
            systemBars.right,
            v.paddingBottom // Keep original bottom padding
        )
        insets
    }
}
