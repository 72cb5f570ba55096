/*
 * Keeps a process-wide list of AttendanceRecord entries parsed once from the JSON student list
 * stored in UserPreferences. The current student is chosen by the selected index saved in those
 * preferences, so the choice is read and written through the session rather than held here.
 * reset() drops the instance so the next getInstance reparses.
 */
package com.zennolix.common;

import app.prefs.UserPreferences;
import app.util.Logger;

import com.zennolix.models.AttendanceRecord;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StudentCache {
    private static StudentCache instance;

    private ArrayList<AttendanceRecord> students = new ArrayList<AttendanceRecord>();
    private UserPreferences session;

    /**
     * The session is kept so the selected index can be read and written later.
     */
    private StudentCache(UserPreferences session) {
        this.session = session;
        loadStudents(session.getStudentList());
    }

    public static StudentCache getInstance(UserPreferences session) {
        if (instance == null) {
            instance = new StudentCache(session);
        }
        return instance;
    }

    private void loadStudents(String list) {
        try {
            Logger.log(list);
            // An empty stored list returns early with no students instead of failing in the
            // JSONArray parse.
            if(list.length()<1)
                return;
            JSONArray array = new JSONArray(list);
            for (int s = 0; s < array.length(); s++) {
                JSONObject obj = array.getJSONObject(s);
                AttendanceRecord student = new AttendanceRecord();
                // Keys map onto differently named fields, for example "name" into roll number,
                // "id" into student id, "student_id" into class id, "class" into section name and
                // "image" into name. route_id and route_code default to 0 and "".
                student.setLeaveType(obj.getInt("class_section_id"));
                student.setSessionId(obj.getInt("session_id"));
                student.setRollNo(obj.getString("name"));
                student.setStudentId(obj.getInt("id"));
                student.setClassId(obj.getInt("student_id"));
                student.setSectionName(obj.getString("class"));
                student.setName(obj.optString("image"));
                student.setRoleId(obj.optInt("route_id"));
                student.remarks = obj.optString("route_code","");
                students.add(student);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public static void reset() {
        instance = null;
    }

    public int getCurrentIndex() {
        // Reads the same getSelectedIndex accessor that SchoolCache uses for the selected school.
        return session.getSelectedIndex();
    }

    public AttendanceRecord getStudent(int index) {

        // A non-empty list does not range-check index, so it must be in 0..count-1.
        return students.size() == 0 ? new AttendanceRecord() : students.get(index);
    }

    public AttendanceRecord getCurrentStudent() {

        return students.size() == 0 ? new AttendanceRecord() : students.get(session.getSelectedIndex());
    }

    public void setCurrentIndex(int index) {
        // Persists through the session without a bounds check, so getCurrentStudent throws later
        // if the index is out of range on a non-empty list.
        session.setSelectedIndex(index);
    }

    public int getStudentCount() {
        return students.size();
    }

}
