/*
 * Keeps one process-wide list of id and label pairs parsed from a JSON array, with lookup by id.
 * The JSON given to getInstance is read only when no instance exists; later calls ignore it until
 * reset clears the instance.
 */
package app.util;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.zennolix.models.LookupItem;

public class ItemRepository {
    private ArrayList<LookupItem> items;
    private static ItemRepository instance;

    private ItemRepository(String jsonString) {
        items = new ArrayList<LookupItem>();
        parseItems(jsonString);
    }

    public static ItemRepository getInstance(String jsonString) {
        if (instance == null) {
            instance = new ItemRepository(jsonString);
        }
        return instance;
    }

    public static void reset() {
        instance = null;
    }

    private void parseItems(String jsonArrayString) {
        try {
            Logger.log(jsonArrayString);
            // An empty string leaves the list empty; a null one throws out of the constructor,
            // since only JSONException is caught.
            if (jsonArrayString.length() < 1) {
                return;
            }
            JSONArray jsonArray = new JSONArray(jsonArrayString);
            int size = jsonArray.length();
            for (int i = 0; i < size; i++) {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                LookupItem item = new LookupItem();
                // A missing id or name key throws JSONException and stops parsing, keeping the
                // items added before it.
                item.id = jsonObject.getInt("id");
                item.label = jsonObject.getString("name");
                items.add(item);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public LookupItem findItemById(int id) {
        for (LookupItem item : items) {
            if (id == item.id) {
                return item;
            }
        }
        // An unknown id gives a new, empty LookupItem, never null.
        return new LookupItem();
    }

    /**
     * This is the live list, so a caller's changes show up in later lookups.
     */
    public ArrayList<LookupItem> getItems() {
        return items;
    }
}
