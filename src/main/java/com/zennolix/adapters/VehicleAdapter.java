/*
 * Lists vehicles from the list given at construction and opens LocateVehicle for the one tapped.
 * Each row shows the vehicle number and a contact line. A tap on its card passes the whole Vehicle
 * object to the new activity as an extra keyed by the Vehicle class name.
 */
package com.zennolix.adapters;

import android.content.Intent;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.zennolix.activities.locate_vehicle.LocateVehicle;
import com.zennolix.cmmpsDujana.R;
import com.zennolix.customViews.MyTextView;
import com.zennolix.models.Vehicle;

import java.util.ArrayList;

public class VehicleAdapter extends RecyclerView.Adapter<VehicleAdapter.VehicleViewHolder> {


    /**
     * Held by reference, so changes to the list appear only after the owner notifies the adapter.
     */
    ArrayList<Vehicle> vehicles;

    public VehicleAdapter(ArrayList<Vehicle> vehicles) {
        this.vehicles = vehicles;
    }

    @Override
    public void onBindViewHolder(VehicleViewHolder vehicleViewHolder, int i) {
        final Vehicle vehicle = vehicles.get(i);
        vehicleViewHolder.nameView.setText(vehicle.vehicleNo);
        // Joins contact person and number as "person (number)". Example: person "P" with number
        // "555" gives "P (555)".
        vehicleViewHolder.contactView.setText(TextUtils.concat(vehicle.contactPerson, " (", vehicle.contactNo, ")"));
        vehicleViewHolder.cardView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Disabling the card for 150 ms keeps a double tap from launching LocateVehicle
                // twice.
                v.setClickable(false);
                v.postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        v.setClickable(true);
                    }
                }, 150);
                // The key is the Vehicle class name, so the receiving activity has to read the
                // extra under that same key.
                v.getContext().startActivity(new Intent(v.getContext(), LocateVehicle.class).putExtra(Vehicle.class.getName(), vehicle));
            }
        });
    }

    @Override
    public int getItemCount() {
        return vehicles.size();
    }

    @Override
    public VehicleViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.mvehicle_item_row, viewGroup, false);
        return new VehicleViewHolder(view);
    }

    /**
     * Holds the row's two text views and the clickable card, looked up once per inflated layout.
     */
    protected static class VehicleViewHolder extends RecyclerView.ViewHolder {

        private MyTextView nameView, contactView;
        private CardView cardView;

        public VehicleViewHolder(View itemView) {
            super(itemView);
            nameView = (MyTextView) itemView.findViewById(R.id.tvVehicle);
            contactView = (MyTextView) itemView.findViewById(R.id.tvContactPerson);
            cardView = (CardView) itemView.findViewById(R.id.mCardView);
        }
    }
}
