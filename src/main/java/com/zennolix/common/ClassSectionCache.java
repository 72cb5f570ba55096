/*
 * Holds a process-wide list of Specification entries parsed from a JSON array string. The first
 * getInstance call picks both the input and its format, and later calls ignore their arguments
 * until reset() clears the instance. With the flag set, each element is a name/id pair; otherwise
 * each is a class-section object with a nested Papers array. A JSONException is printed and stops
 * parsing, keeping entries already added. parseSpecificationList fills a caller-supplied list the
 * same way without touching the shared instance.
 */
package com.zennolix.common;

import app.util.Logger;

import com.zennolix.models.Paper;
import com.zennolix.models.Specification;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ClassSectionCache {
    private static ClassSectionCache instance;
    private ArrayList<Specification> specifications = new ArrayList<Specification>();
    /**
     * No shown code changes index, so getCurrentSpecification returns the first entry.
     */
    private int index=0;

    private ClassSectionCache(String r,boolean isSpecification) {

        if(isSpecification) {
            loadSpecifications(r);
        }else {
            loadClassSections(r);
        }
    }

    /**
     * Same as getInstance(r, false); r is only parsed when no instance exists yet.
     */
    public static ClassSectionCache getInstance(String r) {
        if (instance == null) {
            instance = new ClassSectionCache(r,false);
        }

        return instance;
    }

    /**
     * checkSpec only matters when this call creates the instance.
     */
    public static ClassSectionCache getInstance(String r,boolean checkSpec) {
        if (instance == null) {
            instance = new ClassSectionCache(r,checkSpec);
        }
        return instance;
    }

    /**
     * Appends to the given list without clearing or de-duplicating it. A parse error keeps earlier
     * entries.
     */
    public static void parseSpecificationList(String r,ArrayList<Specification> specifications){
        try{
            Logger.log("@@@@@"+r);
            JSONArray array = new JSONArray(r);
            for (int i = 0; i < array.length(); i++) {
                JSONObject obj = array.getJSONObject(i);
                Specification s=new Specification();

                // "name" goes into className and "id" into the class level, the same mapping
                // loadSpecifications uses.
                s.className = obj.getString("name");
                s.setClassLevel(obj.getInt("id"));
                specifications.add(s);
            }

        }catch (JSONException e){
            e.printStackTrace();
        }
    }

    private void loadSpecifications(String r){
        try {
            Logger.log("@@@@@"+r);
            JSONArray array = new JSONArray(r);

            for (int i = 0; i < array.length(); i++) {
                JSONObject obj = array.getJSONObject(i);
                Specification s=new Specification();
                s.className = obj.getString("name");
                s.setClassLevel(obj.getInt("id"));
                specifications.add(s);

            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    /**
     * The next getInstance call builds a fresh instance from the string it is given.
     */
    public static void reset() {
        instance = null;
    }

    private void loadClassSections(String r) {
        try {
            Logger.log("@@@@@"+r);
            JSONArray array = new JSONArray(r);

            for (int i = 0; i < array.length(); i++) {
                JSONObject obj = array.getJSONObject(i);
                Specification specification = new Specification();
                specification.setClassLevel(obj.getInt("class_section_id"));
                specification.setClassId(obj.getInt("class_id"));
                specification.setClassName(obj.getString("class_name"));
                // section_id is stored in the duration field and is_class_teacher in the
                // total-marks field. optString and optInt give "" and 0 when these keys are
                // missing.
                specification.setDurationMinutes(obj.getInt("section_id"));
                specification.setSection(obj.optString("section_name"));
                specification.setTotalMarks(obj.optInt("is_class_teacher"));

                // "Papers" is required, and each element wraps its data in a nested "Paper"
                // object.
                JSONArray sbArray = obj.getJSONArray("Papers");
                for (int s = 0; s < sbArray.length(); s++) {
                    Paper paper = new Paper();
                    JSONObject mObj = sbArray.getJSONObject(s).getJSONObject("Paper");

                    paper.setPaperId(mObj.getInt("id"));
                    paper.setPaperName(mObj.getString("name"));

                    specification.getPapers().add(paper);
                }

                specifications.add(specification);


            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public Specification getCurrentSpecification(){
        // On an empty list, a new Specification is returned but not stored.
        return specifications.size()>0 ? specifications.get(index) : new Specification();
    }


    /**
     * Returns the live list, so callers' changes alter the cached data.
     */
    public ArrayList<Specification> getSpecifications() {
        return specifications;
    }
}
