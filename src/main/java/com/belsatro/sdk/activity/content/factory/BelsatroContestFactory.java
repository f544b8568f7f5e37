/*
 * Declares the contest hooks. getCustomModel maps a type string to a VoteButtonModel that
 * describes how a vote button looks, and makeContestFragment builds the fragment for one contest.
 * VoteButtonModel is a plain holder: its setters store values and return the same instance so
 * calls can be chained, and its getters hand the values back unchanged. A model on which no setter
 * was called has null colours and texts, zero icon ids and false flags.
 */
package com.belsatro.sdk.activity.content.factory;

import androidx.fragment.app.Fragment;

import com.belsatro.sdk.db.realm.model.contest.BelsatroContestData;
import com.belsatro.sdk.db.realm.model.image.BelsatroImageData;

/**
 * Factory for contest fragments.
 */
public interface BelsatroContestFactory {

    VoteButtonModel getCustomModel(String type);

    /**
     * Create a contest fragment.
     * @param contestData is the object containing the contest.
     * @return a Fragment.
     */
    Fragment makeContestFragment(BelsatroContestData contestData);

    class VoteButtonModel {
        /**
         * These int icon values stay 0 until setFreeVoteIcon or setGoldVoteIcon stores one, and
         * the model never checks them.
         */
        private int freeVoteIcon;
        private int goldVoteIcon;

        private boolean isTextVoteButton = false;
        private String voteText = null;
        private String unVoteText;

        /**
         * Colours are boxed Integers, so null can mean not set, apart from any real colour value,
         * 0 included.
         */
        private Integer voteButtonTextColor = null;
        private Integer voteButtonBgColor = null;
        private Integer unVoteButtonBgColor = null;
        private BelsatroImageData voteIcon;
        private BelsatroImageData votedIcon;
        private boolean isTentIcon = false;

        public int getFreeVoteIcon() {
            return freeVoteIcon;
        }

        public int getGoldVoteIcon() {
            return goldVoteIcon;
        }

        public Integer getUnVoteButtonBgColor() {
            return unVoteButtonBgColor;
        }

        public String getUnVoteText() {
            return unVoteText;
        }

        /**
         * Returns voteIcon, which is the first argument given to setVoteButtonIcon.
         */
        public BelsatroImageData getUnvoteIcon() {
            return voteIcon;
        }

        public Integer getVoteButtonBgColor() {
            return voteButtonBgColor;
        }

        public Integer getVoteButtonTextColor() {
            return voteButtonTextColor;
        }

        /**
         * Returns votedIcon, which is the second argument given to setVoteButtonIcon, so the two
         * icon getters read that pair in this order.
         */
        public BelsatroImageData getVoteIcon() {
            return votedIcon;
        }

        public String getVoteText() {
            return voteText;
        }

        public boolean isTentIcon() {
            return isTentIcon;
        }

        public boolean isTextVoteButton() {
            return isTextVoteButton;
        }

        public VoteButtonModel setFreeVoteIcon(int freeVoteIcon) {
            this.freeVoteIcon = freeVoteIcon;
            return this;
        }

        public VoteButtonModel setGoldVoteIcon(int goldVoteIcon) {
            this.goldVoteIcon = goldVoteIcon;
            return this;
        }

        public VoteButtonModel setTextVoteButton(boolean textVoteButton) {
            this.isTextVoteButton = textVoteButton;
            return this;
        }

        /**
         * Writes the isTentIcon flag, which is read back through isTentIcon().
         */
        public VoteButtonModel setTintIcon(boolean isTentIcon) {
            this.isTentIcon = isTentIcon;
            return this;
        }

        /**
         * Both background colours are set together, and passing null for either one returns it to
         * unset.
         */
        public VoteButtonModel setVoteButtonBgColors(Integer voteButtonBgColor, Integer unVoteButtonBgColor) {
            this.voteButtonBgColor = voteButtonBgColor;
            this.unVoteButtonBgColor = unVoteButtonBgColor;
            return this;
        }

        public VoteButtonModel setVoteButtonIcon(BelsatroImageData voteIcon, BelsatroImageData votedIcon) {
            this.voteIcon = voteIcon;
            this.votedIcon = votedIcon;
            return this;
        }

        public VoteButtonModel setVoteButtonTextColor(Integer voteButtonTextColor) {
            this.voteButtonTextColor = voteButtonTextColor;
            return this;
        }

        public VoteButtonModel setVoteButtonTexts(String voteText, String unVoteText) {
            this.voteText = voteText;
            this.unVoteText = unVoteText;
            return this;
        }
    }
}
