/*
 * Base class for SDK fragments that ties each instance to its host BelsatroBaseActivity and to the
 * shared event service, and offers fragment-transaction helpers and tagged logging. onAttach and
 * onDetach register and unregister back handling. onCreate and onDestroy add and remove the event
 * callback and capture the window size, and onResume and onPause track whether the fragment is on
 * top. Content updates go through the final updateContent(), which calls the abstract overload;
 * refreshContent and onContestUpdated both lead there. addOnTop and replaceSelf swap this
 * fragment's own slot in the parent manager, while replaceFragment and removeFragment work on
 * child containers.
 */
package com.belsatro.sdk.activity;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager2.widget.ViewPager2;

import com.belsatro.sdk.R;
import com.belsatro.sdk.activity.content.BelsatroScreenActivity;
import com.belsatro.sdk.db.realm.model.contest.BelsatroContestData;
import com.belsatro.sdk.db.realm.model.contest.BelsatroParticipantData;
import com.belsatro.sdk.service.BelsatroEventService;
import com.belsatro.sdk.service.BelsatroWorkService;
import com.belsatro.sdk.service.image.BelsatroImageService;
import com.belsatro.sdk.service.log.QLog;
import com.belsatro.sdk.service.settings.BelsatroSettings;
import com.belsatro.sdk.util.OnBackListener;
import com.belsatro.sdk.util.engine.BelsatroUtil;

import java.util.List;

import org.json.JSONObject;

public abstract class BelsatroBaseFragment extends Fragment implements Handler.Callback {
    /**
     * Tag passed to every QLog call made by the d, i, w and e helpers; it defaults to the concrete
     * subclass's simple name and setLogTag replaces it.
     */
    private String logTag = getClass().getSimpleName();

    /**
     * Root view handed to updateContent and searched by findViewById; it is set outside this class
     * and cleared in onDetach, so both callers see null before it is set and after detach.
     */
    protected View layout;
    /**
     * Shared service singletons, fetched once per instance when it is constructed; this fragment
     * is registered as a callback on eb between onCreate and onDestroy.
     */
    protected final BelsatroWorkService ws = BelsatroWorkService.getInstance();
    protected final BelsatroEventService eb = BelsatroEventService.getInstance();
    protected final BelsatroImageService is = BelsatroImageService.getInstance();
    private boolean debug = true;

    /**
     * Window width and height read in onCreate from the application context; both stay zero until
     * onCreate runs.
     */
    protected int width;
    protected int height;

    /**
     * True only between onResume and onPause.
     */
    protected boolean isFragmentOnTop = false;

    public BelsatroBaseFragment() {
    }

    /**
     * Override this in your base Fragment to fill in its content.
     *
     * @param activity   parent Activity
     * @param layout     view for your Fragment
     * @param extraDatas arguments passed when adding the Fragment
     */
    public abstract void updateContent(BelsatroBaseActivity activity, View layout, Bundle extraDatas);

    /**
     * isVisible is not read; every call reruns updateContent(), which does nothing unless a
     * BelsatroBaseActivity host and a layout are both present.
     */
    public void refreshContent(boolean isVisible) {
        updateContent();
    }

    /**
     * This short form always animates, while the short forms of replaceFragment and replaceSelf
     * pass false.
     */
    public final void addOnTop(Fragment newFragment, boolean addToBackStack) {
        addOnTop(newFragment, addToBackStack, true);
    }

    /**
     * The d, e, w and i helpers differ only in the level constant passed to QLog (0, 1, 2 and 3);
     * the Throwable overloads also pass the exception.
     */
    public void d(String message, Object... args) {
        QLog.log(null, logTag, message, 0, QLog.getDebug(), args);
    }

    public void e(String message, Object... args) {
        QLog.log(null, logTag, message, 1, QLog.getDebug(), args);
    }

    /**
     * Searches only the stored layout, so it throws NullPointerException when layout is null,
     * before it is set or after onDetach.
     */
    public final <T extends View> T findViewById(int id) {
        return layout.findViewById(id);
    }

    /**
     * Does nothing when detached; otherwise it finishes the whole host activity, not just this
     * fragment.
     */
    public void finish() {
        FragmentActivity activity = getActivity();
        if (activity != null) {
            activity.finishAfterTransition();
        }
    }

    /**
     * Returns null, after logging a warning, when the fragment is detached or its host is some
     * other FragmentActivity; callers in this class treat null as "do nothing".
     */
    public BelsatroBaseActivity getBaseActivity() {
        FragmentActivity activity = getActivity();
        if (activity instanceof BelsatroBaseActivity) {
            return (BelsatroBaseActivity) activity;
        }
        String className;
        if (activity != null) {
            className = activity.getClass().getSimpleName();
            w("BelsatroBaseFragment attached to other than BelsatroBaseActivity! [%s]", className);
        } else {
            w("BelsatroBaseFragment attached to null activity?");
        }
        return null;
    }

    public boolean getDebug() {
        return debug;
    }

    public void i(String message, Object... args) {
        QLog.log(null, logTag, message, 3, QLog.getDebug(), args);
    }

    /**
     * Reports false when detached or when the host is not a BelsatroBaseActivity; otherwise it
     * asks the host.
     */
    public boolean isActivityOnTop() {
        FragmentActivity host = getActivity();
        BelsatroBaseActivity activity = host instanceof BelsatroBaseActivity ? (BelsatroBaseActivity) host : null;
        if (activity == null) {
            return false;
        } else {
            return activity.isActivityOnTop();
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Registers only when the subclass implements OnBackListener and the host is a
        // BelsatroBaseActivity; onDetach removes it under the same check.
        BelsatroBaseActivity activity = getBaseActivity();
        if (activity != null && this instanceof OnBackListener) {
            activity.addOnBackListener((OnBackListener) this);
        }
    }

    /**
     * Default back handling pops the activity's fragment back stack, not the child manager used by
     * replaceFragment, and returns whether a pop was issued.
     */
    public boolean onBackPressed() {
        return popBackStack();
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Paired with removeCallback in onDestroy; a subclass that overrides either method must
        // call super or the event service keeps or loses this callback.
        eb.addCallback(this);
        width = BelsatroUtil.view().getWindowWidth(BelsatroSettings.getContext());
        height = BelsatroUtil.view().getWindowHeight(BelsatroSettings.getContext());
    }

    public void onDestroy() {
        eb.removeCallback(this);
        super.onDestroy();
    }

    public void onDetach() {
        layout = null;
        BelsatroBaseActivity activity = getBaseActivity();
        if (activity != null && this instanceof OnBackListener) {
            activity.removeOnBackListener((OnBackListener) this);
        }

        super.onDetach();
    }

    public void onPause() {
        super.onPause();
        isFragmentOnTop = false;
    }

    public void onResume() {
        super.onResume();
        isFragmentOnTop = true;
    }

    /**
     * Returns true only when the host is a BelsatroBaseActivity, this fragment is added, and
     * fm.getBackStackEntryCount() is positive; otherwise nothing happens.
     */
    public boolean popBackStack() {
        // Uses the activity's support fragment manager, so it pops the top entry even if some
        // other fragment in the activity added it.
        BelsatroBaseActivity activity = getBaseActivity();
        if (activity != null) {
            if (isAdded()) {
                FragmentManager fm = activity.getSupportFragmentManager();
                if (fm.getBackStackEntryCount() > 0) {
                    fm.popBackStack();
                    fm.beginTransaction().commitNow();
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Works on the child manager and allows state loss, so it does not throw after state is saved;
     * it is ignored when this fragment is not added or the argument is null.
     */
    public final void removeFragment(Fragment removeFragment) {
        if (!isAdded()) {
            return;
        }

        if (removeFragment != null) {
            FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
            transaction.remove(removeFragment);
            transaction.commitAllowingStateLoss();
        }
    }

    public final void replaceFragment(int frameLayout, Fragment newFragment, boolean addToBackStack) {
        replaceFragment(frameLayout, newFragment, addToBackStack, false);
    }

    public final void replaceSelf(Fragment newFragment) {
        replaceSelf(newFragment, false);
    }

    /**
     * The three screen setters forward only when the host is a BelsatroScreenActivity and are
     * silently ignored under any other host.
     */
    public void setBackAfterOk(boolean backAfterOk) {
        FragmentActivity activity = getActivity();
        if (activity instanceof BelsatroScreenActivity) {
            ((BelsatroScreenActivity) activity).setBackAfterOk(backAfterOk);
        }
    }

    public void setDebug(boolean debug) {
        this.debug = debug;
    }

    public void setDoneButtonText(String text) {
        FragmentActivity act = getActivity();
        if (act instanceof BelsatroScreenActivity) {
            ((BelsatroScreenActivity) act).setDoneButtonText(text);
        }
    }

    public void setHasDoneButton(boolean hasDoneButton) {
        FragmentActivity act = getActivity();
        if (act instanceof BelsatroScreenActivity) {
            ((BelsatroScreenActivity) act).setHasDoneButton(hasDoneButton);
        }
    }

    public void setLogTag(String logTag) {
        this.logTag = logTag;
    }

    /**
     * The subclass hook runs only with a BelsatroBaseActivity host and a non-null layout; the
     * Bundle passed in is null when no arguments were set.
     */
    public final void updateContent() {
        BelsatroBaseActivity activity = getBaseActivity();
        if (activity != null && layout != null) {
            Bundle args = getArguments();
            updateContent(activity, layout, args);
        }

    }

    // When the container is a ViewPager2, re-applies the new fragment's layout params once its view is added.
    public final void validateViewGroup(final Fragment fragment, final ViewGroup view) {
        // Other container types return at once and keep their current hierarchy listener.
        if (!(view instanceof ViewPager2)) {
            return;
        }

        // A ViewGroup holds only one hierarchy listener, so this replaces any listener already on
        // the pager.
        view.setOnHierarchyChangeListener(new ViewGroup.OnHierarchyChangeListener() {

            @Override
            public void onChildViewAdded(View parent, View child) {
                // Matches by identity with the new fragment's view; any other child added first is
                // ignored and the listener stays installed.
                if (fragment.getView() == child) {
                    ViewGroup.LayoutParams layoutParams = child.getLayoutParams();
                    if (layoutParams != null) {
                        // Relayout.
                        child.setLayoutParams(layoutParams);
                    }

                    // Removes itself after the first match, so the relayout happens once per call.
                    view.setOnHierarchyChangeListener(null);
                }
            }

            @Override
            public void onChildViewRemoved(View parent, View child) {

            }
        });
    }

    public void w(String message, Object... args) {
        QLog.log(null, logTag, message, 2, QLog.getDebug(), args);
    }

    /**
     * Dismissing a dialog finishes the whole host activity through finish().
     */
    public void onDialogDismissed(DialogInterface dialog) {
        finish();
    }

    public final void addOnTop(Fragment newFragment, boolean addToBackStack, boolean hasAnimations) {
        // Any FragmentActivity host is accepted here, unlike replaceSelf, which needs a
        // BelsatroBaseActivity.
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        if (!isAdded()) {
            return;
        }

        FragmentManager fm;
        try {
            // getParentFragmentManager throws IllegalStateException when no manager is associated;
            // catching it turns the call into a logged no-op.
            fm = getParentFragmentManager();
        } catch (IllegalStateException e) {
            w(e, "Unable to addOnTop parent fragment manager error");
            return;
        }

        FragmentTransaction transaction = fm.beginTransaction();
        if (hasAnimations) {
            // Enter, exit, popEnter and popExit animations, in setCustomAnimations' argument
            // order; the pop pair plays only when the transaction is reversed from the back stack.
            transaction.setCustomAnimations(
                    R.anim.slide_in_bottom,
                    R.anim.go_down,
                    R.anim.come_up,
                    R.anim.slide_out_bottom
            );
        }

        // This fragment stays in the manager but hidden, so popping the back stack can show it
        // again; with a null newFragment the transaction still hides it and removes its siblings.
        transaction.hide(this);
        List<Fragment> parentFragments = fm.getFragments();

        // Remove the other fragments in this fragment's container.
        for (Fragment fragment : parentFragments) {
            // A sibling is a fragment with the same container id (getId()); fragments in other
            // containers and null list entries are left alone.
            if (fragment == null || fragment.getId() != getId() || fragment == this) {
                continue;
            }

            transaction.remove(fragment);
        }

        if (newFragment != null) {
            // The container is looked up in the activity's view hierarchy; if it is not found
            // there, validateViewGroup is skipped but the add still happens.
            View view = activity.findViewById(getId());
            // The tag is the simple class name, so two fragments of the same class get the same
            // tag.
            transaction.add(getId(), newFragment, newFragment.getClass().getSimpleName());
            if (view instanceof ViewGroup) {
                validateViewGroup(newFragment, (ViewGroup) view);
            }
        }

        // A back-stack transaction must use the asynchronous commit because commitNow rejects
        // transactions added to the back stack; the other path commits at once, so the new
        // fragment is in place when this returns.
        if (newFragment != null && addToBackStack) {
            transaction.addToBackStack(newFragment.getClass().getSimpleName());
            transaction.commitAllowingStateLoss();
        } else {
            transaction.commitNowAllowingStateLoss();
        }
    }

    public void d(Throwable t, String message, Object... args) {
        QLog.log(t, logTag, message, 0, QLog.getDebug(), args);
    }

    public void e(Throwable t, String message, Object... args) {
        QLog.log(t, logTag, message, 1, QLog.getDebug(), args);
    }

    public void i(Throwable t, String message, Object... args) {
        QLog.log(t, logTag, message, 3, QLog.getDebug(), args);
    }

    /**
     * Works in the child manager on the given container id; with a null newFragment only the
     * animations are set and an empty transaction is committed.
     */
    public final void replaceFragment(int frameLayout, Fragment newFragment, boolean addToBackStack, boolean hasAnimations) {
        if (!isAdded()) {
            return;
        }

        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
        if (hasAnimations) {
            transaction.setCustomAnimations(
                    R.anim.slide_in_bottom,
                    R.anim.go_down,
                    R.anim.come_up,
                    R.anim.slide_out_bottom
            );
        }

        if (newFragment != null) {
            // replace removes every fragment currently in frameLayout in the child manager before
            // adding the new one.
            transaction.replace(frameLayout, newFragment, newFragment.getClass().getSimpleName());
        }

        if (newFragment != null && addToBackStack) {
            transaction.addToBackStack(newFragment.getClass().getSimpleName());
        }

        // The commit choice follows addOnTop: asynchronous with a back stack, immediate otherwise.
        if (newFragment != null && addToBackStack) {
            transaction.addToBackStack(newFragment.getClass().getSimpleName());
            transaction.commitAllowingStateLoss();
        } else {
            transaction.commitNowAllowingStateLoss();
        }
    }

    public final void replaceSelf(Fragment newFragment, boolean hasAnimations) {
        // Needs a BelsatroBaseActivity host; under any other host the call does nothing.
        Activity activity = getBaseActivity();
        if (activity == null) {
            return;
        }

        if (!isAdded()) {
            return;
        }

        FragmentManager fm = getParentFragmentManager();
        FragmentTransaction transaction = fm.beginTransaction();
        if (hasAnimations) {
            transaction.setCustomAnimations(
                    R.anim.slide_in_bottom,
                    R.anim.go_down,
                    R.anim.come_up,
                    R.anim.slide_out_bottom
            );
        }

        transaction.hide(this);
        List<Fragment> parentFragments = fm.getFragments();

        // Remove the other fragments in this fragment's container.
        for (Fragment fragment : parentFragments) {
            if (fragment == null || fragment.getId() != getId() || fragment == this) {
                continue;
            }

            transaction.remove(fragment);
        }

        if (newFragment != null) {
            View view = activity.findViewById(getId());
            // When the container is a ViewGroup, replace removes every fragment in it, this one
            // included; otherwise the new fragment is added next to the hidden one.
            if (view instanceof ViewGroup) {
                transaction.replace(getId(), newFragment, newFragment.getClass().getSimpleName());
                validateViewGroup(newFragment, (ViewGroup) view);
            } else {
                transaction.add(getId(), newFragment, newFragment.getClass().getSimpleName());
            }
        }

        // No back stack is used here, so the transaction is always committed at once.
        try {
            transaction.commitNowAllowingStateLoss();
        } catch (Exception e) {
            w(e, "Error performing fragment replaceSelf");
            // Retries after 300 ms on the UI thread while shouldTryAgain, keyed on the new
            // fragment's hashCode with 2, allows it; each retry reruns every check above, and a
            // null newFragment is never retried.
            if (newFragment != null && BelsatroUtil.api().shouldTryAgain(newFragment.hashCode(), 2)) {
                BelsatroWorkService.runOnUiThreadDelayed(() -> replaceSelf(newFragment, hasAnimations), 300L);
            }
        }
    }

    public void w(Throwable t, String message, Object... args) {
        QLog.log(t, logTag, message, 2, QLog.getDebug(), args);
    }

    /**
     * Every contest update reruns updateContent(); the passed contest and participant data are not
     * read here.
     */
    public void onContestUpdated(BelsatroContestData contestData, BelsatroParticipantData participantData, JSONObject data) {
        updateContent();
    }

    @Override
    public boolean handleMessage(Message msg) {
        // Returning false marks the message as not handled; a subclass overrides this to consume
        // messages.
        return false;
    }
}
