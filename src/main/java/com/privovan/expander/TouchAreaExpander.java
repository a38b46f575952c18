/*
 * Widens the area in which taps reach a target view by installing a tracking TouchDelegate on a
 * host ViewGroup, the parent of the target or of a separate base view. Each expand variant posts
 * its work to the host, checks attachment, ancestry and layout, maps the base's bounds into host
 * coordinates, grows them by the margins, clips them to the window's visible frame, installs the
 * delegate, records the host by tag and fires onExpanded. Debug variants also draw the rectangle
 * on one transparent overlay child of the host. collapseAll clears hosts by tag; the other
 * collapse methods act on a view's parent or subtree.
 */
package com.privovan.expander;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.TouchDelegate;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewParent;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public final class TouchAreaExpander
{
    /**
     * Registry consulted only by the collapseAll overloads; collected hosts are not pruned from
     * it, so collapseAll must skip entries whose weak reference has gone null.
     */
    private static List<OverlayedGroup> overlayedGroups = new ArrayList<OverlayedGroup>();

    /**
     * All members are static; the class holds no per-instance state.
     */
    private TouchAreaExpander()
    {
    }

    /**
     * Converts dp to px by the view's density and rounds half up by adding 0.5 before truncating:
     * at density 2.75, 10 dp gives 27.5 + 0.5 = 28 px. Truncation goes toward zero, so negative
     * input rounds differently (-10 dp gives -27 px), and a negative margin shrinks the rectangle
     * instead of growing it.
     */
    public static int dp(View view, float dp){ return (int)(dp * view.getResources().getDisplayMetrics().density + 0.5f); }

     // Cắt rect vào cả viewport của window lẫn bounds của parent group
    private static void clampToScreenAndParent(ViewGroup parent, Rect r) {
        if (r == null) return;

        Rect parentGlobal = new Rect();
        parent.getGlobalVisibleRect(parentGlobal);

        int[] parentXY = new int[2];
        parent.getLocationOnScreen(parentXY);

        Rect inter = new Rect(r);
        inter.offset(parentXY[0], parentXY[1]);
        if (!inter.intersect(parentGlobal)) {
            r.setEmpty();
            return;
        }
        inter.offset(-parentXY[0], -parentXY[1]);
        r.set(inter);

        Rect parentLocal = new Rect(0, 0, parent.getWidth(), parent.getHeight());
        r.intersect(parentLocal);

    }

    /**
     * Clips r, given in anchor's local coordinates, to the window's visible display frame by
     * shifting r to screen coordinates with anchor's on-screen position, intersecting, and
     * shifting back. Example: anchor at screen (0, 100) and r = (-20, -20, 120, 60) becomes (-20,
     * 80, 120, 160); against a frame of (0, 72, 1080, 2340) that clips to (0, 80, 120, 160), which
     * is (0, -20, 120, 60) locally. With no overlap r is emptied, and callers treat that as a
     * reason to stop.
     */
    private static void clampToScreenOnly(View anchor, Rect r) {
        if (r == null) return;

        Rect screen = new Rect();
        anchor.getWindowVisibleDisplayFrame(screen);

        int[] loc = new int[2];
        anchor.getLocationOnScreen(loc);

        Rect clipped = new Rect(r);
        clipped.offset(loc[0], loc[1]);
        // Rect.intersect leaves the rect unchanged when there is no overlap, so the empty case has
        // to be set explicitly rather than relying on the intersection.
        if (!clipped.intersect(screen)) {
            r.setEmpty();
            return;
        }
        clipped.offset(-loc[0], -loc[1]);
        r.set(clipped);
    }

////////////////////////_expand_///////////////////////////
    /**
     * Expands anchor's touch area and produce events to @param listener.
     * @param tag tag of listener
     * @param listener expander listener
     * @param target view to expand
     * @param dpMargin expand amount in dp (applied to all four sides)
     */
    public static void expandDp(String tag, final ExpanderListener listener, final View target, float dpMargin)
    {
        // The dp conversion reads target's display density, so target must be non-null even before
        // any host check runs.
        expand(tag, listener, target, dp(target, dpMargin));
    }

    /**
     * Expands anchor's touch area and produce events to @param listener.
     * @param tag tag of listener
     * @param listener expander listener
     * @param target view to expand
     * @param dpLeftExp expand amount in dp on the left side
     * @param dpTopExp expand amount in dp on the top side
     * @param dpRightExp expand amount in dp on the right side
     * @param dpBottomExp expand amount in dp on the bottom side
     */
    public static void expandDp(String tag, final ExpanderListener listener, final View target, float dpLeftExp, float dpTopExp, float dpRightExp, float dpBottomExp)
    {
        expand(tag, listener, target, dp(target, dpLeftExp), dp(target, dpTopExp), dp(target, dpRightExp), dp(target, dpBottomExp));
    }

    /**
     * Expands anchor's touch area and produce events to @param listener.
     * @param tag tag of listener
     * @param listener expander listener
     * @param target view to expand
     * @param pixelMargin expand amount in px (applied to all four sides)
     */
    public static void expand(String tag, final ExpanderListener listener, final View target, int pixelMargin)
    {
        expand(tag, listener, target, pixelMargin, pixelMargin, pixelMargin, pixelMargin);
    }

    /**
     * Expands anchor's touch area and produce events to @param listener.
     * @param tag tag of listener
     * @param listener expander listener
     * @param target view to expand
     * @param leftExp expand amount in px on the left side
     * @param topExp expand amount in px on the top side
     * @param rightExp expand amount in px on the right side
     * @param bottomExp expand amount in px on the bottom side
     */
    public static void expand(String tag, final ExpanderListener listener, final View target, int leftExp, int topExp, int rightExp, int bottomExp)
    {
        // A null base makes the target's own bounds the starting rectangle and the target's parent
        // the host.
        expand(tag, listener, target, leftExp, topExp, rightExp, bottomExp, null);
    }

    /**
     * Expands anchor's touch area and produce events to @param listener.
     * @param tag tag of listener
     * @param listener expander listener
     * @param target view to expand
     * @param leftExp expand amount in px on the left side
     * @param topExp expand amount in px on the top side
     * @param rightExp expand amount in px on the right side
     * @param bottomExp expand amount in px on the bottom side
     * @param baseBounds view have size to calculate bound of delegate 
     */
  public static void expand(String tag, final ExpanderListener listener, final View target, int leftExp, int topExp, int rightExp, int bottomExp, final ViewGroup baseBounds)
  {
      // Only the chosen view's parent is verified here; on failure this overload returns without
      // logging and the listener hears nothing.
      if (baseBounds != null) {
          final View parent = (View) baseBounds.getParent();
          if (!(parent instanceof ViewGroup)) return;
      }
      else {
          final View parent = (View) target.getParent();
          if (!(parent instanceof ViewGroup)) return;
      }

      // The delegate goes on this host, and since a view holds a single TouchDelegate, a later
      // expansion under the same host replaces this one rather than adding to it.
      final ViewGroup vg;
      if (baseBounds != null)
          vg = (ViewGroup) baseBounds.getParent();
      else
          vg = (ViewGroup) target.getParent();

      // The caller returns at once; success is reported only through onExpanded, which never fires
      // when any check in the task fails.
      vg.post(new Runnable()
      {
          @Override
          public void run()
          {
              // Attachment is rechecked inside the task because the views may have been detached
              // between the call and the task running.
              if (!isViewAttached(vg)) {
                  Logger.Error("Expander", "expand: host not attached, skip. host=" + vg);
                  return;
              }

              // base is the view whose bounds set the rectangle, target the one that receives
              // forwarded touches; without baseBounds they are the same view.
              final View base = (baseBounds != null ? baseBounds : target);
              if (!isViewAttached(base)) {
                  Logger.Error("Expander", "expand: base not attached, skip. base=" + base);
                  return;
              }
              if (!isViewAttached(target)) {
                  Logger.Error("Expander", "expand: target not attached, skip. target=" + target);
                  return;
              }

              // đảm bảo cùng root
              if (!isDescendant(vg, base)) {
                  Logger.Error("Expander", "expand: base is NOT descendant of host. host=" + vg.getClass().getSimpleName() + "@" + System.identityHashCode(vg) + " base=" + base.getClass().getSimpleName() + "@" + System.identityHashCode(base));
                  return;
              }
              // Both views must lie under the host because offsetDescendantRectToMyCoords throws
              // IllegalArgumentException for a view outside it; when baseBounds is absent both
              // checks test the same view.
              if (!isDescendant(vg, target)) {
                  Logger.Error("Expander", "expand: target is NOT descendant of host. host=" + vg.getClass().getSimpleName() + "@" + System.identityHashCode(vg) + " target=" + target.getClass().getSimpleName() + "@" + System.identityHashCode(target));
                  return;
              }

              // The starting rectangle is the base's full size mapped into host coordinates; a
              // zero width or height is taken as not yet laid out and ends the task with no
              // callback.
              final Rect rect = new Rect();
              if (baseBounds != null) {
                  if (baseBounds.getWidth() == 0 || baseBounds.getHeight() == 0) {
                      Logger.Debug("Expander", "expand: baseBounds not laid out, skip. baseBounds=" + baseBounds);
                      return;
                  }
                  rect.set(0, 0, baseBounds.getWidth(), baseBounds.getHeight());
                  vg.offsetDescendantRectToMyCoords(baseBounds, rect);
              }
              else {
                  if (target.getWidth() == 0 || target.getHeight() == 0) {
                      Logger.Debug("Expander", "expand: target not laid out, skip. target=" + target);
                      return;
                  }
                  rect.set(0, 0, target.getWidth(), target.getHeight());
                  vg.offsetDescendantRectToMyCoords(target, rect);
              }

              // Each side moves outward by its margin. Example: a base at (40, 100) in the host,
              // sized 100 x 50, gives (40, 100, 140, 150); margins of 20 on each side give (20,
              // 80, 160, 170).
              rect.left -= leftExp;
              rect.top -= topExp;
              rect.right += rightExp;
              rect.bottom += bottomExp;

              // Clipping uses the host's screen position, since rect is now in host coordinates.
              clampToScreenOnly(vg, rect);
              if (rect.isEmpty()) {
                  Logger.Error("Expander", "expand: rect empty after clamp, skip.");
                  return;
              }

              Logger.Debug("Expander", "Add tracking touch delegate to view: " + vg.getClass());
              // The delegate sees the host's touches, reports clicks inside rect to listener and
              // lets the base class forward gestures to target.
              vg.setTouchDelegate(new TrackingTouchDelegate(listener, rect, target));
              Logger.Debug("Expander", "Expanded view:" + target.getClass());

              // The entry holds the host weakly, so a screen dropped without collapseAll can still
              // be collected; collapseAll removes the entry, while collapse and collapseAllUnder
              // leave this list alone. Each successful call adds one entry, even for a host that
              // is already listed.
              overlayedGroups.add(new OverlayedGroup(tag, vg, null));
              ExpandManager.runOnUIThread(() -> {
                  listener.onExpanded();
              });
        }
    });
  }

////////////////////////_expandFromBase_///////////////////////////

  public static void expandFromBase(String tag, final ExpanderListener listener,
                                    final View target, int leftExp, int topExp, int rightExp, int bottomExp,
                                    final View baseBounds)
  {
      // baseBounds is required and dereferenced at once; the host is always its parent. Unlike
      // expand, the target must be laid out as well as the base, since one sets the rectangle and
      // the other receives the forwarded touches.
      final View parent = (View) baseBounds.getParent();
      if (!(parent instanceof ViewGroup)) {
        Logger.Error("Expander", "expandFromBase: parent of baseBounds is not ViewGroup. parent=" + (parent == null ? "null" : parent.getClass().getSimpleName()));
        return;
      }

      final ViewGroup host = (ViewGroup) parent;

      host.post(new Runnable()
      {
          @Override
          public void run()
          {
              if (!isViewAttached(host)) {
                  Logger.Error("Expander", "expandFromBase: host not attached, skip. host=" + host);
                  return;
              }
              if (!isViewAttached(baseBounds)) {
                  Logger.Error("Expander", "expandFromBase: baseBounds not attached, skip. baseBounds=" + baseBounds);
                  return;
              }
              if (!isViewAttached(target)) {
                  Logger.Error("Expander", "expandFromBase: target not attached, skip. target=" + target);
                  return;
              }

              if (!isDescendant(host, baseBounds)) {
                  Logger.Error("Expander", "expandFromBase: baseBounds is NOT descendant of host. host=" + host.getClass().getSimpleName() + "@" + System.identityHashCode(host) + " baseBounds=" + baseBounds.getClass().getSimpleName() + "@" + System.identityHashCode(baseBounds));
                  return;
              }
              if (!isDescendant(host, target)) {
                  Logger.Error("Expander", "expandFromBase: target is NOT descendant of host. host=" + host.getClass().getSimpleName() + "@" + System.identityHashCode(host) + " target=" + target.getClass().getSimpleName() + "@" + System.identityHashCode(target));
                  return;
              }

              if (baseBounds.getWidth() == 0 || baseBounds.getHeight() == 0) {
                  Logger.Error("Expander", "expandFromBase: baseBounds not laid out yet, skip. baseBounds=" + baseBounds);
                  return;
              }
              if (target.getWidth() == 0 || target.getHeight() == 0) {
                  Logger.Error("Expander", "expandFromBase: target not laid out yet, skip. target=" + target);
                  return;
              }

              Rect rect = new Rect(0, 0, baseBounds.getWidth(), baseBounds.getHeight());
              // The rectangle always comes from baseBounds here, never from target.
              host.offsetDescendantRectToMyCoords(baseBounds, rect);

              rect.left -= leftExp;
              rect.top -= topExp;
              rect.right += rightExp;
              rect.bottom += bottomExp;

              clampToScreenOnly(host, rect);
              if (rect.isEmpty()) {
                  Logger.Error("Expander", "expandFromBase: rect empty after clamp, skip.");
                  return;
              }

              // Replaces any delegate the host already had.
              host.setTouchDelegate(new TrackingTouchDelegate(listener, rect, target));
              Logger.Debug("Expander", "Add tracking touch delegate to host: " + host.getClass());
              Logger.Debug("Expander", "Expanded bounds (from base): " + rect + " delegateView=" + target.getClass());
              overlayedGroups.add(new OverlayedGroup(tag, host, null));

              Logger.Debug("Expander", "Add debug overlay view");
              ExpandManager.runOnUIThread(() -> {
                  listener.onExpanded();
              });
          }
      });
  }

////////////////////////_expandWithDebug_///////////////////////////

    public static void expandDpWithDebug(String tag, final ExpanderListener listener, final View target, float dpMargin, long autoClearMs)
    {
        // The margin is converted once and reused on all four sides; with no label, the overlay
        // shows the target's default label.
        int ex = dp(target, dpMargin);
        expandWithDebug(tag, listener, target, ex, ex, ex, ex, null, autoClearMs);
    }

    /**
     * Expands delegate with debug rect and produce events to @param listener.
     * @param tag tag of listener
     * @param listener expander listener
     * @param target view to expand
     * @param pixelMargin expand amount in px
     */
    public static void expandWithDebug(String tag, final ExpanderListener listener, final View target, int pixelMargin, long autoClearMs)
    {
        expandWithDebug(tag, listener, target, pixelMargin, pixelMargin, pixelMargin, pixelMargin, null, autoClearMs);
    }

    /**
     * Expands delegate with debug rect and produce events to @param listener.
     * @param tag tag of listener
     * @param listener expander listener
     * @param target view to expand
     * @param leftExp expand amount in px
     * @param topExp expand amount in px
     * @param rightExp expand amount in px
     * @param bottomExp expand amount in px
     */
    public static void expandWithDebug(String tag, final ExpanderListener listener, final View target, int leftExp, int topExp, int rightExp, int bottomExp, long autoClearMs)
    {
        expandWithDebug(tag, listener, target, leftExp, topExp, rightExp, bottomExp, null, autoClearMs);
    }

    /**
     * Expands delegate with debug rect and produce events to @param listener.
     * @param tag tag of listener
     * @param listener expander listener
     * @param target view to expand
     * @param leftExp expand amount in px
     * @param topExp expand amount in px
     * @param rightExp expand amount in px
     * @param bottomExp expand amount in px
     * @param label debug label text
     * @param autoClearMs time in ms to auto-clear debug rect (<=0 will persist)
     */
    public static void expandWithDebug(String tag, final ExpanderListener listener, final View target, int leftExp, int topExp, int rightExp, int bottomExp, String label, long autoClearMs)
    {
        expandWithDebug(tag, listener, target, leftExp, topExp, rightExp, bottomExp, label, autoClearMs, null);
    }

    /**
     * Expands delegate with debug rect and produce events to @param listener.
     * @param tag tag of listener
     * @param listener expander listener
     * @param target view to expand
     * @param leftExp expand amount in px
     * @param topExp expand amount in px
     * @param rightExp expand amount in px
     * @param bottomExp expand amount in px
     * @param label debug label text
     * @param autoClearMs time in ms to auto-clear debug rect (<=0 will persist)
     * @param baseBounds view have size to calculate bound of delegate 
     */
    public static void expandWithDebug(
            String tag,
            final ExpanderListener listener,
            final View target,
            int leftExp, int topExp, int rightExp, int bottomExp,
            final String label,
            final long autoClearMs,
            final View baseBounds
    )
    {
        // Unlike expand, baseBounds may be any View and a failed parent check is logged.
        final ViewGroup vg;
        if (baseBounds != null) {
            View parent = (View) baseBounds.getParent();
            if (!(parent instanceof ViewGroup)) {
              Logger.Error("Expander", "expandWithDebug: parent of baseBounds not is ViewGroup. parent=" + (parent == null ? "null" : parent.getClass().getSimpleName()));
              return;
            }

            vg = (ViewGroup) parent;
        }
        else {
            View parent = (View) target.getParent();
            if (!(parent instanceof ViewGroup)) {
              Logger.Error("Expander", "expandWithDebug: parent of target not is ViewGroup. parent=" + (parent == null ? "null" : parent.getClass().getSimpleName()));
              return;
            }

            vg = (ViewGroup) parent;
        }

        // The task repeats expand's checks and rectangle, then also draws the rectangle on the
        // host's overlay.
        vg.post(new Runnable()
        {
            @Override
            public void run()
            {
                // Kiểm tra attach
                if (!isViewAttached(vg)) {
                    Logger.Error("Expander", "expandWithDebug: host not attached, skip. host=" + vg);
                    return;
                }

                final View base = (baseBounds != null ? baseBounds : target);
                if (!isViewAttached(base)) {
                    Logger.Error("Expander", "expandWithDebug: base not attached, skip. base=" + base);
                    return;
                }
                if (!isViewAttached(target)) {
                    Logger.Error("Expander", "expandWithDebug: target not attached, skip. target=" + target);
                    return;
                }

                if (!isDescendant(vg, base)) {
                    Logger.Error("Expander", "expandWithDebug: base is NOT descendant of host. host=" + vg.getClass().getSimpleName() + "@" + System.identityHashCode(vg) + " base=" + base.getClass().getSimpleName() + "@" + System.identityHashCode(base));
                    return;
                }
                if (!isDescendant(vg, target)) {
                    Logger.Error("Expander", "expandWithDebug: target is NOT descendant of host. host=" + vg.getClass().getSimpleName() + "@" + System.identityHashCode(vg) + " target=" + target.getClass().getSimpleName() + "@" + System.identityHashCode(target));
                    return;
                }

                final Rect rect = new Rect();
                if (baseBounds != null) {
                    if (baseBounds.getWidth() == 0 || baseBounds.getHeight() == 0) {
                        Logger.Error("Expander", "expandWithDebug: baseBounds not laid out, skip. baseBounds=" + baseBounds);
                        return;
                    }
                  
                    rect.set(0, 0, baseBounds.getWidth(), baseBounds.getHeight());
                    vg.offsetDescendantRectToMyCoords(baseBounds, rect);
                }  
                else {
                    if (target.getWidth() == 0 || target.getHeight() == 0) {
                        Logger.Error("Expander", "expandWithDebug: target not laid out, skip. target=" + target);
                        return;
                    }

                    rect.set(0, 0, target.getWidth(), target.getHeight());
                    vg.offsetDescendantRectToMyCoords(target, rect);
                }

                rect.left -= leftExp;
                rect.top -= topExp;
                rect.right += rightExp;
                rect.bottom += bottomExp;

                // A rectangle pushed entirely off the visible frame comes back empty and stops the
                // task before anything is installed or drawn.
                clampToScreenOnly(vg, rect);

                if (rect.isEmpty()) {
                    Logger.Error("Expander", "expandWithDebug: rect empty after clamp, skip.");
                    return;
                }

                vg.setTouchDelegate(new TrackingTouchDelegate(listener, rect, target));
                Logger.Debug("Expander", "Add tracking touch delegate to view: " + vg.getClass());
                Logger.Debug("Expander", "Expanded view:" + target.getClass());

                // overlay (chỉ 1 instance per vg)
                DebugOverlay overlay = DebugOverlay.getOrCreateOn(vg);
                // rect is in host coordinates and the overlay fills the host, so the drawing lines
                // up with the zone the delegate listens on; the returned id lets the auto-clear
                // task remove only this rectangle.
                int id = overlay.addRect(rect, (label != null ? label : buildDefaultLabel(target)), null, null);

                // The entry's overlay slot is left null, so collapseAll resets the delegate but
                // leaves this overlay attached; collapse and collapseAllUnder are the calls that
                // detach it.
                overlayedGroups.add(new OverlayedGroup(tag, vg, null));
                Logger.Debug("Expander", "Add debug overlay view");

                // auto clear
                if (autoClearMs > 0) {
                    // The delayed removal targets this id only; if the overlay was already emptied
                    // by clearAll, remove finds nothing and changes nothing.
                    overlay.postDelayed(new Runnable() {
                        @Override public void run() {
                            overlay.remove(id);
                        }
                    }, autoClearMs);
                }

                ExpandManager.runOnUIThread(() -> {
                    listener.onExpanded();
                });
            }
        });
    }

    /**
     * Takes its host from baseBounds like expandFromBase and draws like expandWithDebug; when
     * logging is enabled it also logs each touch that reaches target.
     */
    public static void expandFromBaseWithDebug(String tag, final ExpanderListener listener,
                                               final View target, int leftExp, int topExp, int rightExp, int bottomExp,
                                               final String label, final long autoClearMs,
                                               final View baseBounds)
    {
        final View parent = (View) baseBounds.getParent();
        if (!(parent instanceof ViewGroup)) {
            Logger.Error("Expander", "expandFromBaseWithDebug: parent of baseBounds is not ViewGroup. parent=" + (parent == null ? "null" : parent.getClass().getSimpleName()));
            return;
        }

        final ViewGroup host = (ViewGroup) parent;

        host.post(new Runnable()
        {
            @Override
            public void run()
            {
                if (!isViewAttached(host)) {
                    Logger.Error("Expander", "expandFromBaseWithDebug: host not attached, skip. host=" + host);
                    return;
                }
                if (!isViewAttached(baseBounds)) {
                    Logger.Error("Expander", "expandFromBaseWithDebug: baseBounds not attached, skip. baseBounds=" + baseBounds);
                    return;
                }
                if (!isViewAttached(target)) {
                    Logger.Error("Expander", "expandFromBaseWithDebug: target not attached, skip. target=" + target);
                    return;
                }

                if (!isDescendant(host, baseBounds)) {
                    Logger.Error("Expander", "expandFromBaseWithDebug: baseBounds is NOT descendant of host. host=" + host.getClass().getSimpleName() + "@" + System.identityHashCode(host) + " baseBounds=" + baseBounds.getClass().getSimpleName() + "@" + System.identityHashCode(baseBounds));
                    return;
                }
                if (!isDescendant(host, target)) {
                    Logger.Error("Expander", "expandFromBaseWithDebug: target is NOT descendant of host. host=" + host.getClass().getSimpleName() + "@" + System.identityHashCode(host) + " target=" + target.getClass().getSimpleName() + "@" + System.identityHashCode(target));
                    return;
                }

                if (baseBounds.getWidth() == 0 || baseBounds.getHeight() == 0) {
                    Logger.Error("Expander", "expandFromBaseWithDebug: baseBounds not laid out yet, skip. baseBounds=" + baseBounds);
                    return;
                }
                if (target.getWidth() == 0 || target.getHeight() == 0) {
                    Logger.Error("Expander", "expandFromBaseWithDebug: target not laid out yet, skip. target=" + target);
                    return;
                }

                Rect rect = new Rect(0, 0, baseBounds.getWidth(), baseBounds.getHeight());
                host.offsetDescendantRectToMyCoords(baseBounds, rect);

                rect.left -= leftExp;
                rect.top -= topExp;
                rect.right += rightExp;
                rect.bottom += bottomExp;

                clampToScreenOnly(host, rect);
                if (rect.isEmpty()) {
                    Logger.Error("Expander", "expandFromBaseWithDebug: rect empty after clamp, skip.");
                    return;
                }

                host.setTouchDelegate(new TrackingTouchDelegate(listener, rect, target));

                // Log touches that actually reach the delegate view
                if (Logger.IsEnabled()) {
                    // A view keeps one OnTouchListener, so this replaces any touch listener target
                    // already had; returning false leaves each event to target's own handling.
                    target.setOnTouchListener((v, event) -> {
                        Logger.Debug("Expander", "delegate got action=" + event.getActionMasked() + " x=" + event.getX() + " y=" + event.getY() + " view=" + v.getClass().getSimpleName() + " id=" + v.getId());
                        return false;
                    });
                }

                Logger.Debug("Expander", "Add tracking touch delegate to host: " + host.getClass());
                Logger.Debug("Expander", "Expanded bounds (from base): " + rect + " delegateView=" + target.getClass());

                // Reuses the host's existing overlay if there is one, so repeated debug expansions
                // stack rectangles on one view.
                DebugOverlay overlay = DebugOverlay.getOrCreateOn(host);
                int id = overlay.addRect(rect, (label != null ? label : buildDefaultLabel(target)), null, null);

                overlayedGroups.add(new OverlayedGroup(tag, host, null));
                Logger.Debug("Expander", "Add debug overlay view");

                // auto clear
                if (autoClearMs > 0) {
                    overlay.postDelayed(new Runnable() {
                        @Override public void run() {
                            overlay.remove(id);
                        }
                    }, autoClearMs);
                }

                ExpandManager.runOnUIThread(() -> {
                    listener.onExpanded();
                });
            }
        });
    }

    /**
     * For each recorded host still alive, posts a task that removes its delegate and detaches the
     * entry's overlay when one is stored; the list is emptied right away while those tasks run
     * later. No listener is notified, and errors inside a task are swallowed. A host listed twice
     * just gets the same removal twice.
     */
    public static void collapseAll(View target)
    {
        if (overlayedGroups == null || overlayedGroups.size() <= 0)
            return;

        for (int i = overlayedGroups.size() - 1; i >= 0; i--)
        {
            // A collected host yields null and is skipped; its entry still goes when the list is
            // cleared below.
            final ViewGroup viewGroup = overlayedGroups.get(i).viewGroup.get();
            final DebugOverlay debugOverlay = overlayedGroups.get(i).debugOverlay;

            if (viewGroup != null)
            {
                viewGroup.post(() -> {
                    try {
                        // Remove tracking touch delegate
                        viewGroup.setTouchDelegate(null);

                        // Remove debug overlay draw
                        Logger.Debug("Expander", "Remove tracking touch delegate view: " + viewGroup.getClass());
                        if (debugOverlay != null) 
                        {
                            Logger.Debug("Expander", "Remove debug overlay view:" + debugOverlay.getClass());
                            viewGroup.removeView(debugOverlay);
                        }
                    }
                    catch (Throwable ex) {
                        // Ignore
                    }
                });
            }
        }

        overlayedGroups.clear();
    }

    /**
     * Like collapseAll, but only for entries whose tag matches; TextUtils.equals lets a null tag
     * match entries stored with a null tag. Matches are gathered first and removed afterward, and
     * removeAll compares by identity because OverlayedGroup does not override equals.
     */
    public static void collapseAll(View target, String groupTag)
    {
        if (overlayedGroups == null || overlayedGroups.size() <= 0)
            return;

        List<OverlayedGroup> removedList = new ArrayList<>();
        for (int i = overlayedGroups.size() - 1; i >= 0; i--)
        {
            OverlayedGroup group = overlayedGroups.get(i);

            if (TextUtils.equals(group.groupTag, groupTag))
            {
                final ViewGroup viewGroup = group.viewGroup.get();
                final DebugOverlay debugOverlay = group.debugOverlay;
                if (viewGroup != null)
                {
                    viewGroup.post(() -> {
                        try {
                            // Remove tracking touch delegate
                            viewGroup.setTouchDelegate(null);

                            // Remove debug overlay draw
                            Logger.Debug("Expander", "Remove tracking touch delegate view: " + viewGroup.getClass());
                            if (debugOverlay != null)
                            {
                                Logger.Debug("Expander", "Remove debug overlay view:" + debugOverlay.getClass());
                                viewGroup.removeView(debugOverlay);
                            }
                        }
                        catch (Throwable ex) {
                            // Ignore
                        }
                    });
                }

                removedList.add(group);
            }
        }

        overlayedGroups.removeAll(removedList);
    }

    /**
     * Null counts as not attached, so callers need no separate null check.
     */
    private static boolean isViewAttached(View v) {
        return v != null && v.isAttachedToWindow();
    }

    /**
     * Walks up the parent chain from child and returns true on meeting parent, so a view counts as
     * its own descendant. The walk stops at the first parent that is not a View, such as the one
     * above a window's root.
     */
    private static boolean isDescendant(ViewGroup parent, View child) {
        if (parent == null || child == null) return false;
        View v = child;
        while (v != null) {
            if (v == parent) return true;
            ViewParent p = v.getParent();
            if (!(p instanceof View)) break; // hết cha
            v = (View) p;
        }
        return false;
    }

    /** Remove TouchDelegate + xóa debug overlay ngay tại anchor.getParent(). */
    public static void collapse(final ExpanderListener listener, final View target) {
        collapse(listener, target, true, true);
    }

    /** Tùy chọn: xóa hết rect debug của overlay + gỡ overlay view. */
    public static void collapse(final ExpanderListener listener, final View target,
                                final boolean clearOverlayRects, final boolean removeOverlayView) {

        // Acts on target's parent, which is the host only when the expansion used no separate base
        // view; after expandFromBase the host is the base's parent. If the parent is not a
        // ViewGroup, it returns without calling onCollapsed.
        final View parent = (View) target.getParent();
        if (!(parent instanceof ViewGroup)) return;

        final ViewGroup vg = (ViewGroup) parent;
        vg.post(new Runnable() {
            @Override
            public void run() {
                try {
                    Logger.Debug("Expander", "Remove tracking touch delegate view: " + vg.getClass());
                    // Removes whatever delegate the parent holds, whichever expansion installed
                    // it.
                    vg.setTouchDelegate(null);
                } catch (Throwable ignore) {

                }

                // Scans backward so removing a child does not shift indices still to visit; every
                // DebugOverlay child is handled, not only the first.
                int n = vg.getChildCount();
                for (int i = n - 1; i >= 0; --i) {
                    View c = vg.getChildAt(i);
                    if (c instanceof DebugOverlay) {
                        DebugOverlay overlay = (DebugOverlay) c;
                        Logger.Debug("Expander", "Remove debug overlay view:" + overlay.getClass());

                        // The two flags are independent: clearing without removing leaves an empty
                        // overlay that later debug expansions on this host reuse.
                        if (clearOverlayRects)
                            overlay.clearAll();

                        if (removeOverlayView)
                            vg.removeView(overlay);
                    }
                }

                ExpandManager.runOnUIThread(() -> {
                    listener.onCollapsed();
                });
            }
        });
    }

    // DebugOverlay is a transparent View that draws TouchAreaExpander rects.
    // Only one instance per ViewGroup is used (stored as a child).
    static class DebugOverlay extends View {
        /**
         * One drawn rectangle in host coordinates with its id, optional label and colors; rect is
         * the entry's own copy, filled by addRect.
         */
        static class Entry {
            final int id;
            final Rect rect = new Rect();
            String label;
            int strokeColor = Color.RED;
            int fillColor   = 0x33FF0000; // semi-transparent red
            Entry(int id){ this.id = id; }
        }

        private final Paint stroke = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint fill   = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint text   = new Paint(Paint.ANTI_ALIAS_FLAG);

        private final List<Entry> entries = new ArrayList<>();
        /**
         * Ids count up from 1 per overlay and are never reused, so a stale id cannot remove a
         * newer rectangle.
         */
        private int nextId = 1;

        /**
         * Set up to draw while staying out of clicks, focus and accessibility; labels use 28 px
         * white text with a black shadow so they stay readable over any content.
         */
        DebugOverlay(ViewGroup host) {
            super(host.getContext());
            setWillNotDraw(false);
            setClickable(false);
            setFocusable(false);
            setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);

            stroke.setStyle(Paint.Style.STROKE);
            stroke.setStrokeWidth(3f);
            fill.setStyle(Paint.Style.FILL);
            text.setTextSize(28f);
            text.setColor(Color.WHITE);
            text.setShadowLayer(4f, 0, 0, Color.BLACK);
        }

        // Add a rect; return entry id
        int addRect(Rect rect, String label, Integer stroke, Integer fill) {
            Entry e = new Entry(nextId++);
            e.rect.set(rect);
            e.label = label;
            if (stroke != null) e.strokeColor = stroke;
            if (fill != null) e.fillColor = fill;
            entries.add(e);
            invalidate();
            return e.id;
        }

        // Remove one rect by its id
        void remove(int id) {
            Iterator<Entry> iter = entries.iterator();
            while (iter.hasNext()) {
              Entry e = iter.next();
              if (e.id == id) {
                iter.remove();
                invalidate();
                break;
              }
            }
        }

        // Clear all rects
        void clearAll() {
            entries.clear();
            invalidate();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            for (Entry e : entries) {
                fill.setColor(e.fillColor);
                stroke.setColor(e.strokeColor);
                canvas.drawRect(e.rect, fill);
                canvas.drawRect(e.rect, stroke);
                if (!TextUtils.isEmpty(e.label)) {
                    canvas.drawText(e.label, e.rect.left + 6, e.rect.top + 28, text);
                }
            }
        }

        // Return existing overlay or create one on host
        static DebugOverlay getOrCreateOn(ViewGroup host) {
            for (int i = host.getChildCount() - 1; i >= 0; --i) {
                View c = host.getChildAt(i);
                if (c instanceof DebugOverlay) return (DebugOverlay) c;
            }

            DebugOverlay ov = new DebugOverlay(host);
            ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT
            );

            host.addView(ov, lp);
            ov.bringToFront();
            return ov;
        }

        /**
         * Together with setClickable(false), this lets touches fall through to the views beneath
         * the overlay.
         */
        @Override
        public boolean onTouchEvent(MotionEvent event) {
            return false; // do not intercept
        }
    }

    private static String buildDefaultLabel(View v) {
        String cls = v.getClass().getSimpleName();
        int id = v.getId();
        if (id != View.NO_ID) {
            try {
                Resources r = v.getResources();
                String entry = r.getResourceEntryName(id);
                return cls + "(@" + entry + ")";
            } catch (Resources.NotFoundException ignore) { }
        }
        return cls;
    }

    /** Xóa debug rect của overlay gắn ở anchor.getParent() (không gỡ overlay view). */
    public static void clearDebugOnParent(View anchor) {
        // Runs immediately on the calling thread rather than being posted, so it belongs on the UI
        // thread; overlays stay attached and only lose their rectangles, and the delegate is left
        // in place.
        View p = (View) anchor.getParent();
        if (!(p instanceof ViewGroup)) return;
        ViewGroup vg = (ViewGroup) p;
        int n = vg.getChildCount();
        for (int i = n - 1; i >= 0; --i) {
            View c = vg.getChildAt(i);
            if (c instanceof DebugOverlay) {
                ((DebugOverlay) c).clearAll(); // xóa toàn bộ hình cũ
            }
        }
    }

    /** Xóa debug overlay của root và TẤT CẢ view (child) nằm dưới root, không đụng tới TouchDelegate. */
    public static void clearDebugAllUnder(final View root) {
        // Only ViewGroups can hold overlays, so leaf views end the recursion.
        if (root == null || !(root instanceof ViewGroup)) return;

        final ViewGroup vg = (ViewGroup) root;
        vg.post(new Runnable() {
            @Override
            public void run() {
                // Overlays are removed before recursing so the child loop does not visit them;
                // each child posts its own task, so deeper levels are cleared on later passes of
                // the queue.
                int n = vg.getChildCount();
                for (int i = n - 1; i >= 0; --i) {
                    View c = vg.getChildAt(i);
                    if (c instanceof DebugOverlay) {
                        ((DebugOverlay) c).clearAll();
                        vg.removeView(c);
                    }
                }

                // getChildCount is read again on each pass so the loop sees the count after the
                // removals above.
                for (int i = 0; i < vg.getChildCount(); i++) {
                    TouchAreaExpander.clearDebugAllUnder(vg.getChildAt(i));
                }
            }
        });
    }

    /** Gỡ TouchDelegate + debug overlay của root và TẤT CẢ view (child) nằm dưới root. */
    public static void collapseAllUnder(final ExpanderListener listener, final View root) {
        if (root == null || !(root instanceof ViewGroup)) return;

        final ViewGroup vg = (ViewGroup) root;
        vg.post(new Runnable() {
            @Override
            public void run() {
                // Removes the delegate at every level of the subtree, not only on hosts recorded
                // in overlayedGroups.
                try { vg.setTouchDelegate(null); } catch (Throwable ignore) {}

                int n = vg.getChildCount();
                for (int i = n - 1; i >= 0; --i) {
                    View c = vg.getChildAt(i);
                    if (c instanceof DebugOverlay) {
                        ((DebugOverlay) c).clearAll();
                        vg.removeView(c);
                    }
                }

                for (int i = 0; i < vg.getChildCount(); i++) {
                    TouchAreaExpander.collapseAllUnder(null, vg.getChildAt(i));
                }

                // onCollapsed fires once, from the root's task; deeper levels are cleared on later
                // loop passes.
                if (listener != null)
                    ExpandManager.runOnUIThread(() -> listener.onCollapsed());
            }
        });
    }

    /**
     * Vẽ hitRect hiện tại của anchor (View.getHitRect) lên overlay ở anchor.getParent() để kiểm tra nhanh.
     * autoClearMs <= 0 sẽ tồn tại đến khi gọi clearDebugOnParent hoặc collapseAndRemoveOverlay.
     */
    public static void drawHitRectOnce(final View anchor, final long autoClearMs) {
        // getHitRect gives anchor's bounds in its parent's coordinates, the same frame the
        // parent's overlay draws in, so the rectangle lands on the anchor's own touchable area. It
        // only draws: no delegate is installed or changed.
        final View p = (View) anchor.getParent();
        if (!(p instanceof ViewGroup)) return;
        final ViewGroup vg = (ViewGroup) p;
        vg.post(new Runnable() {
            @Override
            public void run() {
                Rect hit = new Rect();
                anchor.getHitRect(hit);

                DebugOverlay overlay = DebugOverlay.getOrCreateOn(vg);
                int id = overlay.addRect(hit, buildDefaultLabel(anchor), null, null);

                if (autoClearMs > 0) {
                    overlay.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            overlay.remove(id);
                        }
                    }, autoClearMs); 
                }
            }
        });
    }

    /**
     * Same as collapse with both flags true.
     */
    public static void collapseAndRemoveOverlay(final ExpanderListener listener, final View anchor) {
        collapse(listener, anchor, true, true); // clearDebug + removeView
    }

    /**
     * Watches each gesture and reports a click when both down and up fall inside the bounds and
     * the end points are within touch slop of each other, then passes every event on to the base
     * class, which forwards gestures to delegateView.
     */
    public static class TrackingTouchDelegate extends TouchDelegate
    {
        private final ExpanderListener listener;
        private final Rect targetBounds;
        private final int touchSlop;
        /**
         * Squared once here so the up check can compare squared distances without a square root.
         */
        private final int touchSlopSquare;

        /**
         * Gesture state, reset on each ACTION_DOWN; only the latest gesture is tracked.
         */
        private boolean downInBounds = false;
        private float downX;
        private float downY;
        private boolean notifiedClick = false; // avoid double callbacks

        private final View delegateView;

        public TrackingTouchDelegate(ExpanderListener listener, Rect bounds, View delegateView)
        {
            super(bounds, delegateView);
            this.listener = listener;
            // A private copy, so the caller's Rect can change without moving the click zone.
            this.targetBounds = new Rect(bounds);
            this.delegateView = delegateView;
            this.touchSlop = ViewConfiguration.get(delegateView.getContext()).getScaledTouchSlop();
            this.touchSlopSquare = touchSlop * touchSlop;
        }

        @Override
        public boolean onTouchEvent(MotionEvent event)
        {
            // Read before the base class handles the event; these are host coordinates, the same
            // frame as targetBounds.
            final float x = event.getX();
            final float y = event.getY();

            switch (event.getActionMasked())
            {
                case MotionEvent.ACTION_DOWN:
                    // Coordinates are truncated to int for the test, and Rect.contains excludes
                    // the right and bottom edges.
                    downInBounds = targetBounds.contains((int) x, (int) y);
                    notifiedClick = false;
                    downX = x;
                    downY = y;

                    if (downInBounds)
                        Logger.Debug("Expander", "Pointer down in expanded bounds: x=" + x + ", y=" + y);
                    else
                        Logger.Debug("Expander", "Pointer down out of bounds: x=" + x + ", y=" + y);

                    break;
                case MotionEvent.ACTION_UP:
                    // Both ends must be inside: a press that starts outside and ends inside, or
                    // the reverse, is not a click.
                    if (downInBounds && targetBounds.contains((int) x, (int) y))
                    {
                        // treat as click inside expanded zone
                        float dx = x - downX;
                        float dy = y - downY;
                        float dist2 = dx*dx + dy*dy;

                        Logger.Debug("Expander", "Pointer up in expanded bounds: x=" + x + ", y=" + y + ", dist2=" + dist2);
                        // Only the end points count, moves in between are ignored. Example: with a
                        // slop of 8 px the limit is 64; a move of 6 px and 5 px gives 36 + 25 = 61
                        // and clicks, one of 6 px and 6 px gives 72 and does not.
                        if (!notifiedClick && dist2 <= touchSlopSquare)
                        {
                            notifiedClick = true;
                          
                            // Show click point for debugging
                            if (Logger.IsEnabled())
                                showDebugSquare(x, y);

                            ExpandManager.runOnUIThread(() -> {
                                listener.onClicked();
                            });
                        }
                    }
                    else
                    {
                        Logger.Debug("Expander", "Pointer up out of bounds: x=" + x + ", y=" + y);
                    }
                    // Cleared after every up, so a stray up with no new down cannot produce a
                    // click.
                    downInBounds = false;
                    break;
                // A cancelled gesture ends with no click.
                case MotionEvent.ACTION_CANCEL:
                    downInBounds = false;
                    notifiedClick = false;
                    break;
            }

            // Every event reaches the base class whatever was tracked, and its result is what the
            // host sees.
            return super.onTouchEvent(event);
        }

        /**
         * x and y are only logged; the square is drawn around delegateView. It takes the
         * delegate's on-screen center minus the root view's screen position and adds a
         * DebugSquareView to the root, removed after 3000 ms. Example: root at (0, 0), delegate at
         * (100, 300) sized 80 x 40 gives center (140, 320) and a box from (100, 300) to (180,
         * 340).
         */
        private void showDebugSquare(float x, float y)
        {
            Logger.Debug("Expander", "showDebugSquare: click at hostX=" + x + ", hostY=" + y);

            ViewGroup rootView = (ViewGroup)delegateView.getRootView();
          
            int[] loc = new int[2];
            rootView.getLocationOnScreen(loc);
            Logger.Debug("Expander", "showDebugSquare: rootLoc=[" + loc[0] + ", " + loc[1] + "]");

            int[] downViewLoc = new int[2];
            delegateView.getLocationOnScreen(downViewLoc);
            Logger.Debug("Expander", "showDebugSquare: targetView=" + delegateView.getClass().getSimpleName() + ", targetLoc=[" + downViewLoc[0] + ", " + downViewLoc[1] + "], size=[" + delegateView.getWidth() + "x" + delegateView.getHeight() + "]");

            float screenDownViewCenterX = downViewLoc[0] + delegateView.getWidth() / 2f;
            float screenDownViewCenterY = downViewLoc[1] + delegateView.getHeight() / 2f;
            Logger.Debug("Expander", "showDebugSquare: targetCenter screen=[" + screenDownViewCenterX + ", " + screenDownViewCenterY + "]");

            float offsetX = screenDownViewCenterX - loc[0];
            float offsetY = screenDownViewCenterY - loc[1];
            Logger.Debug("Expander", "showDebugSquare: drawing at rootX=" + offsetX + ", rootY=" + offsetY);

            DebugSquareView debugView = new DebugSquareView(delegateView.getContext(), offsetX, offsetY, delegateView.getWidth(), delegateView.getHeight());

            rootView.addView(debugView);

            debugView.postDelayed(() -> 
            {
                rootView.removeView(debugView);
            }, 3000);
        }

        /**
         * Fills its parent and strokes a 5 px red box of the given size centered on the given
         * point, in the root's coordinates.
         */
        private static class DebugSquareView extends View
        {
            private final float pointX;
            private final float pointY;
            private final int targetWidth;
            private final int targetHeight;
            private final Paint paint = new Paint();

            public DebugSquareView(Context context, float x, float y, int width, int height)
            {
                super(context);
                this.pointX = x;
                this.pointY = y;
                this.targetWidth = width;
                this.targetHeight = height;

                // Setup paint for red square
                paint.setColor(Color.RED);
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(5.0f);

                // Fill parent so we can just draw at absolute coordinates
                setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            }

            @Override
            protected void onDraw(Canvas canvas)
            {
                super.onDraw(canvas);

                // Draw square around point
                canvas.drawRect(
                    pointX - (targetWidth / 2f),
                    pointY - (targetHeight / 2f),
                    pointX + (targetWidth / 2f),
                    pointY + (targetHeight / 2f),
                    paint
                );
            }
        }
    }

    /**
     * Pairs a tag with its host; the host is held weakly, while every expand variant leaves the
     * overlay slot null.
     */
    private static final class OverlayedGroup
    {
        public String groupTag;
        public WeakReference<ViewGroup> viewGroup;
        public DebugOverlay debugOverlay;

        public OverlayedGroup(String tag, ViewGroup vg, DebugOverlay overlay)
        {
            groupTag = tag;
            viewGroup = new WeakReference<>(vg);
            debugOverlay = overlay;
        }
    }
}
