/*
 * Keeps a process-wide list of TimeSlot entries parsed once from a JSON array string, with id and
 * slot_time per element. The current slot is tracked by an in-memory index that starts at 0.
 * reset() drops the instance so the next getInstance reparses from its argument.
 */
package com.zennolix.common;

import app.util.Logger;

import com.zennolix.models.TimeSlot;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class TimeSlotCache {
    private static TimeSlotCache instance;

    private ArrayList<TimeSlot> slots = new ArrayList<>();
    /**
     * Held in memory only, unlike StudentCache, so it returns to 0 whenever the instance is
     * rebuilt.
     */
    private int index=0;

    private TimeSlotCache(String r) {

       loadTimeSlots(r);
    }

    public static TimeSlotCache getInstance(String r) {
        if (instance == null) {
            instance = new TimeSlotCache(r);
        }
        return instance;
    }

    private void loadTimeSlots(String r) {
        try {
            Logger.log(r);
            JSONArray array = new JSONArray(r);

            for (int i = 0; i < array.length(); i++) {
                JSONObject obj = array.getJSONObject(i);
                slots.add(new TimeSlot(obj.getInt("id"),obj.getString("slot_time")));
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void reset() {
        instance = null;
    }

    public int getIndex() {
        return index;
    }

    public TimeSlot getTimeSlot(int index) {

        // Returns a blank TimeSlot when empty; otherwise index must be in 0..count-1.
        return slots.size() == 0 ? new TimeSlot() : slots.get(index);
    }

    public TimeSlot getCurrentTimeSlot() {

        return slots.size() == 0 ? new TimeSlot() : slots.get(index);
    }

    public void setIndex(int index) {
        // Not bounds-checked, so getCurrentTimeSlot throws if the index lies outside a non-empty
        // list.
        this.index=index;
    }

    public ArrayList<TimeSlot> getTimeSlots() {
        return slots;
    }

    public int getTimeSlotCount() {
        return slots.size();
    }




}
