/*
 * Receives position events from the socket emitter and hands each one to NewPositionRunnable on
 * the activity's UI thread.
 */
package com.obvaria.sbt_integration.ui.sbt

import com.github.nkzawa.emitter.Emitter

class NewPositionListener(
    internal val activity: MapActivity
) : Emitter.Listener {
    override fun call(vararg args: Any) {
        activity.runOnUiThread(
            NewPositionRunnable(
                this,
                args
            )
        )
    }
}
