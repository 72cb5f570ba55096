/*
 * Shows a list of class specifications (class name plus optional section), each with a colored
 * initial badge, for one of two hosts. The constructor used picks the mode: a SpecificationActions
 * host supplies the list and downloads a tapped item, while a HomeworkHost supplies the list and
 * starts homework for it. Each bind reads the host's list afresh, so the host owns the data and
 * the adapter holds no copy. Badge colors come from a counter shared across binds.
 */
package com.zennolix.adapters;

import app.marks.SpecificationActions;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import androidx.annotation.ColorRes;
import androidx.annotation.Keep;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.zennolix.cmmpsDujana.R;
import com.zennolix.customViews.MyTextView;
import com.zennolix.fragments.homework.specs.HomeworkHost;
import com.zennolix.models.Specification;

import java.util.ArrayList;

@Keep
public class ClassSpecificationAdapter extends RecyclerView.Adapter<ClassSpecificationAdapter.ClassSpecificationViewHolder> {

    /**
     * Host for class-selection mode; only the first constructor sets it, and it is used while
     * isHomework is false.
     */
    SpecificationActions mSelectClassView;
    /**
     * Host for homework mode; only the second constructor sets it, and it may be null, in which
     * case the list reads as empty.
     */
    HomeworkHost mHomeworkView;
    /**
     * Position in a ten-color cycle. It advances once per bind rather than per item, so an item's
     * badge color follows bind order and can change when a recycled row is bound again.
     */
    private int index = 0;
    /**
     * Chooses which host both getItemCount and onBindViewHolder read from, so the two always agree
     * on the list.
     */
    private boolean isHomework = false;

    public ClassSpecificationAdapter(SpecificationActions mSelectClassView) {
        this.mSelectClassView = mSelectClassView;
        isHomework = false;
    }

    public ClassSpecificationAdapter(HomeworkHost mHomeworkView) {
        this.mHomeworkView = mHomeworkView;
        isHomework = true;
    }

    private void setIndicateColor(final ClassSpecificationViewHolder holder, Context context) {
        // Wraps the counter after the tenth color, keeping it in 0–9 before a color is picked.
        if (index == 10) index = 0;
        @ColorRes int color;
        if (index == 0) color = R.color.colorPrimary;
        else if (index == 1) color = R.color.orange;
        else if (index == 2) color = android.R.color.holo_blue_dark;
        else if (index == 3) color = android.R.color.holo_green_light;
        else if (index == 4) color = android.R.color.holo_orange_light;
        else if (index == 5) color = android.R.color.holo_blue_bright;
        else if (index == 6) color = android.R.color.holo_orange_dark;
        else if (index == 7) color = android.R.color.holo_green_dark;
        else if (index == 8) color = android.R.color.holo_purple;
        else color = index == 9 ? R.color.present : R.color.absent;
        // Applies the chosen color as a background tint on the badge; the counter only moves
        // forward after the tint is set.
        holder.indicator.setSupportBackgroundTintList(ContextCompat.getColorStateList(context, color));
        index++;
    }

    @Override
    public int getItemCount() {
        ArrayList<Specification> specArray;
        if (isHomework) {
            // A missing homework host is treated as an empty list, not as an error.
            if (mHomeworkView == null) return 0;
            specArray = mHomeworkView.getSpecifications();
        } else specArray = mSelectClassView.getSpecifications();
        return specArray.size();
    }

    @Override
    public void onBindViewHolder(final ClassSpecificationViewHolder holder, final int position) {
        // Matches the null guard in getItemCount, so a missing homework host binds nothing.
        if (isHomework && mHomeworkView == null) return;
        ArrayList<Specification> specArray = isHomework ? mHomeworkView.getSpecifications() : mSelectClassView.getSpecifications();
        final Specification specification = specArray.get(position);
        // Adds the "Class " prefix unless the name already has it, and adds "-section" when a
        // section exists. For example, name "5" with section "A" gives "Class 5-A", and "Class 5"
        // with no section stays "Class 5".
        holder.title.setText((specification.getClassName().startsWith("Class") ? "" : "Class ") + specification.getClassName() + (TextUtils.isEmpty(specification.getSection()) ? "" : ("-" + specification.getSection())));
        // The badge shows the first character of the raw class name, so the name must not be
        // empty.
        holder.indicator.setText("" + specification.getClassName().charAt(0));
        setIndicateColor(holder, holder.title.getContext());
        holder.rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The specification is captured at bind time, so a tap acts on the item this row
                // showed. The progress bar is passed on so the host can show download progress
                // inside the row.
                if (isHomework)
                    mHomeworkView.createHomework(specification);
                else
                    mSelectClassView.downloadSpecification(specification, holder.progressBar, view);
            }
        });
    }

    @Override
    public ClassSpecificationViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.malmanac_items_row, parent, false);
        return new ClassSpecificationViewHolder(itemView);
    }

    protected static class ClassSpecificationViewHolder extends RecyclerView.ViewHolder {

        protected View rootView;
        protected MyTextView title, subTitle, ago;
        protected MyTextView indicator;
        protected ProgressBar progressBar;

        public ClassSpecificationViewHolder(View view) {
            super(view);
            rootView = view;
            title = view.findViewById(R.id.title);
            subTitle = view.findViewById(R.id.subTitle);
            ago = view.findViewById(R.id.ago);
            indicator = view.findViewById(R.id.indiCircle);
            progressBar = view.findViewById(R.id.mProgressBar);
            // Every row hides the time and subtitle views, and the title block is centered
            // vertically in its RelativeLayout parent to fill the space they leave.
            ago.setVisibility(View.GONE);
            subTitle.setVisibility(View.GONE);
            RelativeLayout.LayoutParams layoutParams = ((RelativeLayout.LayoutParams) view.findViewById(R.id.llTitle).getLayoutParams());
            layoutParams.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
        }
    }
}
