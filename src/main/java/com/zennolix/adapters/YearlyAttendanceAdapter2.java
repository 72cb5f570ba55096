/*
 * Binds an AttendanceListView's attendance rows, each a string map read from getAttendanceList()
 * on every count and bind, in a shape chosen by getAttendanceType(). Type 2 shows people: name,
 * avatar, a linkified phone number, time and a status letter, with a tap opening the profile. Any
 * other type shows class and section with present, absent, leave and half-leave counts. The type
 * also fixes column weights when each holder is created.
 */
package com.zennolix.adapters;

import android.content.res.ColorStateList;
import android.graphics.Color;
import android.text.TextUtils;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.core.text.util.LinkifyCompat;
import androidx.recyclerview.widget.RecyclerView;

import app.util.ImageUtils;

import com.zennolix.cmmpsDujana.R;
import com.zennolix.customViews.MyTextView;
import com.zennolix.principal.impli.AttendanceListView;

import java.util.HashMap;
import java.util.Random;

public class YearlyAttendanceAdapter2 extends RecyclerView.Adapter<YearlyAttendanceAdapter2.AttendanceViewHolder> {
    private AttendanceListView activity;

    public YearlyAttendanceAdapter2(AttendanceListView activity) {
        this.activity = activity;
    }

    @Override
    public AttendanceViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.yearly_attendance_items_row, parent, false);
        return new AttendanceViewHolder(itemView);
    }

    @Override
    public int getItemCount() {
        if(activity == null)return 0;

        return activity.getAttendanceList().size();
    }

    /**
     * Builds a fully opaque color from three random channels, each 0 to 255, and sets it as a
     * single-state tint for enabled views; a new color is drawn on every bind, so a row's color
     * changes when it is rebound.
     */
    private void setRandomTint(@NonNull AttendanceViewHolder holder){
        Random rnd = new Random();
        int color = Color.argb(255, rnd.nextInt(256), rnd.nextInt(256), rnd.nextInt(256));
        holder.indicator.setSupportBackgroundTintList(new ColorStateList(
                new int[][]{
                        new int[]{android.R.attr.state_enabled}, // Enabled
                },
                new int[] {color}
        ));
    }
    @Override
    public void onBindViewHolder(AttendanceViewHolder holder, int position) {
        if(activity == null)return;
        HashMap<String, String> item = activity.getAttendanceList().get(position);
        // type 2 lists individual people rather than class totals
        if(activity.getAttendanceType() == 2 ){
            holder.halfLeave.setVisibility(View.GONE);
            String name = item.get("first_name")+" "+item.get("last_name");

            ImageUtils.loadProfileImage(holder.avatar, item.get("avatar"));

            holder.month.setText(name);
            holder.present.setText(item.get("mobile_no"));
            // Time is shown only when present and not the literal "null"; otherwise the column is
            // blank.
            holder.leave.setText(!TextUtils.isEmpty(item.get("time")) && !item.get("time").equalsIgnoreCase("null") ?item.get("time"):"");
            holder.leave.setMaxLines(2);
            // Status "A", in any case, is drawn in the absent color and every other status in dark
            // gray, which also resets recycled rows.
            if(item.get("attendance_status").equalsIgnoreCase("A")){
                holder.absent.setTextColor(ContextCompat.getColor(holder.absent.getContext(), R.color.absent));
            }else{
                holder.absent.setTextColor(ContextCompat.getColor(holder.absent.getContext(), R.color.dark_gray));
            }
            holder.absent.setText(item.get("attendance_status"));
            holder.present.setLinkTextColor(Color.BLUE);
            LinkifyCompat.addLinks(holder.present, Linkify.PHONE_NUMBERS);
            holder.monthLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The row dims to half alpha and ignores taps for 150 ms, giving press
                    // feedback and blocking double taps.
                    view.setClickable(false);
                    view.setAlpha(0.5f);
                    view.postDelayed(()->{
                        view.setAlpha(1f);
                        view.setClickable(true);
                    }, 150);
                    // The profile opens only for avatar values containing "http"; the false
                    // argument is passed through to showProfile as is.
                    if(!TextUtils.isEmpty(item.get("avatar")) && item.get("avatar").contains("http"))
                        activity.getHomeScreen().showProfile(item.get("avatar"), name, false);
                }
            });

        }else {
            // Class and section names are joined with no separator, so "10" and "A" give "10A".
            holder.month.setText(item.get("class_name") + item.get("section_name"));
            holder.present.setText(item.get("p_count"));
            holder.absent.setText(item.get("a_count"));
            holder.leave.setText(item.get("l_count"));
            holder.halfLeave.setText(item.get("hl_count"));
        }

        setRandomTint(holder);

    }

    /**
     * Not static because the constructor reads activity.getAttendanceType(); weights are fixed
     * when a holder is created, so a change of type needs new holders, not just a rebind.
     */
    protected class AttendanceViewHolder extends RecyclerView.ViewHolder {
        protected MyTextView month, present, absent, leave, halfLeave, indicator;
        protected LinearLayout monthLayout;
        protected ImageView avatar;
        public AttendanceViewHolder(View itemView) {
            super(itemView);
            month = itemView.findViewById(R.id.month);
            present = itemView.findViewById(R.id.present);
            absent = itemView.findViewById(R.id.absent);
            leave = itemView.findViewById(R.id.leave);
            halfLeave = itemView.findViewById(R.id.hleave);
            indicator = itemView.findViewById(R.id.indicator);
            monthLayout = itemView.findViewById(R.id.llMonth);
            avatar = itemView.findViewById(R.id.ivAvatar);
            // Type 2 sets the name column to 0.9, phone to 1.1 and status and time to 1.25 each,
            // and shows the avatar; other types only set the name column to 0.8.
            if(activity.getAttendanceType() != 2 ){
                ((LinearLayout.LayoutParams)monthLayout.getLayoutParams()).weight = 0.8f;

            }else{
                avatar.setVisibility(View.VISIBLE);
                ((LinearLayout.LayoutParams)monthLayout.getLayoutParams()).weight = 0.9f;
                ((LinearLayout.LayoutParams)present.getLayoutParams()).weight = 1.1f;
                ((LinearLayout.LayoutParams)absent.getLayoutParams()).weight = 1.25f;
                ((LinearLayout.LayoutParams)leave.getLayoutParams()).weight = 1.25f;

            }
        }
    }
}
