/*
 * Contract that StudentsPresenter uses to read the fragment's state and push results back. It also
 * covers the photo preview, field editor and image-source actions that AlmanacUpdatesFragment
 * implements.
 */
package app.almanac.updates;

import android.view.View;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.zennolix.activities.homescreen.HomeScreen;
import com.zennolix.models.StudentKeyValue;

import java.util.ArrayList;

public interface UpdatesView {

    RecyclerView getRecyclerView();

    void showProfileImage(String imageURL, ImageView view);

    void showFieldsDialog(ArrayList<StudentKeyValue> fields, int studentPosition);

    void setEditable(boolean editable);

    HomeScreen getHomeScreen();

    View getRootView();

    SwipeRefreshLayout getSwipeRefreshLayout();

    int getSpecificationId();

    /**
     * The presenter changes this list in place, so implementations must return the same live
     * instance the adapter shows.
     */
    ArrayList<ArrayList<StudentKeyValue>> getStudentFields();

    void setNoRecordVisibility(int isVisible);

    void showImageSourceDialog();
}
