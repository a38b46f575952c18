package com.privovan.expander;

/**
 * Receives the events of TouchAreaExpander. The library's caller implements it; every method is
 * called on the main thread through ExpandManager.runOnUIThread.
 */
public interface ExpanderListener
{
    /** A touch delegate was installed for the widened rect. */
    void onExpanded();

    /** A tap inside the widened rect clicked the view. */
    void onClicked();

    /** collapse removed the parent's touch delegate. */
    void onCollapsed();
}
