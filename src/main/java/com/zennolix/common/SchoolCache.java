/*
 * Keeps a process-wide list of School entries parsed once from the JSON school list stored in
 * UserPreferences. The chosen school is picked by the preference's selected index, and reset()
 * forces a reparse on the next getInstance call.
 */
package com.zennolix.common;

import app.prefs.UserPreferences;
import app.util.Logger;

import com.zennolix.models.School;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SchoolCache {
    private static SchoolCache instance;

    private ArrayList<School> schools = new ArrayList<School>();
    private UserPreferences session;

    private SchoolCache(UserPreferences session) {
        this.session = session;
        parseSchools(session.getSchoolList());
    }

    /**
     * The session is only used when this call creates the instance.
     */
    public static SchoolCache getInstance(UserPreferences session) {
        if (instance == null) {
            instance = new SchoolCache(session);
        }

        return instance;
    }

    /**
     * id, school_code and school_name are required. A JSONException stops parsing and keeps the
     * schools already added.
     */
    private void parseSchools(String list) {
        try {
            Logger.log(list);
            JSONArray array = new JSONArray(list);
            for (int s = 0; s < array.length(); s++) {
                JSONObject obj = array.getJSONObject(s);
                School school = new School();
                school.schoolId = obj.getInt("id");
                school.schoolCode = obj.getString("school_code");
                school.schoolName = obj.getString("school_name");
                schools.add(school);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public static void reset() {
        instance = null;
    }
    public School getSelectedSchool() {

        // Returns a blank School when the list is empty. Otherwise the stored selected index must
        // lie in 0..size-1.
        return schools.size()==0 ? new School() : schools.get(session.getSelectedIndex());
    }

    public ArrayList<School> getSchools() {
        return schools;
    }

    public int getSchoolCount() {
        return schools.size();
    }

}
