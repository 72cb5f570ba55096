/*
 * Shows the school's description and a paged image slideshow with one indicator dot per image,
 * acting as the view for SchoolInfoPresenterImpl. onViewCreated binds the widgets and creates the
 * presenter. It then restores images and description from saved state, or asks the presenter to
 * load them when a network is available. The presenter fills the images list in place through
 * getImages and then calls setAdapter, which rebuilds the pager and the dots. onDestroyView clears
 * the presenter's view so that late callbacks and the slideshow loop stop touching this fragment.
 */
package app.schoolinfo;

import app.fragment.BaseFragment;
import app.schoolinfo.mvp.SchoolInfoPresenter;
import app.schoolinfo.mvp.SchoolInfoPresenterImpl;
import app.schoolinfo.mvp.SchoolInfoView;
import app.util.MessageUtils;
import app.util.UiUtils;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.Nullable;
import androidx.viewpager.widget.ViewPager;

import com.zennolix.activities.homescreen.HomeScreen;
import com.zennolix.adapters.ImagePagerAdapter;
import com.zennolix.cmmpsDujana.R;
import com.zennolix.customViews.MyTextView;
import com.zennolix.customViews.PageTransformer;
import com.zennolix.networkOperations.NetworkUtils;

import java.util.ArrayList;

public class SchoolInfoFragment extends BaseFragment implements SchoolInfoView {


    private MyTextView description;
    private ViewPager viewPager;
    private LinearLayout bulletsLayout;
    /**
     * Shared with the presenter through getImages. It is saved in onSaveInstanceState and replaced
     * from the Bundle on restore.
     */
    private ArrayList<String> images = new ArrayList<>();
    private View rootView;

    private SchoolInfoPresenter presenter;


    public SchoolInfoFragment() {
    }

    /**
     * Builds one dot per image. Old dots are removed first so that repeated setAdapter calls do
     * not add to them. With fewer than two images the strip is made INVISIBLE, which keeps its
     * space in the layout, and no dots are added.
     */
    public void createBullets() {
        bulletsLayout.removeAllViews();

        if (images.size() < 2) {
            bulletsLayout.setVisibility(View.INVISIBLE);
            return;
        }

        int bulletSize = getResources().getDimensionPixelSize(R.dimen.size_10);
        int margin = getResources().getDimensionPixelSize(R.dimen.size_8);


        for (int i = 0; i < images.size(); i++) {
            ImageView circle = new ImageView(mContext);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(bulletSize, bulletSize);
            // The margin goes only between dots. With three images, the second and third dots get
            // a left margin and the first does not.
            if (i != 0) params.leftMargin = margin;

            bulletsLayout.addView(circle, params);
        }

        // Matches the pager, which setAdapter resets to page 0.
        highlightBullet(0);
    }

    @Override
    public void setDescription(String description) {
        this.description.setText(description);
    }

    @Override
    public HomeScreen getHomeScreen() {
        return (HomeScreen) getActivity();
    }

    @Override
    public View getRootView() {
        return rootView;
    }

    /**
     * Tints the dot at the given index orange and all others inactive. The loop reads children by
     * image index, so it relies on createBullets having added one dot per image.
     */
    public void highlightBullet(int bullet) {
        final Drawable defaultDot = UiUtils.getTintedDrawableFromColorRes(mContext, R.drawable.circle, R.color.indicate_bullet_inactive_clr);
        final Drawable hightlightedDot = UiUtils.getTintedDrawableFromColorRes(mContext, R.drawable.circle, R.color.orange);

        for (int i = 0; i < images.size(); i++) {
            ImageView imageView = (ImageView) bulletsLayout.getChildAt(i);
            if (i == bullet) {
                imageView.setImageDrawable(hightlightedDot);
            } else {
                imageView.setImageDrawable(defaultDot);
            }
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_school_information, container, false);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        presenter.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Keeping the images and text lets a recreated view rebuild the pager without a new
        // network request.
        outState.putSerializable("images", images);
        outState.putString("description", description.getText().toString());
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        rootView = view;
        // A new presenter is created each time the view is created, and onDestroyView releases it.
        this.presenter = new SchoolInfoPresenterImpl(this);

        // Must run before the restore or load below, because those write to description and
        // viewPager.
        setGUI(view);

        if (savedInstanceState != null) {
            this.images = savedInstanceState.getStringArrayList("images");
            this.description.setText(savedInstanceState.getString("description"));
            setAdapter();

            // The slideshow restarts only when there is more than one page to move between.
            if(this.images.size() > 1) {
                this.presenter.startSlideshow();
            }
        } else if (NetworkUtils.isNetworkAvailable(mContext)) {
            presenter.loadSchoolInfo();
        } else {
            // With no saved state and no network, nothing is loaded and the screen stays empty
            // apart from this message.
            MessageUtils.showMessage(rootView, R.string.internet);
        }

    }

    @Override
    public void setAdapter() {
        // Resets to the first page so that the dot highlighted by createBullets matches the page
        // shown.
        viewPager.setCurrentItem(0);
        viewPager.setAdapter(new ImagePagerAdapter(this));
        createBullets();
        viewPager.setPageTransformer(true, new PageTransformer());
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                highlightBullet(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }

    public void setGUI(View rootView) {

        viewPager = rootView.findViewById(R.id.viewpager);
        description = rootView.findViewById(R.id.description);
        bulletsLayout = (LinearLayout) rootView.findViewById(R.id.bulletsLay);
    }

    @Override
    public ViewPager getViewPager() {
        return viewPager;
    }

    @Override
    public ArrayList<String> getImages() {
        return images;
    }
}
