/*
 * Lists fee rows, one per month, by reading maps from the list the FeeView returns on every count
 * and bind rather than keeping its own copy. Each row shows the month, the "amount" value and the
 * "expected_amount" value in three columns. A null FeeView makes the count zero, so no row is
 * bound.
 */
package com.zennolix.adapters;

import app.fee.FeeView;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.zennolix.cmmpsDujana.R;
import com.zennolix.customViews.MyTextView;

import java.util.HashMap;

public class FeeStructureAdapter2 extends RecyclerView.Adapter<FeeStructureAdapter2.FeeStructureViewHolder> {

    private FeeView feeData;

    public FeeStructureAdapter2(FeeView feeData)
    {
        this.feeData = feeData;
    }

    @Override
    public void onBindViewHolder(FeeStructureViewHolder feeStructureViewHolder, int i)
    {
        if(feeData==null)
            return;

        // Each list element must be a HashMap of strings; any other type fails this unchecked cast
        // with ClassCastException at bind time.
        HashMap<String, String> feeMap = (HashMap<String, String>) feeData.getFeeList().get(i);

        //month text
        feeStructureViewHolder.monthText.setText(feeMap.get("month"));

        //amount
        String feeStatus = feeMap.get("amount");

        feeStructureViewHolder.amountText.setText(feeStatus);

        //expected amount
        String amount = feeMap.get("expected_amount");
        // The expected amount goes into the column the holder calls paid.
        feeStructureViewHolder.paidText.setText(amount);
    }

    @Override
    public int getItemCount() {
        return (feeData==null)? 0 : feeData.getFeeList().size();
    }

    @Override
    public FeeStructureViewHolder onCreateViewHolder(final ViewGroup parent, int viewType)
    {
        Context context = parent.getContext();
        View view = LayoutInflater.from(context).inflate(R.layout.mfee_structure_row, parent, false);
        FeeStructureViewHolder viewHolder = new FeeStructureViewHolder(view);
        return viewHolder;
    }

    protected static class FeeStructureViewHolder extends RecyclerView.ViewHolder {

        protected MyTextView monthText, amountText, paidText;

        public FeeStructureViewHolder(View itemView) {
            super(itemView);

            //month
            monthText = (MyTextView) itemView.findViewById(R.id.month);

            //amount
            amountText = (MyTextView) itemView.findViewById(R.id.amount);

            //paid
            itemView.findViewById(R.id.dividerPaid).setVisibility(View.VISIBLE);
            paidText = (MyTextView) itemView.findViewById(R.id.paid);
            paidText.setVisibility(View.VISIBLE);
        }
    }
}
