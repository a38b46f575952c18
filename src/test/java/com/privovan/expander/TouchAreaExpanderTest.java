/*
 * Tests TouchAreaExpander's public calls under Robolectric. Each test makes expansions, then runs
 * the main looper with idle so that posted work and callbacks happen. It then reads back the
 * host's touch delegate bounds, what the debug overlay draws and the listener counts. Touches are
 * dispatched to host, so their coordinates are in host space. setUp builds and lays out the tree
 * before every test. tearDown undoes static and tracked state so that nothing carries into the
 * next test.
 */
package com.privovan.expander;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.TouchDelegate;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

/**
 * Drives TouchAreaExpander as an app would: a 50 x 40 button at (100, 200) in a FrameLayout host,
 * under a root FrameLayout set as an Activity's content. The host sits 56 px below the top of a
 * 320 x 470 visible frame.
 */
@RunWith(RobolectricTestRunner.class)
public class TouchAreaExpanderTest
{
    /**
     * Counts each callback so a test can assert whether each event fired, and how often.
     */
    static class Listener implements ExpanderListener
    {
        int expanded, clicked, collapsed;

        @Override public void onExpanded() { expanded++; }
        @Override public void onClicked() { clicked++; }
        @Override public void onCollapsed() { collapsed++; }
    }

    /** Records the rects and labels drawn on it. */
    static class RecordingCanvas extends Canvas
    {
        /**
         * A LinkedHashSet drops repeated rects, so the same rect drawn twice counts once;
         * assertDraws compares against a one-element set.
         */
        final Set<RectF> rects = new LinkedHashSet<>();
        final List<String> labels = new ArrayList<>();

        @Override public void drawRect(Rect r, Paint paint) { rects.add(new RectF(r)); }
        @Override public void drawRect(float l, float t, float r, float b, Paint paint) { rects.add(new RectF(l, t, r, b)); }
        @Override public void drawText(String text, float x, float y, Paint paint) { labels.add(text); }
    }

    private final Listener listener = new Listener();
    private Activity activity;
    private FrameLayout root;
    private FrameLayout host;
    private Button button;
    /**
     * Raised by the button's own click listener, which shows the view itself was clicked and not
     * only that the listener was told.
     */
    private int buttonClicks;

    @Before
    public void setUp()
    {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        root = new FrameLayout(activity);
        host = new FrameLayout(activity);
        root.addView(host);
        button = addButton(host, 100, 200);
        // The expected default debug labels below depend on this id.
        button.setId(android.R.id.button1);
        button.setOnClickListener(v -> buttonClicks++);
        activity.setContentView(root);
        // Idle lets the activity lay out the tree, so the button's hit rect (100, 200, 150, 240)
        // is known before a test starts.
        idle();
    }

    @After
    public void tearDown()
    {
        // Logger's switch is static, so a test that turned it on would keep logging in the next
        // test unless it is reset here.
        Logger.SetEnabled(false);
        // Removes expansions under any tag so that no delegate outlives its test.
        TouchAreaExpander.collapseAll(button);
        idle();
    }

    /**
     * Places the view through FrameLayout margins, so its hit rect in parent is (left, top, left +
     * width, top + height).
     */
    private <V extends View> V add(ViewGroup parent, V view, int left, int top, int width, int height)
    {
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(width, height);
        lp.leftMargin = left;
        lp.topMargin = top;
        parent.addView(view, lp);
        return view;
    }

    private Button addButton(ViewGroup parent, int left, int top)
    {
        return add(parent, new Button(activity), left, top, 50, 40);
    }

    /**
     * A second host whose button at (200, 50) has hit rect (200, 50, 250, 90); idle lays it out
     * before use.
     */
    private FrameLayout addHost2WithButton()
    {
        FrameLayout host2 = new FrameLayout(activity);
        root.addView(host2);
        addButton(host2, 200, 50);
        idle();
        return host2;
    }

    private static void idle()
    {
        // Runs the tasks due now on the main looper; delayed posts wait until a test advances the
        // clock.
        ShadowLooper.idleMainLooper();
    }

    private void touch(int action, float x, float y)
    {
        // The event goes straight to host, so x and y are host-relative; recycle returns the event
        // to the pool after dispatch.
        MotionEvent e = MotionEvent.obtain(0, 0, action, x, y, 0);
        host.dispatchTouchEvent(e);
        e.recycle();
    }

    private void tap(float x, float y)
    {
        touch(MotionEvent.ACTION_DOWN, x, y);
        touch(MotionEvent.ACTION_UP, x, y);
        // Idling afterwards lets click callbacks posted to the main looper run before the test
        // asserts.
        idle();
    }

    private static Rect delegateRect(ViewGroup vg)
    {
        TouchDelegate d = vg.getTouchDelegate();
        // Fails unless the delegate is the library's own type, which also tells it apart from a
        // plain TouchDelegate set by a test.
        assertTrue(d instanceof TouchAreaExpander.TrackingTouchDelegate);
        // The bounds of region 0 in the delegate info are the widened rect in host coordinates.
        return d.getTouchDelegateInfo().getRegionAt(0).getBounds();
    }

    private static List<TouchAreaExpander.DebugOverlay> overlays(ViewGroup vg)
    {
        List<TouchAreaExpander.DebugOverlay> found = new ArrayList<>();
        // Only direct children are scanned, so a deeper overlay is not found.
        for (int i = 0; i < vg.getChildCount(); i++)
            if (vg.getChildAt(i) instanceof TouchAreaExpander.DebugOverlay)
                found.add((TouchAreaExpander.DebugOverlay) vg.getChildAt(i));
        return found;
    }

    private static RecordingCanvas drawn(View v)
    {
        RecordingCanvas canvas = new RecordingCanvas();
        v.draw(canvas);
        return canvas;
    }

    private static RecordingCanvas drawnOnOnlyOverlay(ViewGroup vg)
    {
        // Exactly one overlay is expected, since repeated calls on one host share it.
        assertEquals(1, overlays(vg).size());
        return drawn(overlays(vg).get(0));
    }

    private static void assertDraws(RecordingCanvas canvas, Rect rect, String label)
    {
        assertEquals(Set.of(new RectF(rect)), canvas.rects);
        assertEquals(List.of(label), canvas.labels);
    }

    private View debugSquare()
    {
        // The click square is found among the root view's direct children by class simple name,
        // and null means it is absent.
        ViewGroup decor = (ViewGroup) button.getRootView();
        for (int i = 0; i < decor.getChildCount(); i++)
            if (decor.getChildAt(i).getClass().getSimpleName().equals("DebugSquareView"))
                return decor.getChildAt(i);
        return null;
    }

    // Job 1
    @Test
    public void expandInstallsDelegateAndTapInMarginClicksView()
    {
        TouchAreaExpander.expand("t", listener, button, 10);
        // Expansion is posted, so neither the delegate nor onExpanded exists until idle runs the
        // looper.
        assertEquals(0, listener.expanded);
        idle();

        // The hit rect (100, 200, 150, 240) grown by 10 on each side gives (90, 190, 160, 250).
        assertEquals(new Rect(90, 190, 160, 250), delegateRect(host));
        assertEquals(1, listener.expanded);

        // (92, 192) lies outside the button but inside the 10 px margin.
        tap(92, 192);
        assertEquals(1, buttonClicks);
        assertEquals(1, listener.clicked);
        assertNull("no click square while logging is off", debugSquare());
    }

    // Job 1: the rect is grown per side and clipped to the window's frame, not to the host.
    @Test
    public void rectIsGrownPerSideAndClippedToVisibleFrameOnly()
    {
        // The sides are left 150, top 300, right 5 and bottom 7, which give (100 - 150, 200 - 300,
        // 150 + 5, 240 + 7); right and bottom lie well inside the frame and stay unclipped.
        TouchAreaExpander.expand("t", listener, button, 150, 300, 5, 7);
        idle();
        // (-50, -100, 155, 247) is (-50, -44, ...) on screen; the frame starts at (0, 0).
        assertEquals(new Rect(0, -56, 155, 247), delegateRect(host));
    }

    // Job 1: with baseBounds the host is its parent and the rect is its own.
    @Test
    public void expandWithBaseBoundsUsesItsParentAndRect()
    {
        // base's hit rect in root is (10, 10, 70, 40).
        FrameLayout base = add(root, new FrameLayout(activity), 10, 10, 60, 30);
        idle();

        TouchAreaExpander.expand("t", listener, button, 1, 2, 3, 4, base);
        idle();

        // (10 - 1, 10 - 2, 70 + 3, 40 + 4), with the delegate on root, base's parent.
        assertEquals(new Rect(9, 8, 73, 44), delegateRect(root));
        assertNull(host.getTouchDelegate());
    }

    // Jobs 1 and 12
    @Test
    @Config(qualifiers = "hdpi")
    public void dpRoundsHalfUpAndTruncatesNegativesAndExpandDpConvertsEachSide()
    {
        // At hdpi, 1 dp is 1.5 px: 10 gives 15, 1 gives 1.5 and rounds to 2, and -10 gives -15,
        // where -15 + 0.5 = -14.5 truncates to -14.
        assertEquals(15, TouchAreaExpander.dp(button, 10));
        assertEquals(2, TouchAreaExpander.dp(button, 1));
        assertEquals(-14, TouchAreaExpander.dp(button, -10));

        // The sides become 2, 3, 5 and -14 px, so (100 - 2, 200 - 3, 150 + 5, 240 - 14); a
        // negative bottom shrinks the rect.
        TouchAreaExpander.expandDp("t", listener, button, 1, 2, 3, -10);
        idle();
        assertEquals(new Rect(98, 197, 155, 226), delegateRect(host));

        // A second expand on the same view replaces the delegate: 15 px per side gives (85, 185,
        // 165, 255).
        TouchAreaExpander.expandDp("t", listener, button, 10);
        idle();
        assertEquals(new Rect(85, 185, 165, 255), delegateRect(host));
    }

    // Job 2
    @Test
    public void expandFromBaseUsesBaseRectAndClicksTarget()
    {
        // base's rect is (20, 20, 80, 80), apart from the button.
        View base = add(host, new View(activity), 20, 20, 60, 60);
        idle();

        TouchAreaExpander.expandFromBase("t", listener, button, 5, 5, 5, 5, base);
        idle();

        assertEquals(new Rect(15, 15, 85, 85), delegateRect(host));
        assertEquals(1, listener.expanded);
        // The tap at (50, 50) is far from the button yet must click it, because the rect came from
        // base grown by 5.
        tap(50, 50);
        assertEquals(1, buttonClicks);
        assertEquals(1, listener.clicked);
    }

    // Job 3
    @Test
    public void expandWithDebugDrawsRectWithDefaultLabel()
    {
        TouchAreaExpander.expandWithDebug("t", listener, button, 10, 0);
        idle();

        assertEquals(new Rect(90, 190, 160, 250), delegateRect(host));
        assertDraws(drawnOnOnlyOverlay(host), new Rect(90, 190, 160, 250), "Button(@button1)");
        assertEquals(1, listener.expanded);
    }

    // Job 3: calls share one overlay, and autoClearMs takes out only its own rect.
    @Test
    public void autoClearRemovesOnlyItsOwnRect()
    {
        // The first rect, (90, 190, 160, 250) labelled short, is timed for 1000 ms; the second has
        // 0 and, as the final assertion expects, stays.
        TouchAreaExpander.expandWithDebug("t", listener, button, 10, 10, 10, 10, "short", 1000);
        TouchAreaExpander.expandDpWithDebug("t", listener, button, 20, 0);
        idle();
        assertEquals(2, drawnOnOnlyOverlay(host).labels.size());

        ShadowLooper.idleMainLooper(1000, TimeUnit.MILLISECONDS);
        // At this test's default density, 20 dp is 20 px, so the rect that remains is (80, 180,
        // 170, 260).
        assertDraws(drawnOnOnlyOverlay(host), new Rect(80, 180, 170, 260), "Button(@button1)");
    }

    // Job 4
    @Test
    public void expandFromBaseWithDebugDrawsBaseRectAndLogsTouches()
    {
        // With logging on, the delegate writes a Debug line under tag Expander for each touch.
        Logger.SetEnabled(true);
        View base = add(host, new View(activity), 20, 20, 60, 60);
        idle();

        TouchAreaExpander.expandFromBaseWithDebug("t", listener, button, 5, 5, 5, 5, "base", 0, base);
        idle();

        assertEquals(new Rect(15, 15, 85, 85), delegateRect(host));
        assertDraws(drawnOnOnlyOverlay(host), new Rect(15, 15, 85, 85), "base");
        tap(50, 50);
        assertEquals(1, buttonClicks);
        assertEquals(1, listener.clicked);
        // action=0 is ACTION_DOWN, logged when the press reaches the delegate.
        assertTrue(ShadowLog.getLogsForTag("Expander").stream().anyMatch(l -> l.msg.startsWith("delegate got action=0")));
    }

    // Job 5: down and up both in the rect and within the slop give one click per gesture.
    @Test
    public void clickNeedsDownAndUpInRectWithinSlop()
    {
        TouchAreaExpander.expand("t", listener, button, 10);
        idle();

        touch(MotionEvent.ACTION_DOWN, 92, 192);
        // x moves from 92 to 155, still inside the rect but 63 px away, which is past the slop.
        touch(MotionEvent.ACTION_UP, 155, 192);
        idle();
        assertEquals("a drag past the slop", 0, listener.clicked);

        // (50, 50) lies outside the rect, so the press never starts there.
        touch(MotionEvent.ACTION_DOWN, 50, 50);
        touch(MotionEvent.ACTION_UP, 92, 192);
        idle();
        assertEquals("a press that starts outside", 0, listener.clicked);

        touch(MotionEvent.ACTION_DOWN, 92, 192);
        // A cancel ends the gesture, so the later up has no press to finish.
        touch(MotionEvent.ACTION_CANCEL, 92, 192);
        touch(MotionEvent.ACTION_UP, 92, 192);
        idle();
        assertEquals("a cancelled press", 0, listener.clicked);

        touch(MotionEvent.ACTION_DOWN, 92, 192);
        touch(MotionEvent.ACTION_UP, 92, 192);
        // A second up without a new down must not click again.
        touch(MotionEvent.ACTION_UP, 92, 192);
        idle();
        assertEquals("one click per gesture", 1, listener.clicked);
    }

    // Job 6
    @Test
    public void clickWithLoggingShowsSquareOnViewForThreeSeconds()
    {
        Logger.SetEnabled(true);
        TouchAreaExpander.expand("t", listener, button, 10);
        idle();

        tap(92, 192);
        // The square appears only with logging on, and it covers the clicked view's on-screen
        // bounds.
        View square = debugSquare();
        // The button lies at (100, 256) on screen, and the root at (0, 0).
        assertEquals(Set.of(new RectF(100, 256, 150, 296)), drawn(square).rects);

        // After 3000 ms the square is gone from the root view.
        ShadowLooper.idleMainLooper(3000, TimeUnit.MILLISECONDS);
        assertNull(debugSquare());
    }

    // Job 7
    @Test
    public void collapseRemovesDelegateAndClearsOrRemovesOverlay()
    {
        TouchAreaExpander.expandWithDebug("t", listener, button, 10, 0);
        idle();

        // With these flags the delegate is removed, and the overlay stays but is emptied.
        TouchAreaExpander.collapse(listener, button, true, false);
        idle();
        assertNull(host.getTouchDelegate());
        assertTrue(drawnOnOnlyOverlay(host).rects.isEmpty());
        assertEquals(1, listener.collapsed);

        // The two-argument form also removes the overlay view.
        TouchAreaExpander.collapse(listener, button);
        idle();
        assertTrue(overlays(host).isEmpty());
        assertEquals(2, listener.collapsed);

        // Nothing is left to remove, yet onCollapsed still fires, taking the count to 3.
        TouchAreaExpander.collapseAndRemoveOverlay(listener, button);
        idle();
        assertEquals(3, listener.collapsed);
    }

    // Job 8
    @Test
    public void collapseAllByTagLeavesOtherTagsAndForgetsHosts()
    {
        FrameLayout host2 = addHost2WithButton();
        TouchAreaExpander.expand("a", listener, button, 10);
        // host2's rect is (200, 50, 250, 90) grown by 10, which is (190, 40, 260, 100).
        TouchAreaExpander.expand("b", listener, host2.getChildAt(0), 10);
        idle();

        // Collapsing tag a leaves host2's tag b delegate in place.
        TouchAreaExpander.collapseAll(button, "a");
        idle();
        assertNull(host.getTouchDelegate());
        assertEquals(new Rect(190, 40, 260, 100), delegateRect(host2));

        // A delegate set by hand on host after its tag was collapsed; collapseAll without a tag
        // must leave it alone.
        TouchDelegate own = new TouchDelegate(new Rect(), button);
        host.setTouchDelegate(own);
        TouchAreaExpander.collapseAll(button);
        idle();
        assertNull(host2.getTouchDelegate());
        assertSame("a forgotten host is left alone", own, host.getTouchDelegate());

        // After the host is removed and its last strong reference dropped, up to 20 GC requests
        // should collect it, so the library must not hold it strongly.
        FrameLayout dropped = addHost2WithButton();
        TouchAreaExpander.expand("c", listener, dropped.getChildAt(0), 10);
        idle();
        root.removeView(dropped);
        WeakReference<View> ref = new WeakReference<>(dropped);
        dropped = null;
        for (int i = 0; i < 20 && ref.get() != null; i++)
            System.gc();
        assertNull("a host dropped without collapseAll is not kept", ref.get());
    }

    // Job 9
    @Test
    public void collapseAllUnderClearsEveryLevel()
    {
        FrameLayout host2 = addHost2WithButton();
        TouchAreaExpander.expandWithDebug("t", listener, button, 10, 0);
        TouchAreaExpander.expandWithDebug("t", listener, host2.getChildAt(0), 10, 0);
        idle();

        // One call walks down from root and reaches both hosts.
        TouchAreaExpander.collapseAllUnder(listener, root);
        idle();

        for (ViewGroup vg : new ViewGroup[] { host, host2 })
        {
            assertNull(vg.getTouchDelegate());
            assertTrue(overlays(vg).isEmpty());
        }
    }

    // Job 10
    @Test
    public void clearDebugEmptiesParentAtOnceAndRemovesOverlaysUnderRoot()
    {
        FrameLayout host2 = addHost2WithButton();
        TouchAreaExpander.expandWithDebug("t", listener, button, 10, 0);
        TouchAreaExpander.expandWithDebug("t", listener, host2.getChildAt(0), 10, 0);
        idle();

        // There is no idle before the checks, because clearing takes effect at once and leaves
        // host2's overlay with its one label.
        TouchAreaExpander.clearDebugOnParent(button);
        assertTrue(drawnOnOnlyOverlay(host).rects.isEmpty());
        assertEquals(1, drawnOnOnlyOverlay(host2).labels.size());

        // Removes the overlays under root but, as the last check shows, keeps the delegates.
        TouchAreaExpander.clearDebugAllUnder(root);
        idle();
        assertTrue(overlays(host).isEmpty());
        assertTrue(overlays(host2).isEmpty());
        assertTrue(host2.getTouchDelegate() != null);
    }

    // Job 11
    @Test
    public void drawHitRectOnceDrawsHitRectUntilAutoClear()
    {
        // Draws the ungrown hit rect, and the overlay is emptied after 500 ms.
        TouchAreaExpander.drawHitRectOnce(button, 500);
        idle();
        assertDraws(drawnOnOnlyOverlay(host), new Rect(100, 200, 150, 240), "Button(@button1)");

        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        assertTrue(drawnOnOnlyOverlay(host).rects.isEmpty());
    }

    // Job 13
    @Test
    public void skippedCallsChangeNothingAndCallNoListener()
    {
        FrameLayout host2 = addHost2WithButton();
        Button hidden = addButton(host, 0, 0);
        hidden.setVisibility(View.GONE);
        // hidden is GONE, and offFrame at x 1000 lies beyond the 320 px wide frame.
        Button offFrame = addButton(host, 1000, 0);
        idle();

        // This button was never added to any parent.
        TouchAreaExpander.expand("t", listener, new Button(activity), 10);
        TouchAreaExpander.expandWithDebug("t", listener, hidden, 10, 0);
        // The base, button, lives in host while the target lives in host2.
        TouchAreaExpander.expandFromBase("t", listener, host2.getChildAt(0), 10, 10, 10, 10, button);
        TouchAreaExpander.expand("t", listener, offFrame, 10);
        idle();
        TouchAreaExpander.expand("t", listener, button, 10);
        // host is removed before idle, so the posted expand finds it detached and logs that.
        root.removeView(host);
        idle();

        assertEquals(0, listener.expanded + listener.clicked + listener.collapsed);
        assertNull(host.getTouchDelegate());
        assertTrue(overlays(host).isEmpty());
        assertTrue(ShadowLog.getLogsForTag("Expander").stream().anyMatch(l -> l.msg.startsWith("expand: host not attached")));
    }
}
