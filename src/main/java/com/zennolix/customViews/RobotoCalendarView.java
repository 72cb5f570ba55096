/*
 * A month-grid calendar widget. init inflates the layout, builds 42 day cells in seven weekday
 * columns, wires the arrow buttons and shows the current month. Every redraw goes through
 * updateCalendar: it writes the title and weekday labels, resets all cells with clearDays, then
 * fills one cell per day with updateDays. Cell k (1 to 42) is reached by tags such as
 * "dayOfTheMonthText" + k. Marks made by markDay last only until the next redraw, so they must be
 * applied after it.
 */
package com.zennolix.customViews;

import app.util.UiUtils;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.zennolix.cmmpsDujana.R;

import java.text.DateFormatSymbols;
import java.util.Calendar;
import java.util.Locale;

public class RobotoCalendarView extends LinearLayout {

    private View rootView;
    private Context context;
    private ImageView leftButton, rightButton;
    private TextView monthText;
    private CalendarListener listener;
    /**
     * Only the year and month of calendar decide which cells are filled and what the title shows.
     */
    private Calendar calendar, selectedDate;
    private boolean singleLetterWeekdays = false;

    public RobotoCalendarView(Context context) {
        super(context);
        this.context = context;
        init();
    }

    public RobotoCalendarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        if (isInEditMode()) {
            return;
        }
        init();
    }

    /**
     * Finds the cell from the given date's own month, so it matches the displayed grid only when
     * the date lies in the displayed month.
     */
    public ImageView getDayCircleImage(Calendar calendar) {
        return (ImageView) findDayView("dayOfTheMonthCircleImage1", calendar);
    }

    public void refresh() {
        updateCalendar();
    }

    /**
     * Shows the tinted circle only when the cell's text is visible, which means the cell holds a
     * day of the displayed month. clearDays hides circles and resets text to black, so call this
     * after setCalendar or a redraw.
     */
    public void markDay(Calendar calendar, int colorToFill) {
        ImageView circleImage = getDayCircleImage(calendar);
        circleImage.setImageDrawable(UiUtils.getTintedDrawableFromColorRes(context, R.drawable.circle, colorToFill));
        View rootView = (View) circleImage.getParent();
        TextView view = rootView.findViewById(R.id.textView);
        if(view.getVisibility() == VISIBLE) {
            circleImage.setVisibility(VISIBLE);
        }
        view.setTextColor(Color.WHITE);
    }

    /**
     * INVISIBLE rather than GONE keeps the space the buttons occupy in the layout.
     */
    public void hideNavigationButtons() {
        if(leftButton != null) {
            leftButton.setVisibility(View.INVISIBLE);
        }
        if(rightButton != null) {
            rightButton.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Keeps the caller's Calendar object itself, not a copy. The arrows later add whole months to
     * this same object, so the caller sees those changes.
     */
    public void setCalendar(Calendar calendar) {
        this.calendar = calendar;
        this.calendar.setFirstDayOfWeek(Calendar.SUNDAY);
        updateCalendar();
    }

    /**
     * For example, prefix "dayOfTheMonthCircleImage1" and cell 18 give
     * "dayOfTheMonthCircleImage118", the exact tag set in initCalendarViews.
     */
    private View findDayView(String viewTagPrefix, Calendar calendar) {
        int dayIndex = getCellIndex(calendar);
        View dayView = rootView.findViewWithTag(viewTagPrefix + dayIndex);
        return dayView;
    }

    private String abbreviateWeekday(String weekday, int position) {
        if (position == Calendar.WEDNESDAY && Locale.ENGLISH.getCountry().equals("ES")) {
            return "X";
        } else {
            return weekday.substring(0, 1).toUpperCase();
        }
    }

    private void initCalendarViews(View calendarContainerView) {
        int weekIndex;

        // get days container
        ViewGroup calendarDateTitleContainer =
                calendarContainerView.findViewById(R.id.robotoCalendarDateTitleContainer);

        // get buttons
        leftButton = calendarContainerView.findViewById(R.id.leftButton);
        rightButton = calendarContainerView.findViewById(R.id.rightButton);

        // get current month and year title view
        monthText = calendarContainerView.findViewById(R.id.monthText);

        // 42 cells make six weeks of seven days. Positions fill row by row, so column k receives
        // cells k, k+7 and so on. Position 15, for example, lands in column 2 as cell 16.
        for (int position = 0; position < 42; position++) {

            weekIndex = (int) position % 7;

            // fetch the weekday column that should contain this view hierarchy
            ViewGroup dayOfTheWeekLayout =
                    calendarContainerView.findViewWithTag("dayOfTheWeekLayout" + (weekIndex + 1));

            // prepare all views contained in the layout
            LayoutInflater inflater =
                    (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            // Inflating without a parent drops the row root's layout_* attributes. addView below
            // then gives the cell default layout parameters.
            View dayOfTheMonthLayout = inflater.inflate(R.layout.calendar_day_of_month_row, null);

            TextView textView = (TextView) dayOfTheMonthLayout.findViewWithTag("dayOfTheMonthText");

            View dayOfTheMonthBackground =
                    dayOfTheMonthLayout.findViewWithTag("dayOfTheMonthBackground");

            View dayOfTheMonthCircleImage1 =
                    dayOfTheMonthLayout.findViewWithTag("dayOfTheMonthCircleImage1");

            View dayOfTheMonthCircleImage2 =
                    dayOfTheMonthLayout.findViewWithTag("dayOfTheMonthCircleImage2");

            // assign tags to newly created views, numbered from 1 to 42
            dayOfTheMonthLayout.setTag("dayOfTheMonthLayout" + (position + 1));
            textView.setTag("dayOfTheMonthText" + (position + 1));
            dayOfTheMonthBackground.setTag("dayOfTheMonthBackground" + (position + 1));
            dayOfTheMonthCircleImage1.setTag("dayOfTheMonthCircleImage1" + (position + 1));
            dayOfTheMonthCircleImage2.setTag("dayOfTheMonthCircleImage2" + (position + 1));

            // add the day cell to its weekday column
            dayOfTheWeekLayout.addView(dayOfTheMonthLayout);
        }
    }

    /**
     * Day d sits in cell (weekday number of the 1st) + d - 1, the same numbering updateDays uses.
     * With the 1st on a Wednesday (4), the 15th is cell 18.
     */
    private int getCellIndex(Calendar date) {
        int firstWeekDayOffset = getFirstWeekdayOffset(date);
        int dayIndex = date.get(Calendar.DAY_OF_MONTH) - 1 + firstWeekDayOffset;
        return dayIndex;
    }

    /**
     * Returns DAY_OF_WEEK of the month's first day, from 1 for Sunday to 7 for Saturday. This is
     * also that day's 1-based cell number, and setFirstDayOfWeek does not change it.
     */
    private int getFirstWeekdayOffset(Calendar date) {
        Calendar mFirstDayCalendar = Calendar.getInstance();
        mFirstDayCalendar.setTime(date.getTime());
        mFirstDayCalendar.set(Calendar.DAY_OF_MONTH, 1);
        mFirstDayCalendar.setFirstDayOfWeek(Calendar.SUNDAY);
        int firstWeekDayOffset = mFirstDayCalendar.get(Calendar.DAY_OF_WEEK);
        return firstWeekDayOffset;
    }

    /**
     * Cells and buttons must exist before listeners are attached and before setCalendarToToday
     * triggers the first redraw.
     */
    private View init() {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        rootView = inflater.inflate(R.layout.calendar_view_layout, this, true);

        initCalendarViews(rootView);
        initNavigation();
        setCalendarToToday();
        return rootView;
    }

    private void setCalendarToToday() {
        setCalendar(Calendar.getInstance(Locale.ENGLISH));
    }

    /**
     * Day 1 goes in the cell numbered by its weekday and each later day in the next cell, and
     * every filled cell gets the click handler. For example, a 30-day month starting on Sunday
     * fills cells 1 to 30.
     */
    private void updateDays() {

        // working calendar set to the first day of the displayed month
        Calendar mTempDate = Calendar.getInstance(Locale.ENGLISH);
        // Works on a copy so the displayed calendar is not moved to the 1st.
        mTempDate.setTime(calendar.getTime());
        mTempDate.set(Calendar.DAY_OF_MONTH, 1);
        int dayOfTheMonthCounter = 1;
        // determine the cell index of the first day of the month
        int firstMonthCellIndex = mTempDate.get(Calendar.DAY_OF_WEEK);
        // copy of the first day of the month, used for its year, month and length
        Calendar mFirstDayCalendar = Calendar.getInstance(Locale.ENGLISH);
        mFirstDayCalendar.setTime(mTempDate.getTime());
        int maxDay = mFirstDayCalendar.getActualMaximum(Calendar.DAY_OF_MONTH);

        // loop through all visible views belonging to days of the month
        for (int i = firstMonthCellIndex; dayOfTheMonthCounter <= maxDay; i++) {

            // get all views we're interested in
            ViewGroup dayOfTheMonthLayout =
                    (ViewGroup) rootView.findViewWithTag("dayOfTheMonthLayout" + (i));

            TextView dayOfTheMonthText =
                    (TextView) rootView.findViewWithTag("dayOfTheMonthText" + (i));

            // stop when no cell is left
            if (dayOfTheMonthText == null)
                break;

            // handle clicking events on day of month views
            dayOfTheMonthLayout.setOnClickListener(dayClickListener);

            // show text for this day of the month
            dayOfTheMonthText.setVisibility(View.VISIBLE);
            // set text for this day of the month
            dayOfTheMonthText.setText("" + (dayOfTheMonthCounter));

            // if it's Sunday, use the absent color
            mTempDate.set(mFirstDayCalendar.get(Calendar.YEAR),
                    mFirstDayCalendar.get(Calendar.MONTH), dayOfTheMonthCounter);

            if (mTempDate.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY) {
                int absentColor = ContextCompat.getColor(context, R.color.absent);
                dayOfTheMonthText.setTextColor(absentColor);
            } else {
                dayOfTheMonthText.setTextColor(Color.BLACK);
            }
            // increase the day of the month counter by one
            dayOfTheMonthCounter++;
        }

        // Cells 36 to 42 form the sixth row. Those still showing INVISIBLE text from clearDays
        // collapse with GONE, and the rest are shown again. A 31-day month starting on Saturday
        // fills cells 7 to 37, so 38 to 42 collapse.
        for (int j = 36; j < 43; j++) {

            TextView text = (TextView) rootView.findViewWithTag("dayOfTheMonthText" + j);
            ViewGroup layout =(ViewGroup) rootView.findViewWithTag("dayOfTheMonthLayout" + j);
            if(text.getVisibility() == View.INVISIBLE) {
                layout.setVisibility(GONE);
            } else {
                layout.setVisibility(VISIBLE);
            }
        }
    }

    /**
     * Resets all 42 cells: hidden text and circles, transparent backgrounds, normal black text and
     * no click handler. This also wipes markDay marks.
     */
    private void clearDays() {
        // prepare all views contained in the layout
        for (int i = 1; i < 43; i++) {

            ViewGroup dayOfTheMonthLayout =
                    (ViewGroup) rootView.findViewWithTag("dayOfTheMonthLayout" + i);

            ViewGroup dayOfTheMonthBackground =
                    (ViewGroup) rootView.findViewWithTag("dayOfTheMonthBackground" + i);

            TextView dayOfTheMonthText = (TextView) rootView.findViewWithTag("dayOfTheMonthText" + i);

            View dayOfTheMonthCircleImage1 =
                    rootView.findViewWithTag("dayOfTheMonthCircleImage1" + i);

            View dayOfTheMonthCircleImage2 =
                    rootView.findViewWithTag("dayOfTheMonthCircleImage2" + i);

            dayOfTheMonthText.setVisibility(View.INVISIBLE);
            dayOfTheMonthCircleImage1.setVisibility(View.GONE);
            dayOfTheMonthCircleImage2.setVisibility(View.GONE);

            dayOfTheMonthText.setBackgroundResource(android.R.color.transparent);
            dayOfTheMonthText.setTypeface(null, Typeface.NORMAL);
            dayOfTheMonthText.setTextColor(Color.BLACK);
            dayOfTheMonthLayout.setBackgroundResource(android.R.color.transparent);
            dayOfTheMonthLayout.setOnClickListener(null);
            dayOfTheMonthBackground.setBackgroundResource(android.R.color.transparent);
        }
    }

    /**
     * The left arrow does nothing without a listener. The right arrow always moves and notifies
     * only when a listener is set. Both redraw before notifying, so the listener sees the new
     * month and can mark days without the redraw clearing them. It receives the view's own
     * calendar object, so changing that object changes the displayed month.
     */
    private void initNavigation() {

        leftButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener == null)
                    return;
                calendar.add(Calendar.MONTH, -1);
                selectedDate = null;
                updateCalendar();
                listener.onPreviousMonth(calendar);
            }
        });

        rightButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // add one month to the current calendar
                calendar.add(Calendar.MONTH, 1);
                selectedDate = null;
                updateCalendar();
                if (listener == null)
                    return;
                listener.onNextMonth(calendar);
            }
        });
    }

    /**
     * The title is the English month name with a capital first letter, then a comma and the
     * displayed year.
     */
    private void updateMonthTitle() {
        String currentMonth = new DateFormatSymbols(Locale.ENGLISH).getMonths()[calendar.get(Calendar.MONTH)];
        currentMonth = currentMonth.substring(0, 1).toUpperCase() + currentMonth.subSequence(1, currentMonth.length());
        // set the new month and year in the top title bar
        Calendar mCalendarToday = Calendar.getInstance();
        if (calendar.get(Calendar.YEAR) == mCalendarToday.get(Calendar.YEAR)) {
            monthText.setText(currentMonth + ", " + calendar.get(Calendar.YEAR));
        } else {
            monthText.setText(String.format("%s, %s", currentMonth, calendar.get(Calendar.YEAR)));
        }
    }

    private void updateWeekdayLabels() {
        // Indices 1 to 7 of getWeekdays run Sunday to Saturday, matching the Calendar constants
        // and the labels dayOfTheWeekText1 to dayOfTheWeekText7. Full names are cut to three
        // letters, so "Sunday" becomes "Sun".
        String[] weekdays = new DateFormatSymbols(Locale.ENGLISH).getWeekdays();
        for (int i = 1; i < weekdays.length; i++) {
            TextView textView = (TextView) rootView.findViewWithTag("dayOfTheWeekText" + i);
            String weekday = weekdays[i];
            if(singleLetterWeekdays) {
                textView.setText(abbreviateWeekday(weekday, i));
            } else {
                textView.setText(weekday.substring(0, 1).toUpperCase() + weekday.substring(1, 3));
            }
        }
    }

    /**
     * clearDays must reset every cell before updateDays fills the current month, or cells from the
     * previous month would stay visible.
     */
    public void updateCalendar() {
        updateMonthTitle();
        updateWeekdayLabels();
        clearDays();
        updateDays();
    }

    public void setRobotoCalendarListener(CalendarListener listener) {
        this.listener = listener;
    }

    public interface CalendarListener {
        public void onDaySelected(Calendar date);
        public void onPreviousMonth(Calendar date);
        public void onNextMonth(Calendar date);
    }

    /**
     * updateDays attaches this handler only to filled cells, so the cell text is always a day
     * number. The handler combines that number with the displayed year and month and passes the
     * result to the listener, if one is set.
     */
    private OnClickListener dayClickListener = new OnClickListener() {
        @Override
        public void onClick(View view) {

            ViewGroup selectedCell = (ViewGroup) view;
            // Layout tags read "dayOfTheMonthLayout" + k, and that prefix is 19 characters. Tag
            // "dayOfTheMonthLayout16" therefore yields "16".
            String tag = (String)selectedCell.getTag();
            // obtain the day's cell number (1 to 42) from the tag
            String cellNumber = tag.substring(19, tag.length());
            // get the corresponding day view
            TextView dayOfTheMonthText =
                    (TextView) view.findViewWithTag("dayOfTheMonthText" + cellNumber);

            // determine the actual day of the month clicked
            int dayOfTheMonth = Integer.valueOf(dayOfTheMonthText.getText().toString());
            // A new instance is built so the click never moves the displayed calendar field. Its
            // time of day is the moment of the click.
            Calendar calendar = Calendar.getInstance(Locale.ENGLISH);
            calendar.setFirstDayOfWeek(Calendar.SUNDAY);
            calendar.set(Calendar.YEAR, RobotoCalendarView.this.calendar.get(Calendar.YEAR));
            calendar.set(Calendar.MONTH, RobotoCalendarView.this.calendar.get(Calendar.MONTH));
            calendar.set(Calendar.DAY_OF_MONTH, dayOfTheMonth);

            // notify the listener
            if (listener != null)
                listener.onDaySelected(calendar);
        }
    };


}
