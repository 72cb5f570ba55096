/*
 * Shows exam results as a RecyclerView list, where each row is a map read by the keys subject,
 * marks and grade and inflated from mexam_result_row. The constructor keeps the list passed to it
 * by reference, so its current size drives getItemCount, and a change to it needs an adapter
 * notify call before the rows show it.
 */
package com.zennolix.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.zennolix.cmmpsDujana.R;
import com.zennolix.customViews.MyTextView;

import java.util.ArrayList;
import java.util.HashMap;

public class ExamResultAdapter extends RecyclerView.Adapter<ExamResultAdapter.ExamResultViewHolder> {
    private ArrayList<HashMap<String, String>> items;
    public ExamResultAdapter(ArrayList<HashMap<String, String>> items) {
this.items = items;
    }

    @Override
    public ExamResultViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.mexam_result_row, parent, false);
        return new ExamResultViewHolder(itemView);
    }

    @Override
    public int getItemCount() {

        return items.size();
    }

    @Override
    public void onBindViewHolder(ExamResultViewHolder holder, int position) {
        // Position indexes the shared list directly, and getItemCount keeps it in range.
        HashMap<String, String> item = items.get(position);
        holder.subject.setText(item.get("subject"));
        holder.marks.setText(item.get("marks"));
        holder.grade.setText(item.get("grade"));



    }

    protected static class ExamResultViewHolder extends RecyclerView.ViewHolder {
        protected MyTextView subject, marks, grade;

        public ExamResultViewHolder(View itemView) {
            super(itemView);
            subject = itemView.findViewById(R.id.subject);
            grade = itemView.findViewById(R.id.grade);
            marks = itemView.findViewById(R.id.marks);
        }
    }
}
