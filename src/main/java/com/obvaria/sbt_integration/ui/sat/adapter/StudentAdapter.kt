/*
 * Shows one row per student with an attendance button: a tap steps the student through the
 * attendance symbols, and a long press records a free-text reason. onBindViewHolder draws the
 * button from the student's current symbol through setupButton. It then calls clicks, whose
 * listeners use nextStatus and setupButtonCode to move to the next symbol, or showDialog to mark
 * the student "other". Rows and listeners write straight into the Student objects in childs, so
 * status, reason and attendanceStatusSymbol on those objects carry the chosen state between
 * rebinds. The context field is taken from a bound view, so the listeners and the dialog only work
 * after a row has been bound.
 */
package com.obvaria.sbt_integration.ui.sat.adapter

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.recyclerview.widget.RecyclerView

import com.obvaria.sbt_integration.R
import com.obvaria.sbt_integration.ui.sat.model.Student
import com.obvaria.sbt_integration.ui.sat.model.Symbol

import java.util.Locale

/**
 * childs is shown in order and its items are changed in place. symbols is the ordered cycle a tap
 * walks through. started decides whether buttons accept input and is read at each bind.
 */
class StudentAdapter (private var childs: List<Student>, var started: Boolean, var symbols:ArrayList<Symbol>) : RecyclerView.Adapter<StudentAdapter.ViewHolder>() {

    private var buttonClickListener: ChangeChildStateClickListener? = null
    /**
     * Replaced on every bind with the button's context. Colours, strings and the dialog all come
     * from it, so reading it before the first bind throws.
     */
    lateinit var context: Context

    /**
     * Holds the row's views, looked up once when the row is inflated so binding does not search
     * the view tree again.
     */
    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var lblName: TextView
        var lblSurName: TextView
        var lblShortName: TextView
        var btnAttendanceChild: TextView
        init {
            lblName = itemView.findViewById(R.id.lblNameChildClass)
            lblSurName = itemView.findViewById(R.id.lblSurnameChildClass)
            lblShortName = itemView.findViewById(R.id.lblShortNameChildClass)
            btnAttendanceChild = itemView.findViewById(R.id.btnAttendanceChild)
        }
    }

    /**
     * Inflates item_child_class without attaching it, because RecyclerView adds the row to parent
     * itself.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_child_class, parent, false)
        return ViewHolder(view)
    }

    override fun getItemCount(): Int {
        return childs.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        context = holder.btnAttendanceChild.context
        holder.lblName.text = childs[position].name
        holder.lblSurName.text = childs[position].surname1
        // Initials are the first character of name followed by the first of surname1; for example,
        // Ana and Ruiz give "AR".
        holder.lblShortName.text = "%s%s".format(childs[position].name[0], childs[position].surname1[0])
        // A reason given by long press marks the student "other"; the blocks below would redraw
        // the row from its symbol, so that choice is drawn again after them.
        val chosenOther = childs[position].status == "other" && childs[position].reason.isNotEmpty()

        // With a symbol, the two when blocks below run in turn. The first colours the button by
        // the symbol's status and shows the symbol's own text. The second overrides that when the
        // symbol text is itself a status word, and shows the localized label instead.
        if(childs[position].attendanceStatusSymbol != null)
        {
            when (childs[position].attendanceStatusSymbol!!.status) {
                "absent" -> {
                    val text = childs[position].attendanceStatusSymbol!!.symbol
                    val colorBackground = context.resources.getColor(R.color.RedDark)
                    val colorText = context.resources.getColor(R.color.white)
                    setupButton(holder, position, text, colorBackground, colorText, "absent")
                }

                "present" -> {
                    val text = childs[position].attendanceStatusSymbol!!.symbol
                    val colorBackground = context.resources.getColor(R.color.green)
                    val colorText = context.resources.getColor(R.color.white)
                    setupButton(holder, position, text, colorBackground, colorText, "present")
                }

                "late" -> {
                    val text = childs[position].attendanceStatusSymbol!!.symbol
                    val colorBackground = context.resources.getColor(R.color.orange)
                    val colorText = context.resources.getColor(R.color.white)
                    setupButton(holder, position, text, colorBackground, colorText, "late")
                }

                "other" -> {
                    val text = childs[position].attendanceStatusSymbol!!.symbol
                    val colorBackground = context.resources.getColor(R.color.Grey)
                    val colorText = context.resources.getColor(R.color.white)
                    setupButton(holder, position, text, colorBackground, colorText, "other")
                }
            }

            // Example: symbol "P" with status "present" is drawn green as "P" above and matches
            // nothing here. Symbol "Late" with status "late" is redrawn here with R.string.late.
            // Text matching no case keeps what the first block drew, and a status outside the four
            // leaves the colours from the recycled row.
            when (childs[position].attendanceStatusSymbol!!.symbol.lowercase(Locale.getDefault())) {
                "absent" -> {
                    val text = context.getString(R.string.absent)
                    val colorBackground = context.resources.getColor(R.color.RedDark)
                    val colorText = context.resources.getColor(R.color.white)
                    setupButton(holder, position, text, colorBackground, colorText, "absent")
                }

                "present" -> {
                    val text = context.getString(R.string.present)
                    val colorBackground = context.resources.getColor(R.color.green)
                    val colorText = context.resources.getColor(R.color.white)
                    setupButton(holder, position, text, colorBackground, colorText, "present")
                }

                "late" -> {
                    val text = context.getString(R.string.late)
                    val colorBackground = context.resources.getColor(R.color.orange)
                    val colorText = context.resources.getColor(R.color.white)
                    setupButton(holder, position, text, colorBackground, colorText, "late")
                }

                "other" -> {
                    val text = context.getString(R.string.other)
                    val colorBackground = context.resources.getColor(R.color.Grey)
                    val colorText = context.resources.getColor(R.color.white)
                    setupButton(holder, position, text, colorBackground, colorText, "other")
                }
            }
        }

        else
        {
            // With no symbol yet, the row reads as "other" in grey, and setupButton writes "other"
            // into the student's status.
            val text = context.getString(R.string.other)
            val colorBackground = context.resources.getColor(R.color.Grey)
            val colorText = context.resources.getColor(R.color.white)
            setupButton(holder, position, text, colorBackground, colorText, "other")
        }

        if (chosenOther) {
            holder.btnAttendanceChild.text = context.getString(R.string.other)
            childs[position].status = "other"
            // GreyLight, rather than the Grey used for a symbol-based "other", marks a row whose
            // reason came from the dialog. Unlike setupButton, this label is not uppercased.
            holder.btnAttendanceChild.setBackgroundColor(context.resources.getColor(R.color.GreyLight))
        }

        // Set after every branch above, so the button is clickable only while started is true. A
        // change to started shows only after a rebind.
        holder.btnAttendanceChild.isEnabled = started

        // Listeners are set again on every bind because a recycled holder still carries the
        // previous row's listeners.
        clicks(holder, position)
    }

    /**
     * Both listeners capture the position this row was bound at, so they act on that index of
     * childs until the row is bound again.
     */
    private fun clicks(holder: ViewHolder, position: Int) {

        holder.btnAttendanceChild.setOnClickListener {

            if(childs[position].attendanceStatusSymbol != null) {
                // The stored id moves to the next symbol in list order, wrapping at the end. The
                // label and colour below come from that next symbol's text.
                val newStatus = nextStatus(childs[position].attendanceStatusSymbol!!.idAttendanceSymbol)
                // A newStatus of 0, which nextStatus returns for an unknown current id, usually
                // matches no symbol, so the when sees null and falls to else.
                when (symbols.firstOrNull { it.idAttendanceSymbol == newStatus }?.symbol?.lowercase(Locale.getDefault())) {
                    "late" -> {
                        val text = context.getString(R.string.late)
                        val colorBackground = context.resources.getColor(R.color.orange)
                        val colorText = context.resources.getColor(R.color.white)

                        // setupButtonCode stores the symbol's own status string and a copy of the
                        // symbol on the student. The label passed in is the localized word, not
                        // the symbol text.
                        setupButtonCode(holder, position, text, colorBackground, colorText, newStatus)
                    }

                    "absent" -> {
                        val text = context.getString(R.string.absent)
                        val colorBackground = context.resources.getColor(R.color.RedDark)
                        val colorText = context.resources.getColor(R.color.white)

                        setupButtonCode(holder, position, text, colorBackground, colorText, newStatus)
                    }

                    "present" -> {
                        val text = context.getString(R.string.present)
                        val colorBackground = context.resources.getColor(R.color.green)
                        val colorText = context.resources.getColor(R.color.white)

                        setupButtonCode(holder, position, text, colorBackground, colorText, newStatus)
                    }

                    else -> {
                        // Next symbol text that is not a status word looks up that symbol by id and
                        // draws it from its status. An id that matches no symbol draws nothing here.
                        for (symbol in symbols) {
                            if (symbol.idAttendanceSymbol == newStatus) {
                                // Unlike the cases above, the label here is the symbol's own text,
                                // coloured by its status. A status outside the four leaves the
                                // button unchanged.
                                when (symbol.status) {
                                    "present" -> {

                                        val colorBackground =
                                            context.resources.getColor(R.color.Green)
                                        val colorText = context.resources.getColor(R.color.white)

                                        setupButtonCode(
                                            holder,
                                            position,
                                            symbol.symbol,
                                            colorBackground,
                                            colorText,
                                            newStatus
                                        )
                                    }

                                    "absent" -> {
                                        val colorBackground =
                                            context.resources.getColor(R.color.RedDark)
                                        val colorText = context.resources.getColor(R.color.white)

                                        setupButtonCode(
                                            holder,
                                            position,
                                            symbol.symbol,
                                            colorBackground,
                                            colorText,
                                            newStatus
                                        )
                                    }

                                    "other" -> {
                                        val colorBackground =
                                            context.resources.getColor(R.color.Grey)
                                        val colorText = context.resources.getColor(R.color.white)

                                        setupButtonCode(
                                            holder,
                                            position,
                                            symbol.symbol,
                                            colorBackground,
                                            colorText,
                                            newStatus
                                        )
                                    }

                                    "late" -> {
                                        val colorBackground =
                                            context.resources.getColor(R.color.orange)
                                        val colorText = context.resources.getColor(R.color.white)

                                        setupButtonCode(
                                            holder,
                                            position,
                                            symbol.symbol,
                                            colorBackground,
                                            colorText,
                                            newStatus
                                        )
                                    }
                                }
                            }
                        }
                    }
                }
            }

            else
            {
                // The first tap on a student with no symbol starts the cycle at the first symbol
                // and draws it green whatever its status. symbols must hold at least one entry
                // here.
                setupButtonCode(holder, position, symbols[0].symbol,
                    context.resources.getColor(R.color.green),
                    context.resources.getColor(R.color.white),
                    symbols[0].idAttendanceSymbol
                )
            }
        }

        // Returning true consumes the long press, so the ordinary click listener does not also
        // fire.
        holder.btnAttendanceChild.setOnLongClickListener {
            showDialog(holder, childs[position])
            true
        }
    }

    /**
     * Builds a full-screen dialog for one student. Sending writes into that Student object and
     * into the row's button, so the choice survives a rebind through the chosenOther check in
     * onBindViewHolder.
     */
    private fun showDialog(holder:ViewHolder, student:Student) {
        val dialogConfirm = Dialog(context)
        dialogConfirm.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialogConfirm.setContentView(R.layout.dialog_student_state)

        dialogConfirm.findViewById<TextView>(R.id.lblNameDialog).text = student.name
        dialogConfirm.findViewById<TextView>(R.id.lblSurnameDialog).text = student.surname1
        dialogConfirm.findViewById<TextView>(R.id.lblShortNameDialog).text = "%s%s".format(student.name[0], student.surname1[0])

        // Pre-filled with any earlier reason, so reopening the dialog edits that reason.
        dialogConfirm.findViewById<EditText>(R.id.txtNewStateDialog).setText(student.reason)

        dialogConfirm.findViewById<Button>(R.id.btnSendStateDialog).setOnClickListener {

            // An empty field keeps the dialog open and shows a toast asking for a state.
            if(dialogConfirm.findViewById<EditText>(R.id.txtNewStateDialog).text.isNotEmpty())
            {
                holder.btnAttendanceChild.text = context.getString(R.string.other)
                // Only status and reason change here. attendanceStatusSymbol is kept, so the next
                // tap cycles on from the symbol held before the reason was set.
                student.status = "other"
                // Stored lowercased; for example, "Doctor Visit" becomes "doctor visit".
                student.reason = dialogConfirm.findViewById<EditText>(R.id.txtNewStateDialog).text.toString().lowercase(Locale.getDefault())
                holder.btnAttendanceChild.setBackgroundColor(context.resources.getColor(R.color.GreyLight))

                dialogConfirm.dismiss()
            }

            else{
                Toast.makeText(holder.btnAttendanceChild.context, context.getString(R.string.must_fill_state),
                    Toast.LENGTH_SHORT).show()
            }
        }

        dialogConfirm.findViewById<ImageView>(R.id.imgCloseStateDialog).setOnClickListener {
            dialogConfirm.dismiss()
        }


        // The animation is set before show() so that it applies to the opening transition.
        dialogConfirm.window?.attributes?.windowAnimations = R.style.DialogUpTheme
        
        dialogConfirm.show()

        // After show(), the window is stretched to fill the screen in both directions. The
        // transparent background set below removes the default window colour behind the layout.
        val window: Window = dialogConfirm.window!!
        val layoutParams = window.attributes
        layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT
        layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT
        window.attributes = layoutParams

        dialogConfirm.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
    }

    /**
     * Used during binding. It writes the given status word into the student's status and redraws
     * the button. The text is uppercased, so "p" shows as "P".
     */
    private fun setupButton(
        holder: ViewHolder,
        position: Int,
        text: String,
        colorBackground: Int,
        colorText: Int,
        status: String
    ) {
        childs[position].status = status
        holder.btnAttendanceChild.text = text.uppercase(Locale.getDefault())
        holder.btnAttendanceChild.setBackgroundColor(colorBackground)
        holder.btnAttendanceChild.setTextColor(colorText)
    }

    /**
     * Used by taps. It looks up status as a symbol id and, on a match, copies that symbol's status
     * into the student, stores a new Symbol built from its four fields and sets the label as
     * given. With no match, the student and label stay as they were, but the colours still change.
     */
    private fun setupButtonCode(
        holder: ViewHolder,
        position: Int,
        text: String,
        colorBackground: Int,
        colorText: Int,
        status: Int
    ) {
        for (symbol:Symbol in symbols) {
            if (symbol.idAttendanceSymbol == status) {
                childs[position].status = (symbol.status)
                childs[position].attendanceStatusSymbol = Symbol(
                    symbol.idAttendanceSymbol,
                    symbol.idAttendanceSymbolGroup,
                    symbol.symbol,
                    symbol.status
                )
                holder.btnAttendanceChild.text = text
            }
        }
        holder.btnAttendanceChild.setBackgroundColor(colorBackground)
        holder.btnAttendanceChild.setTextColor(colorText)
    }

    /**
     * Stores the callback; a later call replaces the earlier one.
     */
    fun setChangeChildStateClickListener(clickListener:ChangeChildStateClickListener)
    {
        buttonClickListener = clickListener
    }

    /**
     * Callback type that receives a row position and a state string.
     */
    interface ChangeChildStateClickListener {
        fun onStateChildListener(position: Int, childState:String)
    }

    // Id of the symbol following the given one, wrapping around to the first; 0 if not found
    private fun nextStatus(status: Int): Int {
        for ((index, value) in symbols.withIndex()) {
            if(value.idAttendanceSymbol == status)
            {

                // Example: with ids [3, 5, 9], current 5 gives 9, and current 9 wraps to 3.
                return if(index == symbols.size-1)
                {
                    symbols[0].idAttendanceSymbol
                }

                else
                {
                    symbols[index+1].idAttendanceSymbol
                }
            }
        }

        return 0
    }
}
