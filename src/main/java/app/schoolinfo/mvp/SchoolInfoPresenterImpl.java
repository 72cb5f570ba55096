/*
 * Loads the school's description and image list through ApiRequest, writes them into the view, and
 * runs a pager slideshow that advances every 5000 ms on a Handler. onDestroy sets the view to
 * null. The request callback and the slideshow runnable both check for that, so the runnable stops
 * rescheduling itself once the screen is gone.
 */
package app.schoolinfo.mvp;

import android.os.Handler;

import com.zennolix.networkOperations.ApiRequest;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.util.MessageUtils;

public class SchoolInfoPresenterImpl implements SchoolInfoPresenter {

    private SchoolInfoView view;
    /**
     * Built without a Looper argument, so it posts to the Looper of the thread that creates the
     * presenter.
     */
    final Handler handler = new Handler();

    public SchoolInfoPresenterImpl(SchoolInfoView view) {
        this.view = view;

    }

    final Runnable slideRunnable = new Runnable() {
        @Override
        public void run() {

            // Once onDestroy has run, this removes any pending posts of the runnable and ends the
            // loop instead of posting again.
            if (view == null) {
                handler.removeCallbacks(this);
                return;
            }

            // advance the pager, wrapping back to the first page after the last image
            int next = view.getViewPager().getCurrentItem();
            // With three images, item 2 wraps to -1 and then to page 0, while item 0 moves on to
            // page 1.
            if (next >= view.getImages().size() - 1) next = -1;
            view.getViewPager().setCurrentItem(next + 1);

            handler.postDelayed(this, 5000);
        }
    };

    @Override
    public void startSlideshow() {
        // Each call starts a separate self-reposting chain.
        handler.postDelayed(slideRunnable, 5000);
    }

    @Override
    public void loadSchoolInfo() {
        if(view == null) return;

        ApiRequest.getSchoolInfo(view.getHomeScreen(), view.getHomeScreen().userInfo, new ApiRequest.ApiRequestListener() {
            @Override
            public void result(boolean success, Object response) {

                if(view == null) return;

                if (success) {//server is giving response
                    try {
                        JSONObject responseObj = new JSONObject((String) response);
                        if (responseObj.getBoolean("success")) {
                            JSONObject schoolInfo = responseObj.getJSONObject("result");
                            view.setDescription(schoolInfo.getString("about_us"));
                            // The list is cleared and refilled in place before setAdapter, so the
                            // fragment's pager and dots see only the new images.
                            view.getImages().clear();
                            JSONArray imagesJsonAry = schoolInfo.getJSONArray("school_images");
                            for (int i=0; i<imagesJsonAry.length(); i++) {
                                view.getImages().add(imagesJsonAry.getString(i));
                            }
                            view.setAdapter();

                            if(imagesJsonAry.length() > 1) {
                                startSlideshow();
                            }

                        } else {//error from server is received
                            MessageUtils.showMessage(view.getRootView(), responseObj.getString("messages"));
                        }
                    } catch (JSONException e) {
                        // Parse errors are only logged; the user sees no message.
                        e.printStackTrace();
                    }

                    // Runs for every reply that arrives, even when the server reported failure or
                    // parsing failed. A failed request leaves the view unchanged and shows no
                    // message.
                    view.setAdapter();
                }
            }
        });
    }

    @Override
    public void onDestroy() {
        view = null;
    }
}
