/*
 * find walks the view tree depth first, looking for a visible TextView whose trimmed text equals
 * the target. tap sends real down and up events through the root view and reads, through
 * ViewGroup's touch target chain, which view actually took the down. Every wait goes through
 * AppRunner.waitUntil or AppRunner.idle with a fixed limit, so a tap on a view that never becomes
 * reachable fails with a message naming the view.
 */
package com.belsatro.studio;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/** Finds a shown text under a view and taps it as a finger does. */
public final class Taps {

    private Taps() {
    }

    public static TextView find(View view, String text) {
        // A view that is not VISIBLE hides its whole subtree, so its children are not searched.
        if (view.getVisibility() != View.VISIBLE) return null;
        // The shown text is trimmed, so spaces around it do not block a match; otherwise the match
        // is exact and case sensitive.
        if (view instanceof TextView && text.equals(String.valueOf(((TextView) view).getText()).trim())) return (TextView) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = find(((ViewGroup) view).getChildAt(i), text);
                // The first match in child order wins, so when two views show the same text, the
                // earlier one is returned.
                if (found != null) return found;
            }
        }
        return null;
    }

    public static void tap(View root, String text) {
        View view = find(root, text);
        // The failure lists every text under the root, showing what was on screen instead.
        if (view == null) throw new AssertionError("no text " + text + " in " + AppRunner.texts(root));
        tap(view);
    }

    /**
     * Taps the view as a finger does: scrolled into sight when it lies outside, a down and an up
     * touch at its centre, sent through its window's root view, then the looper runs. While
     * another view than it, one inside it or its nearest parent that takes taps gets the touch (a
     * loading layer over it, a list still scrolling), it waits; then fails naming that view.
     */
    public static void tap(View view) {
        tap(view, 0.5f);
    }

    /** Taps the view as {@link #tap(View)} does, at that fraction of its width from its start. */
    public static void tap(View view, float across) {
        try {
            // Waits up to 5 s for the view to be shown with a width and height above zero; a view
            // that is not laid out has no centre to touch.
            AppRunner.waitUntil(() -> view.isShown() && view.getWidth() > 0 && view.getHeight() > 0, 5_000);
        } catch (AssertionError e) {
            throw new AssertionError("not shown: " + view);
        }
        // immediate=true asks scrolling parents to jump instead of animating, so the 50 ms idle
        // below is enough for the position to settle.
        view.requestRectangleOnScreen(new android.graphics.Rect(0, 0, view.getWidth(), view.getHeight()), true);
        AppRunner.idle(50);
        View root = view.getRootView();
        int[] at = new int[2];
        view.getLocationInWindow(at);
        // Example: a view at window x 100 with width 200, tapped at across 0.5, gets x 200. y is
        // always the vertical centre.
        float x = at[0] + view.getWidth() * across, y = at[1] + view.getHeight() / 2f;
        // A point outside the root's bounds would reach no view, so the tap fails here instead of
        // touching nothing.
        if (x < 0 || y < 0 || x >= root.getWidth() || y >= root.getHeight()) {
            throw new AssertionError("not on screen: " + view + " at " + x + "," + y);
        }
        // The handler starts at the view and moves to its nearest clickable ancestor, walking up
        // while the parent is a View; the root's parent is not a View, so the walk stops there.
        View[] took = new View[1], handler = {view};
        while (!handler[0].isClickable() && handler[0].getParent() instanceof View) handler[0] = (View) handler[0].getParent();
        try {
            // Each try sends a down and reads which view took it. If some other view took it, a
            // cancel undoes the down so the next try starts clean, until 5 s pass.
            AppRunner.waitUntil(() -> {
                long now = android.os.SystemClock.uptimeMillis();
                send(root, MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
                took[0] = touched(root);
                // The down counts as landed when the handler took it, or the view itself or
                // anything inside it did.
                if (took[0] == handler[0] || within(took[0], view)) return true;
                send(root, MotionEvent.obtain(now, now, MotionEvent.ACTION_CANCEL, x, y, 0));
                return false;
            }, 5_000);
        } catch (AssertionError e) {
            throw new AssertionError("the tap on " + view + " went to " + took[0]);
        }
        long now = android.os.SystemClock.uptimeMillis();
        // The up goes to the same point and is sent only after an accepted down, completing the
        // gesture on the view that took that down.
        send(root, MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
        AppRunner.idle(300);
    }

    private static void send(View root, MotionEvent event) {
        root.dispatchTouchEvent(event);
        // Every event is recycled after it is dispatched, because MotionEvent.obtain takes it from
        // a shared pool.
        event.recycle();
    }

    /** The innermost view that took the last down touch sent to the root. */
    private static View touched(View root) {
        try {
            // mFirstTouchTarget heads a ViewGroup's list of the children holding the current
            // touch. Following its child field level by level ends at the innermost view that took
            // the down, or at the root when no child took it.
            java.lang.reflect.Field first = ViewGroup.class.getDeclaredField("mFirstTouchTarget");
            first.setAccessible(true);
            View view = root;
            // Only the first target of each level is followed, which is enough for the single
            // pointer that tap sends.
            for (Object target; view instanceof ViewGroup && (target = first.get(view)) != null; ) {
                java.lang.reflect.Field child = target.getClass().getDeclaredField("child");
                child.setAccessible(true);
                view = (View) child.get(target);
            }
            return view;
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Whether {@code inner} is {@code outer} or lies under it. */
    private static boolean within(View inner, View outer) {
        // Walks up through parents; the loop stops at the parent above the topmost View, which is
        // not a View.
        for (Object v = inner; v instanceof View; v = ((View) v).getParent()) if (v == outer) return true;
        return false;
    }

    /** Waits until the shown texts under the view pass the check; on a timeout, fails naming them. */
    public static void await(View view, java.util.function.Predicate<java.util.List<String>> check) {
        try {
            // The texts are read again on every poll, so the check always sees the current screen;
            // the limit is 10 s.
            AppRunner.waitUntil(() -> check.test(AppRunner.texts(view)), 10_000);
        } catch (AssertionError e) {
            throw new AssertionError("timed out; texts: " + AppRunner.texts(view));
        }
    }

    /** Waits until a shown text under the view holds {@code text}. */
    public static void await(View view, String text) {
        // Contains, not equals: for example, a shown Follow news is matched by news.
        await(view, texts -> texts.stream().anyMatch(t -> t.contains(text)));
    }
}
