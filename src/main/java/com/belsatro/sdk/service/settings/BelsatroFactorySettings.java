/*
 * Holds the five UI factories that the SDK reads back when it builds screens. Each setter stores
 * its argument as given, null included, and the matching getter returns the last value stored, or
 * null if nothing was ever set. BelsatroSettings keeps one shared instance of this class and
 * exposes it through factory(), so a factory set there is seen by every later caller.
 */
package com.belsatro.sdk.service.settings;

import com.belsatro.sdk.activity.content.factory.BelsatroAdFactory;
import com.belsatro.sdk.activity.content.factory.BelsatroContentFragmentFactory;
import com.belsatro.sdk.activity.content.factory.BelsatroContestFactory;
import com.belsatro.sdk.activity.content.factory.BelsatroToolbarFactory;
import com.belsatro.sdk.activity.content.factory.BelsatroVideoPlayerFactory;

public class BelsatroFactorySettings {

    private BelsatroAdFactory adFactory;
    private BelsatroContestFactory contestFactory;
    private BelsatroContentFragmentFactory contentFragmentFactory;
    private BelsatroVideoPlayerFactory belsatroVideoPlayerFactory;
    private BelsatroToolbarFactory toolbarFactory;

    public BelsatroAdFactory getAdFactory() {
        return this.adFactory;
    }


    public BelsatroVideoPlayerFactory getBelsatroVideoPlayerFactory() {
        return this.belsatroVideoPlayerFactory;
    }

    /**
     * The content accessor pair reads and writes the contentFragmentFactory field, even though its
     * method names say only "Content".
     */
    public BelsatroContentFragmentFactory getContentFactory() {
        return this.contentFragmentFactory;
    }

    public BelsatroContestFactory getContestFactory() {
        return this.contestFactory;
    }

    public BelsatroToolbarFactory getToolbarFactory() {
        return this.toolbarFactory;
    }

    public void setAdFactory(BelsatroAdFactory adFactory) {
        this.adFactory = adFactory;
    }

    /**
     * Passing null clears the video player factory. No check is made.
     */
    public void setBelsatroVideoPlayerFactory(BelsatroVideoPlayerFactory factory) {
        belsatroVideoPlayerFactory = factory;
    }

    public void setContentFactory(BelsatroContentFragmentFactory contentFragmentFactory) {
        this.contentFragmentFactory = contentFragmentFactory;
    }

    public void setContestFactory(BelsatroContestFactory contestFactory) {
        this.contestFactory = contestFactory;
    }

    public void setToolbarFactory(BelsatroToolbarFactory toolbarFactory) {
        this.toolbarFactory = toolbarFactory;
    }
}
