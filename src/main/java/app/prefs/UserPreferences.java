/*
 * Keeps the signed-in user's identity, role, school, session, route and device values in one
 * private preferences file, with one typed getter and setter per key. Each getter supplies a
 * default when its key is unset. Every setter opens its own editor and writes with apply(), so the
 * in-memory value changes at once while the disk write happens in the background. clearUserData
 * resets the login-bound keys, and checkForceLogout runs that reset once, on the first call
 * against a file with no force_logout value.
 */
package app.prefs;

import app.util.ItemRepository;

import android.content.Context;
import android.content.SharedPreferences;

// Singleton with lazy-init via getInstance(Context). Backed by getSharedPreferences("USERINFO").
public class UserPreferences {
    /**
     * Built from the first Context passed to getInstance; contexts passed on later calls are
     * ignored.
     */
    private static UserPreferences instance;
    private SharedPreferences preferences;

    private UserPreferences(Context context) {
        preferences = context.getSharedPreferences("USERINFO", Context.MODE_PRIVATE);
    }

    public static UserPreferences getInstance(Context context){
        if (instance == null)
            instance = new UserPreferences(context);
        return instance;
    }

    public void checkForceLogout() {
        // Defaults to true, so the first call on a file without this key clears user data and then
        // stores false. Later calls do nothing, and nothing in this class sets the key back to
        // true.
        boolean shouldLogout = preferences.getBoolean("force_logout", true);
        if(shouldLogout) {
            preferences.edit().putBoolean("force_logout", false).apply();
            clearUserData();
        }
    }

    /**
     * Resets ItemRepository, then writes each key with its own editor and apply() call. username,
     * avatar, DeviceToken, DeviceID and school_code are not listed here and keep their values
     * after clearing.
     */
    public void clearUserData() {
        ItemRepository.reset();
        // Ids go to 0, the same value their getters return when unset, so callers see no user
        // after clearing.
        preferences.edit().putInt("user_id", 0).apply();
        preferences.edit().putInt("role_id", 0).apply();
        preferences.edit().putString("studentlist", "").apply();
        preferences.edit().putString("specification", "").apply();
        preferences.edit().putString("name", "").apply();
        preferences.edit().putString("SchoolLocation", "").apply();
        preferences.edit().putInt("session_id", 0).apply();
        preferences.edit().putString("school_name", "").apply();
        preferences.edit().putString("schoolList", "").apply();
        preferences.edit().putInt("route_id", 0).apply();
        preferences.edit().putInt("selectedIndex", 0).apply();
        // Reset to 1 to match the default of getAttendanceType.
        preferences.edit().putInt("attendance_type", 1).apply();
        preferences.edit().putString("time_slots", "").apply();
        preferences.edit().putString("menus", "").apply();
        preferences.edit().putString("designation", "").apply();
        preferences.edit().putString("route_code", "").apply();
        // Reset to "[]", whereas getSessions defaults to "", so a cleared file and a never-written
        // one read differently.
        preferences.edit().putString("sessions", "[]").apply();
        preferences.edit().putString("password", "").apply();
    }

    public void setSessionId(int session_id){
        preferences.edit().putInt("session_id", session_id).apply();
    }
    /**
     * Returns 0 both when unset and after clearUserData.
     */
    public int getSessionId(){
        return preferences.getInt("session_id", 0);
    }

    /**
     * Despite the parameter name, the value is stored under route_id.
     */
    public void setRouteId(int session_id){
        preferences.edit().putInt("route_id", session_id).apply();
    }
    public int getRouteId(){
        return preferences.getInt("route_id", 0);
    }

    public void setUsername(String username){
        preferences.edit().putString("username", username).apply();
    }
    public String getUsername(){
        return preferences.getString("username", "");
    }

    /**
     * Cleared by clearUserData, unlike the username set above.
     */
    public void setPassword(String password){
        preferences.edit().putString("password", password).apply();
    }
    public String getPassword(){
        return preferences.getString("password", "");
    }

    public void setSelectedIndex(int selectedIndex){
        preferences.edit().putInt("selectedIndex", selectedIndex).apply();
    }
    public int getSelectedIndex(){
        return preferences.getInt("selectedIndex", 0);
    }

    public String getSpecification() {
        return preferences.getString("specification", "");
    }
    public void setSpecification(String specification) {
        preferences.edit().putString("specification", specification).apply();
    }

    public String getTimeSlots() {
        return preferences.getString("time_slots", "");
    }
    public void setTimeSlots(String time_slots) {
        preferences.edit().putString("time_slots", time_slots).apply();
    }

    public String getStudentList() {
        return preferences.getString("studentlist", "");
    }
    public void setStudentList(String studentlist) {
        preferences.edit().putString("studentlist", studentlist).apply();
    }

    /**
     * Returns 0 when unset or cleared; AttendanceFragment compares this value with 100 to choose
     * between the calendar icon and the options menu.
     */
    public int getRoleId(){
        return preferences.getInt("role_id", 0); }
    public void setRoleId(int roleid) { preferences.edit().putInt("role_id", roleid).apply(); }
    public int getUserId(){ return preferences.getInt("user_id", 0); }
    /**
     * Stores under user_id even though the parameter is named roleid.
     */
    public void setUserId(int roleid) { preferences.edit().putInt("user_id", roleid).apply(); }

    public String getName() {
        return preferences.getString("name", "");
    }
    public void setName(String name) {
        preferences.edit().putString("name", name).apply();
    }

    public String getAvatar() {
        return preferences.getString("avatar", "");
    }
    public void setAvatar(String name) { preferences.edit().putString("avatar", name).apply(); }

    public String getSessions() {
        return preferences.getString("sessions", "");
    }
    public void setSessions(String sessions) {
        preferences.edit().putString("sessions", sessions).apply();
    }

    public String getMenus() {
        return preferences.getString("menus", "");
    }
    public void setMenus(String menus) {
        preferences.edit().putString("menus", menus).apply();
    }

    public String getSchoolName() {
        return preferences.getString("school_name", "");
    }
    public void setSchoolName(String school_name){
        preferences.edit().putString("school_name", school_name).apply();
    }

    public String getSchoolList() {
        return preferences.getString("schoolList", "");
    }
    public void setSchoolList(String schoolList){
        preferences.edit().putString("schoolList", schoolList).apply();
    }

    /**
     * The key is spelled "SchoolLocation" with capitals, matching clearUserData, so both places
     * must change together.
     */
    public String getSchoolLocation() {
        return preferences.getString("SchoolLocation", "");
    }
    public void setSchoolLocation(String school_location){
        preferences.edit().putString("SchoolLocation", school_location).apply();
    }


    public void setAttendanceType(int Atype){
        preferences.edit().putInt("attendance_type", Atype).apply();
    }
    public int getAttendanceType(){
        return preferences.getInt("attendance_type", 1);
    }

    public void setDesignation(String Atype){
        preferences.edit().putString("designation", Atype).apply();
    }
    public String getDesignation(){
        return preferences.getString("designation", "");
    }

    public void setRouteCode(String route_code){
        preferences.edit().putString("route_code", route_code).apply();
    }
    public String getRouteCode(){
        return preferences.getString("route_code", "");
    }

    public void setDeviceToken(String deviceToken){
        preferences.edit().putString("DeviceToken", deviceToken).apply();
    }
    public String getDeviceToken(){
        // Unlike the other string getters, this returns "can_not_device_token" rather than "" when
        // no token was stored.
        return preferences.getString("DeviceToken", "can_not_device_token");
    }
    public void setDeviceId(String DeviceID){
        preferences.edit().putString("DeviceID", DeviceID).apply();
    }
    public String getDeviceId(){
        return preferences.getString("DeviceID", "");
    }
    public void setSchoolCode(String code){
        preferences.edit().putString("school_code", code).apply();
    }
    public String getSchoolCode(){
        return preferences.getString("school_code", "");
    }

}
