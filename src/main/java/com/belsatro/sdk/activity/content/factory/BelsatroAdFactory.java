/*
 * Hook for ads supplied by the app: makeAdView builds a view for an ad, updateAdView rebinds an
 * existing view to an ad and an index, and createVideoAdConfig gathers a video's ads into a
 * VideoAdConfig.
 */
package com.belsatro.sdk.activity.content.factory;

import android.content.Context;
import android.view.View;

import com.belsatro.sdk.db.realm.model.BelsatroVideoData;
import com.belsatro.sdk.db.realm.model.ad.AdData;

/**
 * Lets the app show its own ad views. A null view falls back to the default image and article
 * ads.
 */
public interface BelsatroAdFactory {

    View makeAdView(AdData adData, Context context);

    void updateAdView(View adView, AdData adData, int index);

    VideoAdConfig createVideoAdConfig(BelsatroVideoData videoData);

    /**
     * The ads of one video: preroll, midroll, postroll and pause.
     */
    class VideoAdConfig {

        private AdData preroll;
        private AdData midroll;
        private AdData postroll;
        private AdData pause;
        /**
         * False unless setFullScreenOnly(true) is called; it is readable through isFullScreenOnly.
         */
        private boolean fullScreenOnly;

        public AdData getPreroll() {
            return preroll;
        }

        public VideoAdConfig setPreroll(AdData preroll) {
            this.preroll = preroll;
            return this;
        }

        public VideoAdConfig setMidroll(AdData midroll) {
            this.midroll = midroll;
            return this;
        }

        public VideoAdConfig setPostroll(AdData postroll) {
            this.postroll = postroll;
            return this;
        }

        public VideoAdConfig setPause(AdData pause) {
            this.pause = pause;
            return this;
        }

        public boolean isFullScreenOnly() {
            return fullScreenOnly;
        }

        public VideoAdConfig setFullScreenOnly(boolean fullScreenOnly) {
            this.fullScreenOnly = fullScreenOnly;
            return this;
        }
    }
}
