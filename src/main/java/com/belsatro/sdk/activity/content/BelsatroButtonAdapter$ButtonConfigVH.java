/*
 * View holder for one button row: it looks up the navigation view in the inflated row, lays it out
 * horizontally in reversed order and gives it the adapter's click listener, so binding only has to
 * set the button config.
 */
package com.belsatro.sdk.activity.content;

import android.view.View;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.belsatro.sdk.R;
import com.belsatro.sdk.util.view.navigation.BelsatroNavigationView;

public class BelsatroButtonAdapter$ButtonConfigVH extends RecyclerView.ViewHolder {
    final BelsatroNavigationView navigationView;
    
    public BelsatroButtonAdapter$ButtonConfigVH(@NonNull View itemView, View.OnClickListener onButtonClick) {
        super(itemView);

        navigationView = itemView.findViewById(R.id.belsatro_button_row_navigation_view);
        navigationView.setOrientation(LinearLayout.HORIZONTAL);
        navigationView.reverseLayout();
        navigationView.setOnClickListener(onButtonClick);
    }
}
