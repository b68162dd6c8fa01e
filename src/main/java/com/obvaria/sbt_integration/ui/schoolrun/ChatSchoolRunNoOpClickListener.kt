/*
 * A click listener that ignores every click, shared as a single object.
 */
package com.obvaria.sbt_integration.ui.schoolrun

import android.view.View

internal object ChatSchoolRunNoOpClickListener : View.OnClickListener {
    override fun onClick(v: View) {
        // no-op
    }
}
