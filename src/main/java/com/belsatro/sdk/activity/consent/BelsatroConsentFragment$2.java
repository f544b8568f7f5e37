/*
 * Page-change callback that moves the consent screen's tab-selection card: page 1 sets gravity
 * value 5 and every other page sets 3, matching the adapter's two-tab layout.
 */
package com.belsatro.sdk.activity.consent;

import androidx.viewpager2.widget.ViewPager2;

import com.belsatro.sdk.util.engine.BelsatroUtil;

class BelsatroConsentFragment$2 extends ViewPager2.OnPageChangeCallback {
   final ConsentFragment consentFragment;

   public BelsatroConsentFragment$2(ConsentFragment consentFragment) {
      this.consentFragment = consentFragment;
   }

   @Override
   public void onPageSelected(int position) {
      super.onPageSelected(position);
      if (position == 1) {
         BelsatroUtil.view(this.consentFragment.tabSelectedCard).setGravity(5);
      } else {
         BelsatroUtil.view(this.consentFragment.tabSelectedCard).setGravity(3);
      }

   }
}
