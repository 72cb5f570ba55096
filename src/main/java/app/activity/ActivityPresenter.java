package app.activity;

/**
 * Drives loading of the activity list for one activity type into an ActivityView.
 */
public interface ActivityPresenter {
    void setActivityType(int activityType);
    void loadActivities(boolean isPagination, String lastValue);
    void loadSpecialActivities(boolean isPagination, String lastSpecialActivityDate);
    void onDestroy();
    int getActivityType();
}
