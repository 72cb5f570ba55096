/*
 * Shows the school's vehicles in a list, filled by one ApiRequest.getVehicles call each time a
 * view is created. The request fills the shared vehicles list, and its callback hides the progress
 * bar and either attaches a VehicleAdapter or shows the empty view. The destroyed flag makes the
 * callback do nothing after the view has been torn down.
 */
package app.locate.ui;

import app.fragment.BaseFragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zennolix.adapters.VehicleAdapter;
import com.zennolix.cmmpsDujana.R;
import com.zennolix.customViews.MyTextView;
import com.zennolix.models.Vehicle;
import com.zennolix.networkOperations.ApiRequest;

import java.util.ArrayList;

public class VehicleListFragment extends BaseFragment {

    ArrayList<Vehicle> vehicles = new ArrayList<>();
    private LinearLayout emptyView;
    /**
     * Set in onDestroyView and cleared in onViewCreated, so only a response for the live view
     * updates the UI.
     */
    private boolean destroyed = false;

    private void showEmptyView() {
        emptyView.setVisibility(View.VISIBLE);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragments_listing_recyclerview, container, false);
    }

    @Override
    public void onDestroyView() {
        destroyed = true;
        super.onDestroyView();
    }

    @Override
    public void onViewCreated(@NonNull final View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        destroyed = false;

        emptyView = (LinearLayout) view.findViewById(R.id.llEmptyView);
        ((MyTextView) view.findViewById(R.id.tvNoRecord)).setText(R.string.vehicle_record_not_found);
        final ProgressBar progress = (ProgressBar) view.findViewById(R.id.progress);
        progress.setVisibility(View.VISIBLE);

        // getVehicles appends, so a rebuilt view starts from an empty list.
        vehicles.clear();
        ApiRequest.getVehicles(getContext(), vehicles, new ApiRequest.ApiRequestListener() {
            @Override
            public void result(boolean success, Object obj) {
                if (destroyed) {
                    return;
                }

                progress.setVisibility(View.GONE);

                // On success the recycler view is set up only then, so an empty result shows an
                // empty list rather than the empty view; the empty view is shown only when the
                // request reports failure.
                if (success) {
                    RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.updates);
                    recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
                    recyclerView.setAdapter(new VehicleAdapter(vehicles));
                } else {
                    showEmptyView();
                }
            }
        });
    }
}
