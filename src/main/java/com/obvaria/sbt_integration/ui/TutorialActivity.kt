/*
 * Shows a four-page swipeable tutorial. A FragmentPagerAdapter builds one PlaceholderFragment per
 * page and passes it a 1-based section number in its arguments. Each fragment uses that number to
 * reveal and fill a different part of a shared layout. A page-change listener slides imageView 100
 * pixels per page change, left when moving forward and right when moving back, and keeps the
 * running offset in fromDelta and toDelta. Tapping the button on the last page stores a
 * tutorialComplete flag in private shared preferences and finishes the activity.
 */
package com.obvaria.sbt_integration.ui

import android.content.Context
import android.os.Bundle
import android.text.method.ScrollingMovementMethod
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.animation.TranslateAnimation

import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import androidx.viewpager.widget.ViewPager

import com.obvaria.sbt_integration.R

import kotlinx.android.synthetic.main.activity_tutorial.*
import kotlinx.android.synthetic.main.fragment_tutorial.view.*

class TutorialActivity : AppCompatActivity() {

    private var mSectionsPagerAdapter: SectionsPagerAdapter? = null
    // Start and end x offsets, in pixels, of the latest slide. Each new slide starts where the
    // previous one ended, so the image's displacement builds up across page changes.
    var fromDelta: Float = 0.0f
    var toDelta: Float = 0.0f
    // Last selected page. It starts at -1, so the first selection of any page counts as a forward
    // move.
    var positionAux: Int = -1


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_tutorial)

        // Create the adapter that will return a fragment for each of the
        // sections of the activity.
        mSectionsPagerAdapter = SectionsPagerAdapter(supportFragmentManager)

        // Set up the ViewPager with the sections adapter.
        container.adapter = mSectionsPagerAdapter

        container.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrollStateChanged(state: Int) {

            }

            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {

            }

            override fun onPageSelected(position: Int) {
                // Example: moving from page 0 to page 1 slides the image from 0 to -100. Moving
                // back from 1 to 0 takes the else branch and slides it from -100 to 0. Reselecting
                // the same position also takes the else branch.
                if (position > positionAux) {
                    fromDelta = toDelta
                    toDelta = fromDelta - 100

                    var animation = TranslateAnimation(fromDelta, toDelta, 0f, 0f);
                    // fillAfter keeps the image drawn at toDelta after the animation ends. Without
                    // it, the view would snap back to its laid-out place and the next slide would
                    // appear to jump.
                    animation.fillAfter = true
                    animation.duration = 500
                    imageView.startAnimation(animation)
                } else {
                    fromDelta = toDelta
                    toDelta = fromDelta + 100

                    var animation = TranslateAnimation(fromDelta, toDelta, 0f, 0f);
                    animation.fillAfter = true
                    animation.duration = 500
                    imageView.startAnimation(animation)
                }

                // Stored only after animating, so the next call compares against this page.
                positionAux = position
            }
        })

    }


    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Inflate the menu; this adds items to the action bar if it is present.
        menuInflater.inflate(R.menu.menu_tutorial, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        val id = item.itemId

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            // Returning true consumes the settings click without any further action.
            return true
        }

        return super.onOptionsItemSelected(item)
    }

    /**
     * A placeholder fragment containing a simple view.
     */
    class PlaceholderFragment : Fragment() {

        override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
        ): View? {
            val rootView = inflater.inflate(R.layout.fragment_tutorial, container, false)
            // ScrollingMovementMethod lets both text views scroll overflowing text within their
            // own bounds.
            rootView.lblContent.movementMethod = ScrollingMovementMethod()
            rootView.lblContent2.movementMethod = ScrollingMovementMethod()

            // getInt is reached only if arguments exist. Otherwise the value is null, no branch
            // matches, and the view is returned as inflated.
            when (arguments?.getInt(ARG_SECTION_NUMBER)) {
                1 -> {
                    rootView.rl_first.visibility = View.VISIBLE
                }
                2 -> {
                    rootView.rl_dialog.visibility = View.VISIBLE
                    rootView.lblTitle.text = "Tracking..."
                }
                3 -> {
                    rootView.rl_dialog.visibility = View.VISIBLE
                    rootView.lblTitle.text = "Attendance..."
                    // Page 3 reuses the page 2 dialog section but sets its own title, icon and
                    // body text.
                    rootView.imgBus.setImageDrawable(resources.getDrawable(R.drawable.contact_icon))
                    rootView.lblContent.text =
                        "SchoolAttendanceTracker is an advanced software system developed to maximise efficiency, optimise workflows and reduce costs. The architecture and design of this application follows a network based concept unifying the school, the students and the parents.\n" +
                                "\n" +
                                "Enforcing real-time awareness of student progression at school via use of advanced analytics as well as tailored and automated end of year reports with live alerts towards poor attendance.\n" +
                                "\n" +
                                "The SchoolAttendanceTracker suite includes:\n" +
                                "\n" +
                                "- Administrator's Management Portal\n" +
                                "\n" +
                                "- Teacher Android & IOS Mobile  App\n" +
                                "\n" +
                                "- Parent Android & IOS  App"
                }
                4 -> {
                    rootView.rl_dialog2.visibility = View.VISIBLE
                    rootView.btnGo.visibility = View.VISIBLE
                    rootView.btnGo.setOnClickListener {
                        // Marks the tutorial as done under the key tutorialComplete in the private
                        // SHARED_PREFERENCES file. apply writes asynchronously, so finish does not
                        // wait for the disk write.
                        val sharedPref = activity!!.getSharedPreferences(
                            "SHARED_PREFERENCES",
                            Context.MODE_PRIVATE
                        )

                        val edit = sharedPref.edit()


                        edit.putBoolean("tutorialComplete", true)

                        edit.apply()

                        activity!!.finish()
                    }
                }
            }


            return rootView
        }

        companion object {
            /**
             * The fragment argument representing the section number for a fragment.
             */
            private val ARG_SECTION_NUMBER = "section_number"

            /**
             * Returns a new instance of this fragment for the given section
             * number.
             */
            fun newInstance(sectionNumber: Int): PlaceholderFragment {
                // The section number goes through the arguments Bundle rather than a constructor
                // parameter. The framework keeps the Bundle when it recreates the fragment, so the
                // number survives.
                val fragment = PlaceholderFragment()
                val args = Bundle()
                args.putInt(ARG_SECTION_NUMBER, sectionNumber)
                fragment.arguments = args
                return fragment
            }
        }
    }

    /**
     * A [FragmentPagerAdapter] that returns a fragment corresponding to
     * one of the sections.
     */
    inner class SectionsPagerAdapter(fm: FragmentManager) : FragmentPagerAdapter(fm) {

        /**
         * Pager positions are 0-based and sections are 1-based, so page 0 gets section 1 and page
         * 3 gets section 4.
         */
        override fun getItem(position: Int): Fragment {
            // getItem is called to instantiate the fragment for the given page.
            // Return a PlaceholderFragment (defined as a static inner class above).
            return PlaceholderFragment.newInstance(position + 1)
        }

        /**
         * The count must match the 1 to 4 branches in onCreateView. A larger count would create
         * pages that match no branch.
         */
        override fun getCount(): Int {
            // Show 4 total pages.
            return 4
        }
    }
}
