package com.belsatro.sdk.activity.contest.vote.participant;

import androidx.viewpager2.widget.ViewPager2;

import com.belsatro.sdk.db.realm.model.image.BelsatroImageData;

/**
 * Keeps a participant's thumbnail selection in step with its image pager. Each time the pager
 * settles, the thumbnail at the current page is selected. The selection only changes when the page
 * index lies inside the thumbnail list's item count; with 3 thumbnails, pages 0 to 2 are handled
 * and page 3 is ignored.
 */
class SingleParticipantPageCallback extends ViewPager2.OnPageChangeCallback {

    final SingleParticipantVH owner;

    public SingleParticipantPageCallback(SingleParticipantVH owner) {
        this.owner = owner;
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        super.onPageScrollStateChanged(state);

        int position = this.owner.imagePager.getCurrentItem();
        if (position >= 0 && this.owner.altAdapter.getRealItemCount() - 1 >= position) {
            // State 0 is `ViewPager2.SCROLL_STATE_IDLE`, so the selection changes only when a
            // swipe has fully settled.
            if (state == 0) {
                this.owner.altAdapter.selectImage((BelsatroImageData) this.owner.altAdapter.getItem(position));
            }
        }
    }

    @Override
    public void onPageSelected(int position) {
        super.onPageSelected(position);

        if (position >= 0 && this.owner.altAdapter.getRealItemCount() - 1 >= position) {
            // A page selected during a drag or settle is skipped here; `onPageScrollStateChanged`
            // handles it once the pager is idle.
            int scrollState = this.owner.imagePager.getScrollState();
            if (scrollState == 0) { // SCROLL_STATE_IDLE
                this.owner.altAdapter.selectImage((BelsatroImageData) this.owner.altAdapter.getItem(position));
            }
        }
    }
}
