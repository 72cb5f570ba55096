package app.syllabus.presenter;

/**
 * Lets the syllabus screen detach its presenter when it is torn down.
 */
public interface Presenter {

    void onDestroy();
}
