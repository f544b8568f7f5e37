/*
 * A FrameLayout that forces itself to a 0.75 aspect ratio. It first measures normally so its
 * children are measured. It then asks BelsatroVideoView.measureForAspect for a size based on the
 * width spec and measures again with both dimensions set exactly to that size.
 */
package com.belsatro.sdk.activity.purchase.multi;

import android.content.Context;
import android.widget.FrameLayout;

import com.belsatro.sdk.activity.video.BelsatroVideoView;

class ThumbnailFrameLayout extends FrameLayout {

    final ShopPackageAdapter adapter;

    public ThumbnailFrameLayout(ShopPackageAdapter adapter, Context context) {
        super(context);
        this.adapter = adapter;
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int[] measurements = BelsatroVideoView.measureForAspect(this, widthMeasureSpec, .75f);
        // The second pass overrides the size from the first, and the EXACTLY specs make children
        // fit the aspect-derived width and height.
        super.onMeasure(MeasureSpec.makeMeasureSpec(measurements[0], MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(measurements[1], MeasureSpec.EXACTLY));
    }
}
