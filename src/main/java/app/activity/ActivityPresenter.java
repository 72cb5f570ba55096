/*
 * Contract for a presenter that loads regular or special activity lists, pages through them, and
 * is detached when destroyed.
 */
package app.activity;

public interface ActivityPresenter {
    void setActivityType(int activityType);
    void loadActivities(boolean isPagination, String dateRange);
    void loadSpecialActivities(boolean isPagination, String lastSpecialActivityDate);
    void onDestroy();
    int getActivityType();
}
