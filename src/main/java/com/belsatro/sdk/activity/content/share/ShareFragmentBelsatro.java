/*
 * Shows a list of apps that can share the URL passed in the arguments under intent_share_url. The
 * list's view holder is stored as the root view's tag when the layout is created. Each content
 * update posts populateListTask to the work service, which builds the adapter once and attaches it
 * on the UI thread.
 */
package com.belsatro.sdk.activity.content.share;

import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;

import com.belsatro.sdk.R;
import com.belsatro.sdk.activity.content.BelsatroContentFragment;
import com.belsatro.sdk.activity.content.BelsatroScreenActivity;

public class ShareFragmentBelsatro extends BelsatroContentFragment {
    // Members
    public ShareTargetAdapter adapter;
    
    // Methods
    @Override
    public final int getLayout() {
        return R.layout.share_fragment;
    }
    
    @Override
    public final void onLayoutCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        // populateListTask reads this holder back from the layout's tag.
        view.setTag(new ViewHolder(view));
    }
    
    
    @Override
    public final void updateContent(@NonNull BelsatroScreenActivity activity, @NonNull Bundle arguments) {
        this.ws.postWork(this.populateListTask);
    }
    
    /**
     * Runs on the work service. It returns without effect when the layout, activity or arguments
     * are missing, for example after the fragment is detached. The adapter is created only on the
     * first run, so later updates reuse it with the URL from that run.
     */
    public final Runnable populateListTask = () -> {
        final FragmentActivity activity = getActivity();
        final Bundle arguments = getArguments();
        
        if (this.layout == null || activity == null || arguments == null) {
            return;
        }

        final ViewHolder holder = (ViewHolder) this.layout.getTag();
        if(adapter == null) {
            this.adapter = new ShareTargetAdapter(activity, arguments.getString("intent_share_url"));
        }
        
        // List views must be changed on the UI thread. The adapter also serves as the item click
        // listener.
        activity.runOnUiThread(() -> {
            holder.list.setAdapter(adapter);
            holder.list.setOnItemClickListener(adapter);
        });
        
    };
    
    // View Holder
    public static class ViewHolder {
        final ListView list;

        public ViewHolder(@NonNull View view) {
            this.list = (ListView) view.findViewById(R.id.share_list);
        }
    }
}
