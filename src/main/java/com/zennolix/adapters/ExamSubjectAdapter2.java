/*
 * Shows exam rows, each taken from one map in a list, as three text columns: subject, date and
 * time. RecyclerView calls onCreateViewHolder to inflate a row and look up its three views once,
 * then calls onBindViewHolder to copy a position's map values into them. getItemCount sets how
 * many positions exist.
 */
package com.zennolix.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.zennolix.cmmpsDujana.R;
import com.zennolix.customViews.MyTextView;

import java.util.ArrayList;
import java.util.HashMap;

public class ExamSubjectAdapter2 extends RecyclerView.Adapter<ExamSubjectAdapter2.ExamSubjectViewHolder> {

    private ArrayList<HashMap<String, String>> items;

   public ExamSubjectAdapter2(ArrayList<HashMap<String, String>> items) {

       // The list is kept by reference, so later changes to it reach the screen only when the
       // adapter is notified.
       this.items = items;
    }

    @Override
    public void onBindViewHolder(ExamSubjectViewHolder holder, int position)
    {
         // A key missing from the map gives null, which setText shows as empty text.
         HashMap<String, String> hm = items.get(position);

        holder.subjectText.setText(hm.get("subject"));
        holder.dateText.setText(hm.get("date"));
        holder.timeText.setText(hm.get("time"));
    }

    @Override
    public int getItemCount()
    {
        return items.size();
    }

    @Override
    public ExamSubjectViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        Context context = parent.getContext();
        View view = LayoutInflater.from(context).inflate(R.layout.mexam_subject_list_row, parent, false);

        ExamSubjectViewHolder viewHolder = new ExamSubjectViewHolder(view);
        return viewHolder;
    }

    protected static class ExamSubjectViewHolder extends RecyclerView.ViewHolder {

        protected  MyTextView subjectText, dateText, timeText;

        public ExamSubjectViewHolder(View itemView) {
            super(itemView);

            subjectText =  (MyTextView) itemView.findViewById(R.id.subject);
            dateText =  (MyTextView) itemView.findViewById(R.id.date);
            timeText =  (MyTextView) itemView.findViewById(R.id.time);
        }
    }

}
