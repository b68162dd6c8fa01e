/*
 * Binds a list of survey questions to rows that show a text box, a seek bar, a single-choice list
 * or a multiple-choice list, depending on each question's type. Answers are written straight into
 * the user-answer list held by FeedbackChannelActivity's companion, read by the same index as the
 * question list, so both lists must stay parallel. Each bind first detaches the listeners from the
 * row's previous use and hides every input, then shows and wires only the input for the current
 * type.
 */
package com.obvaria.sbt_integration.adapter;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.obvaria.sbt_integration.R;
import com.obvaria.sbt_integration.model.Survey;
import com.obvaria.sbt_integration.model.UserAnswer;
import com.obvaria.sbt_integration.ui.FeedbackChannelActivity;

import java.util.ArrayList;
import java.util.List;

public class QuestionAdapter extends RecyclerView.Adapter<QuestionAdapter.ViewHolder> {

    /**
     * Questions that drive both the row count and each row's input type; the reference passed in
     * is stored as given.
     */
    private final List<Survey> mDatos;
    /**
     * Reassigned to a fresh list on every choice-type bind, so each AnswerAdapter is built over
     * its own list rather than sharing one.
     */
    private List<String>answers=new ArrayList<>();

    public QuestionAdapter(List<Survey> items) {
        mDatos = items;
    }

    @androidx.annotation.NonNull
    @Override
    public QuestionAdapter.ViewHolder onCreateViewHolder(@androidx.annotation.NonNull ViewGroup parent, int viewType) {
        // Every row inflates the same fila_survey layout; the input to show is chosen later in
        // onBindViewHolder.
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.fila_survey, parent, false));
    }

    @Override
    public void onBindViewHolder(@androidx.annotation.NonNull ViewHolder holder, final int position) {
        // The answer at this same position is read and written below, so the shared answer list
        // needs at least as many entries as mDatos.
        final Survey item = mDatos.get(position);
        final List<UserAnswer> userAnswers=FeedbackChannelActivity.Companion.getUserAnswers();
        // A recycled row may still carry the watcher from an earlier question; without removing
        // it, the setText below would fire that watcher and overwrite the earlier question's
        // stored text.
        if (holder.textWatcher != null) {
            holder.txtMessage.removeTextChangedListener(holder.textWatcher);
            holder.textWatcher = null;
        }
        // Cleared for the same reason as the watcher, so that setting progress for this question
        // cannot write into another question's answer.
        holder.seekBar.setOnSeekBarChangeListener(null);
        // All four inputs start hidden, so a type that matches none of the four strings leaves the
        // row with no input shown.
        holder.txtMessage.setVisibility(View.GONE);
        holder.seekBar.setVisibility(View.GONE);
        holder.lblRange.setVisibility(View.GONE);
        holder.listAnswers.setVisibility(View.GONE);

        // Types are matched case-sensitively against the exact strings text, numeric, simple and
        // multiple.
        if (item.getType().equals("text")) {

            // The stored text is loaded before the new watcher is attached, so this setText does
            // not write back into the answer.
            holder.txtMessage.setText(userAnswers.get(position).getText());
            holder.txtMessage.setVisibility(View.VISIBLE);
            holder.textWatcher = new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                }

                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                }

                @Override
                public void afterTextChanged(Editable editable) {

                    // Runs after every edit and stores the whole current text, not just the
                    // change.
                    userAnswers.get(position).setText(holder.txtMessage.getText().toString());
                }
            };
            holder.txtMessage.addTextChangedListener(holder.textWatcher);

        } else if (item.getType().equals("numeric")) {

            // The seek bar and its label both start from the stored number, and the label then
            // follows every change of progress.
            // The upper bound comes from each question's numeric maximum.
            holder.seekBar.setMax(item.getNumericMax());
            // The maximum is set before the progress because a seek bar clamps progress to its
            // current maximum; with a recycled maximum of 5, a stored 8 would otherwise be cut to
            // 5 under a new maximum of 10.
            holder.seekBar.setProgress(userAnswers.get(position).getNum());
            holder.lblRange.setText(String.valueOf(userAnswers.get(position).getNum()));
            holder.seekBar.setVisibility(View.VISIBLE);
            holder.lblRange.setVisibility(View.VISIBLE);
            // Attached only after the stored value is shown, so the initial setProgress does not
            // trigger a write.
            holder.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                    // The fromUser flag b is not checked, so programmatic changes also update the
                    // label and the stored number.
                    holder.lblRange.setText(String.valueOf(i));
                    userAnswers.get(position).setNum(i);
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {

                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {

                }
            });



        } else if (item.getType().equals("simple")) {


            holder.listAnswers.setVisibility(View.VISIBLE);

            // Options with an empty string are left out, so a question can show anywhere from zero
            // to five rows.
            answers = new ArrayList<>();

            if(!item.getAnswer1().equals("")) answers.add(item.getAnswer1());
            if(!item.getAnswer2().equals("")) answers.add(item.getAnswer2());
            if(!item.getAnswer3().equals("")) answers.add(item.getAnswer3());
            if(!item.getAnswer4().equals("")) answers.add(item.getAnswer4());
            if(!item.getAnswer5().equals("")) answers.add(item.getAnswer5());

            holder.listAnswers.setAdapter(new AnswerAdapter(holder.listAnswers.getContext(),answers));
            // Single choice lets the list keep at most one row checked at a time.
            holder.listAnswers.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
            holder.listAnswers.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                    // Tapping row i sets flag i+1 to 1 and clears the other four; for example,
                    // tapping row 2 leaves answer3 at 1 and answers 1, 2, 4 and 5 at 0.
                    switch (i){
                        case 0:
                            userAnswers.get(position).setAnswer1(1);
                            userAnswers.get(position).setAnswer2(0);
                            userAnswers.get(position).setAnswer3(0);
                            userAnswers.get(position).setAnswer4(0);
                            userAnswers.get(position).setAnswer5(0);
                            break;
                        case 1:
                            userAnswers.get(position).setAnswer2(1);
                            userAnswers.get(position).setAnswer1(0);
                            userAnswers.get(position).setAnswer3(0);
                            userAnswers.get(position).setAnswer4(0);
                            userAnswers.get(position).setAnswer5(0);
                            break;
                        case 2:
                            userAnswers.get(position).setAnswer3(1);
                            userAnswers.get(position).setAnswer2(0);
                            userAnswers.get(position).setAnswer1(0);
                            userAnswers.get(position).setAnswer4(0);
                            userAnswers.get(position).setAnswer5(0);
                            break;
                        case 3:
                            userAnswers.get(position).setAnswer4(1);
                            userAnswers.get(position).setAnswer2(0);
                            userAnswers.get(position).setAnswer3(0);
                            userAnswers.get(position).setAnswer1(0);
                            userAnswers.get(position).setAnswer5(0);
                            break;
                        case 4:
                            userAnswers.get(position).setAnswer5(1);
                            userAnswers.get(position).setAnswer2(0);
                            userAnswers.get(position).setAnswer3(0);
                            userAnswers.get(position).setAnswer4(0);
                            userAnswers.get(position).setAnswer1(0);
                            break;
                    }

                }
            });
            // Restores the check mark from the stored flags; because of the else-if chain, the
            // lowest-numbered flag equal to 1 wins if more than one is set.
            if(userAnswers.get(position).getAnswer1()==1){
                holder.listAnswers.setItemChecked(0,true);
            }else if(userAnswers.get(position).getAnswer2()==1){
                holder.listAnswers.setItemChecked(1,true);
            }else if(userAnswers.get(position).getAnswer3()==1){
                holder.listAnswers.setItemChecked(2,true);
            }else if(userAnswers.get(position).getAnswer4()==1){
                holder.listAnswers.setItemChecked(3,true);
            }else if(userAnswers.get(position).getAnswer5()==1){
                holder.listAnswers.setItemChecked(4,true);
            }

        } else if (item.getType().equals("multiple")) {


            holder.listAnswers.setVisibility(View.VISIBLE);

            answers = new ArrayList<>();

            if(!item.getAnswer1().equals("")) answers.add(item.getAnswer1());
            if(!item.getAnswer2().equals("")) answers.add(item.getAnswer2());
            if(!item.getAnswer3().equals("")) answers.add(item.getAnswer3());
            if(!item.getAnswer4().equals("")) answers.add(item.getAnswer4());
            if(!item.getAnswer5().equals("")) answers.add(item.getAnswer5());

            holder.listAnswers.setAdapter(new AnswerAdapter(holder.listAnswers.getContext(),answers));
            // Multiple choice lets any number of rows be checked at once.
            holder.listAnswers.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
            holder.listAnswers.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                    // Each tap toggles only the flag for that row; for example, if answer2 is 1,
                    // tapping row 1 makes it 0, and tapping again makes it 1, while the other
                    // flags keep their values.
                    switch (i){
                        case 0:
                            if(userAnswers.get(position).getAnswer1()==1){
                                userAnswers.get(position).setAnswer1(0);
                            }else{
                                userAnswers.get(position).setAnswer1(1);
                            }
                            break;
                        case 1:
                            if(userAnswers.get(position).getAnswer2()==1){
                                userAnswers.get(position).setAnswer2(0);
                            }else{
                                userAnswers.get(position).setAnswer2(1);
                            }
                            break;
                        case 2:
                            if(userAnswers.get(position).getAnswer3()==1){
                                userAnswers.get(position).setAnswer3(0);
                            }else{
                                userAnswers.get(position).setAnswer3(1);
                            }
                            break;
                        case 3:
                            if(userAnswers.get(position).getAnswer4()==1){
                                userAnswers.get(position).setAnswer4(0);
                            }else{
                                userAnswers.get(position).setAnswer4(1);
                            }
                            break;
                        case 4:
                            if(userAnswers.get(position).getAnswer5()==1){
                                userAnswers.get(position).setAnswer5(0);
                            }else{
                                userAnswers.get(position).setAnswer5(1);
                            }
                            break;
                    }
                }
            });
            // Unlike the single-choice branch, these are independent checks, so every flag that is
            // 1 gets its row checked.
            if(userAnswers.get(position).getAnswer1()==1){
                holder.listAnswers.setItemChecked(0,true);
            }
            if(userAnswers.get(position).getAnswer2()==1){
                holder.listAnswers.setItemChecked(1,true);
            }
            if(userAnswers.get(position).getAnswer3()==1){
                holder.listAnswers.setItemChecked(2,true);
            }
            if(userAnswers.get(position).getAnswer4()==1){
                holder.listAnswers.setItemChecked(3,true);
            }
            if(userAnswers.get(position).getAnswer5()==1){
                holder.listAnswers.setItemChecked(4,true);
            }
        }
    }

    /**
     * The count comes from the questions alone; the answer list is never consulted here.
     */
    @Override
    public int getItemCount() {
        return mDatos.size();
    }

    /**
     * Holds the four inputs found once per inflated row, plus the watcher currently attached to
     * the text box.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {

        private final EditText txtMessage;
        private final SeekBar seekBar;
        private final TextView lblRange;
        private final ListView listAnswers;
        /**
         * Kept so that the next bind can find and remove the exact watcher instance attached by
         * the previous one.
         */
        private TextWatcher textWatcher;

        public ViewHolder(View v) {
            super(v);
            txtMessage = v.findViewById(R.id.txtMessage);
            seekBar=v.findViewById(R.id.seekBar);
            lblRange=v.findViewById(R.id.lblRange);
            listAnswers=v.findViewById(R.id.listAnswer);
        }
    }
}
