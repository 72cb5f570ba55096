/*
 * Base for the app's fragments, keeping the host activity as mContext and exposing it cast to
 * HomeScreen.
 */
package app.fragment;

import android.content.Context;
import android.os.Bundle;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.zennolix.activities.homescreen.HomeScreen;

public abstract class BaseFragment extends Fragment {
  public Context mContext;

  public BaseFragment() {
    // Required empty public constructor
  }

  public HomeScreen getHomeActivity() {
    // Throws ClassCastException if the host is not a HomeScreen, and returns null while detached.
    return ((HomeScreen) getActivity());
  }

  @Override
  public void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // mContext stays null until onCreate runs.
    mContext = getActivity();
  }
}
