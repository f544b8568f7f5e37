/*
 * ViewPager2 adapter for the consent screen that builds one ConsentTabFragment for each consent
 * type the owning ConsentFragment has. The page count adds one each for hasPrimaryConsent and
 * hasInterestConsent. Each new tab gets its type and the parent's consent key as arguments and is
 * stored in the parent's subConsentFragments by position.
 */
package com.belsatro.sdk.activity.consent;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.viewpager2.adapter.FragmentStateAdapter;

class BelsatroConsentFragment$1 extends FragmentStateAdapter {
   final ConsentFragment consentFragment;

   public BelsatroConsentFragment$1(ConsentFragment consentFragment, Fragment fragment) {
      super(fragment);
      this.consentFragment = consentFragment;
   }

   @Override
   public Fragment createFragment(int position) {
      Fragment tabFragment = new ConsentTabFragment();
      Bundle tabArgs = new Bundle();
      ConsentFragment parent = this.consentFragment;
      // With both types present, position 1 is the interest tab and position 0 is the primary tab.
      if (parent.hasInterestConsent && parent.hasPrimaryConsent) {
         if (position == 1) {
            tabArgs.putString("consent_type", "interest");
         } else {
            tabArgs.putString("consent_type", "primary");
         }
      } else {
         // Only one flag can be set in this branch, which gives a single page at position 0 with
         // that type; with neither set, the count is zero and no page is created.
         if (parent.hasPrimaryConsent) {
            tabArgs.putString("consent_type", "primary");
         }

         if (this.consentFragment.hasInterestConsent) {
            tabArgs.putString("consent_type", "interest");
         }
      }

      Bundle parentArgs = this.consentFragment.getArguments();
      String consentKey;
      if (parentArgs != null) {
         consentKey = parentArgs.getString("intent_belsatro_key");
      } else {
         consentKey = null;
      }

      // The key is null when the parent has no arguments; the tab's updateContent then logs and
      // returns early.
      tabArgs.putString("intent_belsatro_key", consentKey);
      tabFragment.setArguments(tabArgs);
      this.consentFragment.subConsentFragments.put(position, tabFragment);
      return tabFragment;
   }

   @Override
   public int getItemCount() {
      int count;
      if (this.consentFragment.hasPrimaryConsent) {
         count = 1;
      } else {
         count = 0;
      }

      if (this.consentFragment.hasInterestConsent) {
         ++count;
      }

      return count;
   }
}
