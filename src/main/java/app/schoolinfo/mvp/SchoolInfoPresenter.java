/*
 * Work the school info screen asks of its presenter: loading, slideshow and release.
 */
package app.schoolinfo.mvp;

public interface SchoolInfoPresenter {

    void startSlideshow();

    void loadSchoolInfo();

    void onDestroy();
}
