/*
 * Lists the host's CodeLabel items by their code. Each row's indicator gets a random opaque tint,
 * and a tap passes the label and the row view to host.onItemClick. The host's getItems() list is
 * read for both the row count and each bind, so the two must agree.
 */
package com.zennolix.adapters;

import app.syllabus.presenter.SyllabusView;

import android.content.res.ColorStateList;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.zennolix.cmmpsDujana.R;
import com.zennolix.customViews.MyTextView;
import com.zennolix.models.CodeLabel;

import java.util.Random;

public class SyllabusAdapter extends RecyclerView.Adapter<SyllabusAdapter.SyllabusViewHolder> {

    /**
     * A null host gives an empty list, and binding returns early.
     */
    SyllabusView host;

    public SyllabusAdapter(SyllabusView host) {
        this.host = host;
    }

    @NonNull
    @Override
    public SyllabusViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
        LayoutInflater from = LayoutInflater.from(viewGroup.getContext());
        View view = from.inflate(R.layout.syllabus_items_row, viewGroup, false);
        return new SyllabusViewHolder(view);
    }

    /**
     * A new random color is chosen on every bind, so a row's indicator color changes each time it
     * is bound again.
     */
    private void applyRandomTint(SyllabusViewHolder viewHolder) {
        Random rnd = new Random();
        // Alpha is fixed at 255, so the tint is fully opaque, and each RGB channel is drawn from 0
        // to 255.
        int color = Color.argb(255, rnd.nextInt(256), rnd.nextInt(256), rnd.nextInt(256));

        // The tint list has a single state_enabled entry that carries the random color.
        viewHolder.indicatorView.setSupportBackgroundTintList(new ColorStateList(
                new int[][]{new int[]{android.R.attr.state_enabled}},
                new int[] { color }
        ));
    }

    @Override
    public void onBindViewHolder(@NonNull SyllabusViewHolder viewHolder, final int position) {
        if (host == null) {
            return;
        }

        final CodeLabel label = host.getItems().get(position);

        viewHolder.nameView.setText(label.getCode());
        applyRandomTint(viewHolder);

        // The listener is set again on each bind, so a recycled row reports its current label, not
        // an earlier one.
        viewHolder.rowView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                host.onItemClick(label, view);
            }
        });
    }

    @Override
    public int getItemCount() {
        if (host == null) {
            return 0;
        }
        return host.getItems().size();
    }

    protected static class SyllabusViewHolder extends RecyclerView.ViewHolder {

        protected View rowView;
        protected MyTextView nameView;
        protected MyTextView indicatorView;

        public SyllabusViewHolder(View itemView) {
            super(itemView);
            this.rowView = itemView;

            this.nameView = itemView.findViewById(R.id.name);
            this.indicatorView = itemView.findViewById(R.id.indicator);
        }
    }
}
