/*
 * Checks the late-route screen, module 12, for a parent and a student. It drives the screen
 * through AppDriver and reads results from the lateStudents, lateAssignments and notifications
 * lists of AppDriver.server's store. Several tests write idRouteLate into a student record before
 * the screen opens, then expect the list to reflect it. rows polls until the route list has an
 * adapter and at least one laid-out child. cancelShown reads whether a row's cancel button is
 * visible, which the tests use as the sign that the row's route is assigned to the selected child.
 */
package com.obvaria.sbt_integration.ui.late

import android.app.Activity
import android.app.DatePickerDialog
import android.app.Dialog
import android.content.DialogInterface
import android.view.View
import android.widget.CheckBox
import android.widget.ImageButton
import androidx.appcompat.widget.Toolbar
import android.widget.Spinner
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.JsonObject
import com.obvaria.sbt_integration.AppDriver
import com.obvaria.sbt_integration.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import com.obvaria.sbt_integration.AppTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.time.LocalDate

@RunWith(AppTestRunner::class)
class LateRouteJobsTest {

    /**
     * Opens module 12 from the signed-in home screen. The cast fails if any other screen opens.
     */
    private fun lateRoutes(username: String) = AppDriver.openModule(AppDriver.home(username), 12) as LateRouteActivity

    /**
     * Requiring childCount > 0 waits for layout, because findViewHolderForAdapterPosition, used by
     * the tests, returns null for rows that are not laid out.
     */
    private fun rows(activity: Activity): RecyclerView = AppDriver.waitFor {
        activity.findViewById<RecyclerView>(R.id.recyRoutes).takeIf { it.adapter != null && it.childCount > 0 }
    }

    /**
     * Tests both write idRouteLate into this record before opening the screen and poll it after an
     * action.
     */
    private fun student(idStudent: Int): JsonObject = AppDriver.server.store().find("lateStudents", "idStudent", idStudent)

    private fun cancelShown(list: RecyclerView, position: Int) =
        list.findViewHolderForAdapterPosition(position)!!.itemView.findViewById<View>(R.id.btnCancel).visibility == View.VISIBLE

    @Test
    fun aParentPicksAChildAndSeesItsLateRoutes() {
        // Student 102 gets route 2 before the screen loads. After switching to the second child,
        // row 1 is expected to show its cancel button.
        student(102).addProperty("idRouteLate", 2)
        val activity = lateRoutes("parent")
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.clChild).visibility)
        assertEquals(2, rows(activity).adapter!!.itemCount)
        activity.findViewById<Spinner>(R.id.spnChildChoose).setSelection(1)
        // waitFor retries until its block gives a non-null value, so takeIf { it } turns a false
        // result into another try.
        assertTrue(AppDriver.waitFor { cancelShown(rows(activity), 1).takeIf { it } })
    }

    @Test
    fun aStudentsOwnLateRoutesAreChosen() {
        val activity = lateRoutes("student")
        // A student gets no child picker, and selectedChild still becomes 109 for this login
        // without any tap.
        assertEquals(View.GONE, activity.findViewById<View>(R.id.clChild).visibility)
        assertEquals(109, AppDriver.waitFor { activity.selectedChild.takeIf { it != 0 } })
        assertEquals(2, rows(activity).adapter!!.itemCount)
    }

    @Test
    fun aStudentIsAssignedToALateRouteWithStopsDatesAndWeekdays() {
        // Clearing idRouteLate first makes the later wait for 1 prove that the assignment
        // happened.
        student(109).addProperty("idRouteLate", 0)
        val activity = lateRoutes("student")
        rows(activity).findViewHolderForAdapterPosition(0)!!.itemView.findViewById<View>(R.id.clRoute).performClick()
        AppDriver.waitFor { true }
        val dialog = ShadowDialog.getLatestDialog() as Dialog
        // Drop-off position 2 ends up as idStopDown 13, with idStopUp 11, as the asserts below
        // check.
        dialog.findViewById<Spinner>(R.id.spnDropOffChoose).setSelection(2)
        dialog.findViewById<CheckBox>(R.id.chkMondayChangeRouteSbt).performClick()
        // A start ten days ahead keeps the date in the future on any run day. The picker's months
        // are zero-based, hence monthValue - 1.
        val start = LocalDate.now().plusDays(10)
        dialog.findViewById<View>(R.id.spnStartDateChangeRouteSbt).performClick()
        (ShadowDialog.getLatestDialog() as DatePickerDialog).apply { updateDate(start.year, start.monthValue - 1, start.dayOfMonth) }
            .getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        AppDriver.waitFor { true }
        dialog.findViewById<View>(R.id.btnAssign).performClick()

        // Assigning the first row's route sets idRouteLate to 1. The assignment then holds the
        // stops, the lower-case weekday and the ISO start date.
        AppDriver.waitFor { student(109).get("idRouteLate").asInt.takeIf { it == 1 } }
        val assignment = AppDriver.server.store().find("lateAssignments", "idStudent", 109)
        assertEquals(11, assignment.get("idStopUp").asInt)
        assertEquals(13, assignment.get("idStopDown").asInt)
        assertEquals("monday", assignment.get("weekDays").asString)
        assertEquals(start.toString(), assignment.get("dateStart").asString)
        // dateEnd is only checked not to fall before the start.
        assertFalse(LocalDate.parse(assignment.get("dateEnd").asString).isBefore(start))
        assertTrue(AppDriver.waitFor { cancelShown(rows(activity), 0).takeIf { it } })
    }

    @Test
    fun aParentCancelsAnAssignedLateRoute() {
        student(102).addProperty("idRouteLate", 2)
        val activity = lateRoutes("parent")
        rows(activity)
        activity.findViewById<Spinner>(R.id.spnChildChoose).setSelection(1)
        AppDriver.waitFor { cancelShown(rows(activity), 1).takeIf { it } }
        // Cancel asks for confirmation. Pressing btnAccept in that dialog sends the cancel, after
        // which the student's route is back to 0.
        rows(activity).findViewHolderForAdapterPosition(1)!!.itemView.findViewById<View>(R.id.btnCancel).performClick()
        (ShadowDialog.getLatestDialog() as Dialog).findViewById<View>(R.id.btnAccept).performClick()
        AppDriver.waitFor { student(102).get("idRouteLate").asInt.takeIf { it == 0 } }
    }

    @Test
    fun itsNotificationsPanelClearsOnTheServerAndItsSideMenuOpensTheProfile() {
        // The notifications list is deep-copied under the store lock and restored in finally, so
        // the clear below does not carry over to other tests.
        val saved = synchronized(AppDriver.server.store()) { AppDriver.server.store().list("notifications").deepCopy() }
        try {
            val activity = lateRoutes("parent")
            shadowOf(activity).clickMenuItem(R.id.app_bar_notification)
            val list = AppDriver.waitFor { activity.viewNotifications!!.findViewById<RecyclerView>(R.id.recyNotifications).takeIf { it.childCount > 0 } }
            assertTrue(activity.viewNotifications!!.isAttachedToWindow)
            activity.viewNotifications!!.findViewById<View>(R.id.imgClear).performClick()
            AppDriver.waitFor { (list.adapter!!.itemCount == 0).takeIf { it } }
            // After the clear, the store must hold no notification for user 1.
            assertTrue(AppDriver.server.store().list("notifications").none { (it as JsonObject)["idUserapp"].asInt == 1 })
            activity.viewNotifications!!.findViewById<View>(R.id.imgBackWhiteNotif).performClick()

            val appBar = activity.findViewById<Toolbar>(R.id.bottom_appbar)
            (0 until appBar.childCount).map { appBar.getChildAt(it) }.first { it is ImageButton }.performClick()
            activity.viewMenu!!.findViewById<View>(R.id.rlEditProfile).performClick()
            // Edit profile is started for a result with request code 2.
            assertEquals(2, shadowOf(activity).nextStartedActivityForResult.requestCode)
        } finally {
            synchronized(AppDriver.server.store()) {
                // The list is emptied in place and refilled from the copy, so the store keeps the
                // same list object.
                AppDriver.server.store().list("notifications").apply { while (size() > 0) remove(0); addAll(saved) }
            }
        }
    }

    @Test
    fun aBookingWithoutWeekdaysIsRefused() {
        val activity = lateRoutes("parent")
        rows(activity).findViewHolderForAdapterPosition(0)!!.itemView.findViewById<View>(R.id.clRoute).performClick()
        AppDriver.waitFor { true }
        (ShadowDialog.getLatestDialog() as Dialog).findViewById<View>(R.id.btnAssign).performClick()
        // With no weekday ticked, assigning is refused with this toast, and student 101 keeps
        // idRouteLate 0.
        assertEquals("Choose at least one weekday", AppDriver.waitFor { AppDriver.lastToast() })
        assertEquals(0, student(101).get("idRouteLate").asInt)
    }
}
