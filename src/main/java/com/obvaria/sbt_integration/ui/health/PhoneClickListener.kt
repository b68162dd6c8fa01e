/*
 * A single shared click listener object, set on every note's phone label.
 */
package com.obvaria.sbt_integration.ui.health

import android.view.View

internal object PhoneClickListener : View.OnClickListener {
    override fun onClick(view: View) {

    }

}
