/*
 * Lists the documents held by the DocumentView, each row showing its type and date with view and
 * delete actions. Every bind reads the items as string maps by position from
 * fragment.getListItems(). Viewing opens ShowImages with a one-item gallery. Deleting is handed to
 * the fragment along with the row's position, id and progress bar.
 */
package com.zennolix.adapters;

import android.content.Intent;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import androidx.recyclerview.widget.RecyclerView;

import com.zennolix.activities.show_images.ShowImages;
import com.zennolix.cmmpsDujana.R;
import com.zennolix.customViews.MyTextView;
import com.zennolix.fragments.edoc.DocumentView;

import java.util.ArrayList;
import java.util.HashMap;

public class EdocAdapter extends RecyclerView.Adapter<EdocAdapter.EdocViewHolder> {
    private DocumentView fragment;


    public EdocAdapter(DocumentView fragment) {
        this.fragment = fragment;

    }

    @Override
    public void onBindViewHolder(EdocViewHolder edocViewHolder, final int position) {
        if (fragment == null) {
            return;
        }
        final HashMap<String, String> item = fragment.getListItems().get(position);
        edocViewHolder.docTypeView.setText(item.get("document_type"));
        edocViewHolder.dateView.setText(item.get("date"));

        edocViewHolder.viewButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Rows without a url ignore the view tap. Otherwise the item is repackaged as a
                // one-entry gallery list: media_type is copied and url is stored as image_name.
                // ArrayList and HashMap are Serializable, so the list fits in the Intent extra.
                if (!TextUtils.isEmpty(item.get("url"))) {
                    ArrayList<HashMap<String, String>> gallery = new ArrayList<HashMap<String, String>>();
                    HashMap<String, String> imgItem = new HashMap<String, String>();
                    imgItem.put("media_type", item.get("media_type"));
                    imgItem.put("image_name", item.get("url"));
                    gallery.add(imgItem);
                    fragment.getHomeScreen().startActivity(new Intent(fragment.getHomeScreen(), ShowImages.class)
                            .putExtra("gallery", gallery));
                }
            }
        });
        edocViewHolder.deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passes the position captured at bind time, the item's id and this row's progress
                // bar.
                fragment.deleteDocument(position, item.get("id"), edocViewHolder.progressBar);
            }
        });
    }

    @Override
    public int getItemCount() {
        // Zero when there is no fragment, matching the early return in binding.
        return fragment == null ? 0 : fragment.getListItems().size();
    }

    @Override
    public EdocViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.edoc_items_row, viewGroup, false);
        return new EdocViewHolder(view);
    }

    protected static class EdocViewHolder extends RecyclerView.ViewHolder {
        protected ProgressBar progressBar;
        protected MyTextView docTypeView, dateView, viewButton, deleteButton;

        public EdocViewHolder(View itemView) {
            super(itemView);
            docTypeView = (MyTextView) itemView.findViewById(R.id.tvDocType);
            dateView = (MyTextView) itemView.findViewById(R.id.tvDate);

            viewButton = (MyTextView) itemView.findViewById(R.id.tvView);
            deleteButton = (MyTextView) itemView.findViewById(R.id.tvDelete);
            progressBar = (ProgressBar) itemView.findViewById(R.id.pbBar);
        }
    }
}
