// Stand-in for com.baoyz.swipemenulistview.SwipeMenuCreator (SwipeMenuListView library, not served by any registry).
// Written from this project's callers: fills the menu of each row.
package com.baoyz.swipemenulistview;

/**
 * Called once for each row to add its menu buttons.
 */
public interface SwipeMenuCreator {
    void create(SwipeMenu menu);
}
