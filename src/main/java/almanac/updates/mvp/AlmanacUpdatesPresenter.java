/*
 * Declares the gallery screen's loading calls and its teardown hook.
 */
package almanac.updates.mvp;

public interface AlmanacUpdatesPresenter {

    void loadGallery();
    void loadEventImages(String eventId);
    void onDestroy();
}
