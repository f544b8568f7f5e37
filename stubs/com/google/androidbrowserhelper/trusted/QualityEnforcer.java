// Stand-in for android-browser-helper's com.google.androidbrowserhelper.trusted.QualityEnforcer: the
// Custom Tabs callback that would check the Trusted Web Activity's quality criteria; here it checks nothing.
package com.google.androidbrowserhelper.trusted;

import androidx.browser.customtabs.CustomTabsCallback;

public class QualityEnforcer extends CustomTabsCallback {
}
