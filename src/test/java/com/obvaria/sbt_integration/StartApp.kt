package com.obvaria.sbt_integration

import android.app.Activity
import android.content.ContentProvider
import android.content.pm.PackageManager
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The host's part, as Android does it: creates the manifest's content providers, starts the activity
 * that the manifest marks as launcher and prints the screen it shows (README, "Start"). Run by the README's start command, not by `mvn test`.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {

    @Test
    fun start() {
        println(screen(launch()))
    }

    companion object {
        fun launch(): Activity {
            val context = RuntimeEnvironment.getApplication()
            // Android creates the manifest's content providers when the app starts.
            val info = context.packageManager.getPackageInfo(context.packageName, PackageManager.GET_PROVIDERS)
            for (provider in info.providers.orEmpty()) {
                @Suppress("UNCHECKED_CAST")
                Robolectric.buildContentProvider(Class.forName(provider.name) as Class<ContentProvider>).create(provider)
            }
            val intent = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
            @Suppress("UNCHECKED_CAST")
            val type = Class.forName(intent.component!!.className) as Class<Activity>
            val activity = Robolectric.buildActivity(type, intent).setup().get()
            shadowOf(Looper.getMainLooper()).idle()
            return activity
        }

        /** The activity's name and its visible texts and fields, one a line. */
        fun screen(activity: Activity): String {
            val lines = mutableListOf("Screen: " + activity.javaClass.name)
            fun walk(view: View) {
                if (!view.isShown) return
                val id = if (view.id != View.NO_ID) runCatching { view.resources.getResourceEntryName(view.id) }.getOrNull() else null
                when {
                    view is EditText -> lines.add("  field ${id ?: ""}: \"${view.text}\" (hint: ${view.hint ?: ""})")
                    view is TextView && view.text.isNotBlank() -> lines.add("  ${view.javaClass.simpleName} ${id ?: ""}: ${view.text}")
                }
                if (view is ViewGroup) for (i in 0 until view.childCount) walk(view.getChildAt(i))
            }
            walk(activity.window.decorView)
            return lines.joinToString("\n")
        }
    }
}
