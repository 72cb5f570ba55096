/*
 * Lists the birthdays supplied by the BirthdayView, one row per entry, each showing a name and a
 * class-section line. Every bind casts the entry to a string-to-string HashMap and reads the keys
 * "name" and "class_section". The view owns the list, and the adapter holds no data of its own.
 */
package com.zennolix.adapters;

import app.birthdays.BirthdayView;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.zennolix.cmmpsDujana.R;
import com.zennolix.customViews.MyTextView;

import java.util.HashMap;

public class BirthdayAdapter extends RecyclerView.Adapter<BirthdayAdapter.BirthdayViewHolder> {
    BirthdayView fragment;

    public BirthdayAdapter(BirthdayView fragment) {
        this.fragment = fragment;

    }

    @Override
    public void onBindViewHolder(@NonNull BirthdayViewHolder holder, int position) {
        HashMap<String, String> task = (HashMap<String, String>) fragment.getBirthdays().get(position);
        holder.nameView.setText(task.get("name"));
        // The literal "null" is shown as blank. The class_section key must be present because its
        // value is compared directly.
        holder.classSectionView.setText( task.get("class_section").equalsIgnoreCase("null") ? "" : task.get("class_section") );
    }

    @Override
    public int getItemCount() {
        // fragment is used here and in binding without a null check, so it must be set.
        return fragment.getBirthdays().size();
    }

    @NonNull
    @Override
    public BirthdayViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
        return new BirthdayViewHolder(LayoutInflater.from(viewGroup.getContext()).
                inflate(R.layout.birthday_item_row, viewGroup, false));
    }

    protected class BirthdayViewHolder extends RecyclerView.ViewHolder {
        protected MyTextView nameView, classSectionView;

        public BirthdayViewHolder(@NonNull View itemView) {
            super(itemView);

            nameView = (MyTextView) itemView.findViewById(R.id.tvName);
            classSectionView = (MyTextView) itemView.findViewById(R.id.tvClassSection);
        }
    }
}
