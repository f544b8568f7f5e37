/*
 * Lists the installed activities that accept a plain-text ACTION_SEND and launches the chosen one
 * with the share URL as its text. Targets are queried on the work service and merged into the
 * lists on the UI thread. Each row then loads its app icon and label in the background, and a tag
 * on the icon drops results meant for a recycled row. The activity is held weakly, so clicks do
 * nothing once it is gone.
 */
package com.belsatro.sdk.activity.content.share;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;

import com.belsatro.sdk.R;
import com.belsatro.sdk.service.BelsatroWorkService;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public final class ShareTargetAdapter extends BaseAdapter implements AdapterView.OnItemClickListener {
    // Members
    public final WeakReference<Activity> activityRef;
    public final BelsatroWorkService workService = BelsatroWorkService.getInstance();
    /**
     * Per-target intent keyed by its ResolveInfo, kept in step with resolveInfos, which sets the
     * row order.
     */
    public final HashMap<ResolveInfo, Intent> intents = new HashMap<>();
    public final PackageManager packageManager;
    public final ArrayList<ResolveInfo> resolveInfos = new ArrayList<>();
    /**
     * Stays null when the URL is null or empty, so getCount returns 0. For example, an empty URL
     * gives an empty list even after the targets load.
     */
    public String shareUrl;
    
    // Constructor
    public ShareTargetAdapter(@NonNull final FragmentActivity activity, @Nullable String url) {
        this.activityRef = new WeakReference<>(activity);
        
        if (!TextUtils.isEmpty(url)) {
            this.shareUrl = url;
        }
        
        this.packageManager = activity.getPackageManager();

        // Loading starts at construction, and the list stays empty until the background query
        // posts its results.
        loadShareTargets();
    }
    
    public final void loadShareTargets() {
        this.workService.postWork(() -> {
            // This intent only drives the query; a new intent is built for each target below.
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            
            @SuppressLint("QueryPermissionsNeeded") final List<ResolveInfo> activities = this.packageManager.queryIntentActivities(shareIntent, PackageManager.MATCH_DEFAULT_ONLY);
            
            final HashMap<ResolveInfo, Intent> loadedIntents = new HashMap<>();
            final ArrayList<ResolveInfo> loadedInfos = new ArrayList<>();
            
            for (final ResolveInfo info : activities) {
                shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                // Limiting the intent to the target's package sends it to that app rather than to
                // any app that accepts text.
                shareIntent.setPackage(info.activityInfo.packageName);
                shareIntent.putExtra(Intent.EXTRA_TEXT, this.shareUrl);
                
                loadedIntents.put(info, shareIntent);
                loadedInfos.add(info);
            }
            
            // The adapter's collections are only changed on the UI thread, right before notifying.
            BelsatroWorkService.runOnUiThread(() -> {
                for (final ResolveInfo info : loadedInfos) {
                    // Skips targets that are already listed, so a second load does not add
                    // duplicate rows.
                    if (this.resolveInfos.contains(info)) {
                        continue;
                    }
                    this.intents.put(info, loadedIntents.get(info));
                    this.resolveInfos.add(info);
                }
                // Notifying after the merge lets the list pick up the new count.
                notifyDataSetChanged();
            });
        });
    }
    
    /**
     * Shows a target's icon and label, loading both on the work service. The icon view carries the
     * package name as a tag under a resource id that serves only as the tag key. A transparent
     * placeholder is shown until the load finishes.
     */
    public final void bindRow(@NonNull final ResolveInfo info, @NonNull final ImageView icon, @NonNull final TextView title) {
        
        // The icon is tagged with the package name so a recycled row is not rebound and stale results are dropped
        Object tag = icon.getTag(R.color.belsatro_transparent);
        if(tag != null && tag.equals(info.activityInfo.packageName)) {
            return;
        }
        
        icon.setTag(R.color.belsatro_transparent, info.activityInfo.packageName);
        icon.setImageResource(R.color.belsatro_transparent);
        
        this.workService.postWork(() -> {
            final Drawable drawable = info.loadIcon(packageManager);
            final CharSequence label = info.loadLabel(packageManager);
            
            BelsatroWorkService.runOnUiThread(() -> {
                Object tagEx = icon.getTag(R.color.belsatro_transparent);
                // If the row was rebound to another package during the load, its tag no longer
                // matches and the loaded icon and label are dropped.
                if(tagEx != null && !tagEx.equals(info.activityInfo.packageName)) {
                    return;
                }
                icon.setImageDrawable(drawable);
                title.setText(label);
            });
        });
    }
    
    @Override
    public final int getCount() {
        // Counts intents rather than resolveInfos; the UI-thread merge adds to both together.
        return this.shareUrl != null ? this.intents.size() : 0;
    }
    
    @Override
    public final Object getItem(int position) {
        // Returns the target's intent, not its ResolveInfo.
        return this.intents.get(this.resolveInfos.get(position));
    }
    
    @Override
    public final long getItemId(int position) {
        return position;
    }
    
    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.share_row, parent, false);
            // The row holder comes from ShareAdapter, and its image and text views receive the
            // icon and label.
            convertView.setTag(new ShareAdapter.ViewHolder(convertView));
        }
        
        final ShareAdapter.ViewHolder holder = (ShareAdapter.ViewHolder) convertView.getTag();
        final ResolveInfo info = this.resolveInfos.get(position);
        
        bindRow(info, holder.image, holder.text);
        
        return convertView;
    }
    
    @Override
    public final void onItemClick(AdapterView parent, View view, int position, long id) {
        final Activity activity = this.activityRef.get();
        
        if (activity != null) {
            final Intent intent = this.intents.get(this.resolveInfos.get(position));
            
            if (intent != null) {
                // The current shareUrl is written into the intent again just before the launch.
                intent.putExtra(Intent.EXTRA_TEXT, this.shareUrl);
                activity.startActivity(intent);
            }
        }
    }
}
