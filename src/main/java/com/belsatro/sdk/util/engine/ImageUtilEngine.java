/*
 * A ViewUtilEngine for ImageView that maps scale-type strings and sets or animates the icon tint.
 * The last applied tint is stored on the view under R.id.color_tag_id. A later call can then
 * animate from that colour without the caller knowing it.
 */
package com.belsatro.sdk.util.engine;


import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.ImageView;

import androidx.annotation.Nullable;

import com.belsatro.sdk.R;

public class ImageUtilEngine extends ViewUtilEngine<ImageView> {

    public ImageUtilEngine( ImageView view ) {
        super(view);
    }

    @Nullable
    public ImageView.ScaleType getScaleType( @Nullable String scaleType ) {
        return ScaleTypeHelper.scaleType(scaleType);
    }

    public ImageUtilEngine changeIconTint( @Nullable Integer toColorInt  ) {
        return changeIconTint(true,toColorInt);
    }

    public ImageUtilEngine changeIconTint( boolean animate, @Nullable Integer toColorInt ) {
        ImageView view = getView();
        if (view == null) return this;
        // The tag holds the colour from the last tint call on this view, or null if none was
        // applied. A null start colour makes the next step set the tint directly.
        Integer fromColorInt = (Integer) view.getTag(R.id.color_tag_id);
        return changeIconTint(animate,toColorInt, fromColorInt);
    }

    public ImageUtilEngine changeIconTint( boolean animate, @Nullable Integer toColorInt, @Nullable Integer fromColorInt ) {
        ImageView imageView = getView();
        if (imageView == null) return this;
        // The tag is written before any early return, so a null target also clears the stored
        // colour and the next call will not animate.
        imageView.setTag(R.id.color_tag_id, toColorInt);
        if (toColorInt == null) {
            imageView.setColorFilter(null);
            return this;
        }
        if (!animate || fromColorInt == null ) {
            imageView.setColorFilter(toColorInt);
            return this;
        }
        // When the start and target colours are equal, nothing is animated or reapplied, and the
        // view keeps its current filter.
        if (!fromColorInt.equals(toColorInt)) {
            // ArgbEvaluator blends each ARGB channel between the two colours, and the animator
            // applies every step through the view's colorFilter property over 300 ms.
            ObjectAnimator objectAnimator = ObjectAnimator.ofPropertyValuesHolder(
                    imageView,
                    PropertyValuesHolder.ofObject(
                            "colorFilter",
                            new ArgbEvaluator(),
                            fromColorInt,
                            toColorInt
                    )
            );
            objectAnimator.setDuration(300);
            objectAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
            objectAnimator.start();
        }
        return this;
    }
}
