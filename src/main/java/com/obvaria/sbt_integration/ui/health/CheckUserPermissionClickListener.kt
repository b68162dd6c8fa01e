/*
 * A single shared View.OnClickListener instance that any view can reuse without creating new
 * objects.
 */
package com.obvaria.sbt_integration.ui.health

import android.view.View

internal object CheckUserPermissionClickListener :View.OnClickListener {
    override fun onClick(view: View) {
    }
}
