package com.zennolix.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.zennolix.cmmpsDujana.R;
import com.zennolix.customViews.MyTextView;
import com.zennolix.models.PersonName;

import java.util.ArrayList;

/**
 * One day's timetable: a row per period with its time slot and subject. The period's PersonName
 * holds subject_name as first name, teacher_name as last name, Class_name as email and time_slot
 * as address. A teacher sees the class of each period, everyone else its teacher.
 */
public class TimetableListAdapter extends RecyclerView.Adapter<TimetableListAdapter.TimetableViewHolder> {
    private final ArrayList<PersonName> dayRows;
    private final boolean isTeacher;

    public TimetableListAdapter(ArrayList<PersonName> dayRows, boolean isTeacher) {
        this.dayRows = dayRows;
        this.isTeacher = isTeacher;
    }

    @NonNull
    @Override
    public TimetableViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
        return new TimetableViewHolder(LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.mtimetable_items_row, viewGroup, false));
    }

    @Override
    public void onBindViewHolder(@NonNull TimetableViewHolder holder, int position) {
        PersonName period = dayRows.get(position);
        holder.timeSlotView.setText(period.getAddress());
        holder.subjectView.setText(period.getFirstName());
        holder.nameView.setText(isTeacher ? period.getEmail() : period.getLastName());
    }

    @Override
    public int getItemCount() {
        return dayRows.size();
    }

    protected static class TimetableViewHolder extends RecyclerView.ViewHolder {
        protected MyTextView timeSlotView, subjectView, nameView;

        public TimetableViewHolder(@NonNull View itemView) {
            super(itemView);
            timeSlotView = itemView.findViewById(R.id.tvTimeSlot);
            subjectView = itemView.findViewById(R.id.tvSubject);
            nameView = itemView.findViewById(R.id.tvName);
        }
    }
}
