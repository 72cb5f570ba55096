/*
 * Lifecycle contract: refresh reloads data, and onDestroy detaches the view.
 */
package app.fees.presenter;

public interface Presenter {

    public void refresh();

    public void onDestroy();
}
