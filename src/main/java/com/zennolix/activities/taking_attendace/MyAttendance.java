package com.zennolix.activities.taking_attendace;

import com.zennolix.activities.BaseActivity;

/**
 * The host that AttendanceLocationView names for a location-checked attendance screen. BaseActivity
 * leaves its results out of the shared camera and picker handling. Nothing in the app starts it.
 */
public class MyAttendance extends BaseActivity {
}
