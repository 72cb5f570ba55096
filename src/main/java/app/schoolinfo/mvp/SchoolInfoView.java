/*
 * Contract the school info screen fulfils for its presenter: set the text, fill the shared image
 * list, rebuild the pager and expose it.
 */
package app.schoolinfo.mvp;

import android.view.View;

import androidx.viewpager.widget.ViewPager;

import com.zennolix.activities.homescreen.HomeScreen;

import java.util.ArrayList;

public interface SchoolInfoView {
    void setDescription(String string);

    HomeScreen getHomeScreen();

    View getRootView();

    void setAdapter();

    ViewPager getViewPager();

    ArrayList<String> getImages();
}
