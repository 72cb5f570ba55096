/*
 * Lists one row per PersonName held in the supplied list, with three texts each. The subject slot
 * shows the address, the date slot the first name, and the time slot the email or the last name,
 * chosen once for the whole list by the constructor flag. The list is not copied, so changes to it
 * reach the adapter only after a notify call.
 */
package com.zennolix.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.zennolix.cmmpsDujana.R;
import com.zennolix.customViews.MyTextView;
import com.zennolix.models.PersonName;

import java.util.ArrayList;

public class ExamSubjectAdapter extends RecyclerView.Adapter<ExamSubjectAdapter.SubjectViewHolder> {

    private ArrayList<PersonName> subjects;
    /**
     * When true, every row's third text shows the email instead of the last name.
     */
    private boolean useAlternateText = false;

    public ExamSubjectAdapter(ArrayList<PersonName> subjects, boolean useAlternateText) {
        this.subjects = subjects;
        this.useAlternateText = useAlternateText;
    }

    @Override
    public void onBindViewHolder(SubjectViewHolder holder, int position) {
        PersonName item = subjects.get(position);
        holder.subjectText.setText(item.getAddress());
        holder.dateText.setText(item.getFirstName());
        holder.timeText.setText(useAlternateText ? item.getEmail() : item.getLastName());
    }

    @Override
    public int getItemCount() {
        // Reads the list size directly; a null list would throw here.
        return subjects.size();
    }

    @Override
    public SubjectViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.mexam_subject_list_row, parent, false);
        return new SubjectViewHolder(itemView);
    }

    protected static class SubjectViewHolder extends RecyclerView.ViewHolder {

        protected MyTextView subjectText, dateText, timeText;

        public SubjectViewHolder(View itemView) {
            super(itemView);
            subjectText = itemView.findViewById(R.id.subject);
            dateText = itemView.findViewById(R.id.date);
            timeText = itemView.findViewById(R.id.time);
        }
    }

}
