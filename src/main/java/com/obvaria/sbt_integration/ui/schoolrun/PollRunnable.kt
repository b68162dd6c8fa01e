package com.obvaria.sbt_integration.ui.schoolrun

/**
 * Sends the queued passenger status changes. A passenger stays queued until the server accepts it
 * (sendPassenger removes it then, or clears its uploading flag on failure), so the runnable posts
 * itself again every few seconds until the queue is empty.
 */
class PollRunnable(private val activity: RouteInProgressActivity) : Runnable {

    override fun run() {
        // A copy, because a fast answer can remove a passenger from the queue while this loops.
        for (passenger in ArrayList(activity.passengersToChange)) {
            if (!passenger.isUploading) {
                passenger.isUploading = true
                activity.sendPassenger(passenger)
            }
        }
        if (activity.passengersToChange.isNotEmpty()) {
            activity.handler.postDelayed(this, 5000)
        } else {
            activity.handlerIsRunning = false
        }
    }
}
