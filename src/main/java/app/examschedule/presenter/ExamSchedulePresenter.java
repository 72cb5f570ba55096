/*
 * Contract for loading an exam schedule and detaching the view when it is destroyed.
 */
package app.examschedule.presenter;

public interface ExamSchedulePresenter {
    void loadExamSchedule();

    void onDestroy();
}
