/*
 * Image list adapter for survey fields that forces every item and header view to a fixed pixel
 * size. Each create method takes the view built by the parent adapter and overwrites its layout
 * params: image items become size-by-size squares with side padding, while the header and loading
 * views get width size and keep any height they already have.
 */
package com.belsatro.sdk.util.view.survey;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.belsatro.sdk.util.adapter.AbstractImageRecyclerAdapter;
import com.belsatro.sdk.util.adapter.EmptyHeaderViewHolder;
import com.belsatro.sdk.util.adapter.ImageRecyclerAdapter;

public class SurveyImageAdapter extends ImageRecyclerAdapter {

     public SurveyImageAdapter(Activity activity, int size, int padding) {
          super(activity, null);
          this.size = size;
          this.padding = padding;
     }

     public SurveyImageAdapter(int size, int padding) {
          super(null);
          this.size = size;
          this.padding = padding;
     }

     /**
      * Side length in pixels, applied to width and height of each image item.
      */
     private final int size;
     /**
      * Left and right padding of each image item; top and bottom padding are set to 0.
      */
     private final int padding;

     @NonNull
     @Override
     public EmptyHeaderViewHolder onCreateHeaderHolder(@NonNull ViewGroup parent) {
          EmptyHeaderViewHolder holder = super.onCreateHeaderHolder(parent);
          ViewGroup.LayoutParams params = holder.itemView.getLayoutParams();
          // Without existing params the header becomes a size-by-size square; otherwise only the
          // width changes and the layout's height is kept.
          if(params == null) params = new ViewGroup.LayoutParams(size, size);
          else {
               params.width = size;
          }
          holder.itemView.setLayoutParams(params);
          return holder;
     }

     @Override
     public View onCreateLoadingHeader() {
          View view = super.onCreateLoadingHeader();
          ViewGroup.LayoutParams params = view.getLayoutParams();
          // Same rule as the header: a new square when no params exist, else width only.
          if(params == null) params = new ViewGroup.LayoutParams(size, size);
          else {
               params.width = size;
          }
          view.setLayoutParams(params);
          return view;
     }

     @Override
     public View onCreateSmallLoadingHeader() {
          View view = super.onCreateSmallLoadingHeader();
          ViewGroup.LayoutParams params = view.getLayoutParams();
          if(params == null) params = new ViewGroup.LayoutParams(size, size);
          else {
               params.width = size;
          }
          view.setLayoutParams(params);
          return view;
     }

     @NonNull
     @Override
     public AbstractImageRecyclerAdapter.ImageViewHolder onCreateHolder(@NonNull ViewGroup parent, int viewType) {
          AbstractImageRecyclerAdapter.ImageViewHolder holder = super.onCreateHolder(parent, viewType);
          ViewGroup.LayoutParams params = holder.itemView.getLayoutParams();
          // Items get RecyclerView.LayoutParams since the RecyclerView attaches them; the header
          // methods use plain ViewGroup params.
          if(params == null) params = new RecyclerView.LayoutParams(size, size);
          else {
               // Existing params are resized in both directions, so every item ends up square.
               params.height = params.width = size;
          }
          holder.itemView.setPadding(padding, 0,  padding, 0);
          holder.itemView.setLayoutParams(params);
          return holder;
     }
}
