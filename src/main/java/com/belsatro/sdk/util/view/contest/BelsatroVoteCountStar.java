/*
 * A text view that also stores an integer, voteCount, which callers set and read. Nothing in this
 * class shows the count as text or compares it, so the text on screen and the stored count change
 * independently.
 */
package com.belsatro.sdk.util.view.contest;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

/**
 * Badge showing how many votes of one kind (free or paid) the user gave. It remembers the count of
 * the last bind, so callers can tell when the count grew.
 */
public class BelsatroVoteCountStar extends AppCompatTextView {

    /**
     * Stays 0 until setVoteCount is first called.
     */
    private int voteCount = 0;

    public BelsatroVoteCountStar(Context context) {
        super(context);
    }

    public BelsatroVoteCountStar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BelsatroVoteCountStar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public int getVoteCount() {
        return voteCount;
    }

    public void setVoteCount(int voteCount) {
        this.voteCount = voteCount;
    }
}
