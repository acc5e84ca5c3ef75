// Stand-in for com.baoyz.swipemenulistview.SwipeMenuListView (SwipeMenuListView library, not served by any registry).
// Written from this project's callers: a ListView whose rows open their menu buttons on a left swipe
// and report which button of which row was clicked.
package com.baoyz.swipemenulistview;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

/**
 * ListView with a swipe menu behind each row. A horizontal swipe in the set direction opens the
 * row's menu; a swipe back or a tap on one of its buttons closes it.
 */
public class SwipeMenuListView extends ListView {

    public static final int DIRECTION_LEFT = 1;
    public static final int DIRECTION_RIGHT = -1;

    /** Called with the row position, the row's menu and the index of the button tapped. */
    public interface OnMenuItemClickListener {
        boolean onMenuItemClick(int position, SwipeMenu menu, int index);
    }

    public interface OnMenuStateChangeListener {
        void onMenuOpen(int position);

        void onMenuClose(int position);
    }

    public interface OnSwipeListener {
        void onSwipeStart(int position);

        void onSwipeEnd(int position);
    }

    private SwipeMenuCreator menuCreator;
    private OnMenuItemClickListener onMenuItemClickListener;
    private OnMenuStateChangeListener onMenuStateChangeListener;
    private OnSwipeListener onSwipeListener;
    private int swipeDirection = DIRECTION_LEFT;

    private final int touchSlop;
    private float downX, downY;
    private int touchPosition = INVALID_POSITION;
    private boolean swiping;
    private boolean listTouchCancelled;
    private RowLayout openRow;

    public SwipeMenuListView(Context context) {
        this(context, null);
    }

    public SwipeMenuListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setMenuCreator(SwipeMenuCreator menuCreator) {
        this.menuCreator = menuCreator;
    }

    public void setOnMenuItemClickListener(OnMenuItemClickListener listener) {
        this.onMenuItemClickListener = listener;
    }

    public void setOnMenuStateChangeListener(OnMenuStateChangeListener listener) {
        this.onMenuStateChangeListener = listener;
    }

    public void setOnSwipeListener(OnSwipeListener listener) {
        this.onSwipeListener = listener;
    }

    public void setSwipeDirection(int direction) {
        this.swipeDirection = direction;
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        super.setAdapter(adapter == null ? null : new MenuAdapter(adapter));
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            startTouch(ev);
        } else if (ev.getActionMasked() == MotionEvent.ACTION_MOVE && isHorizontalSwipe(ev)) {
            beginSwipe();
            return true;
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                startTouch(ev);
                break;
            case MotionEvent.ACTION_MOVE:
                if (!swiping && isHorizontalSwipe(ev)) {
                    beginSwipe();
                }
                if (swiping) {
                    cancelListTouch(ev);
                    return true;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (swiping) {
                    cancelListTouch(ev);
                    endSwipe(ev.getX() - downX);
                    return true;
                }
                break;
        }
        return super.onTouchEvent(ev);
    }

    /**
     * Once a row is being swiped, the list's own handling of the gesture (scroll, tap, long
     * press) is cancelled.
     */
    private void cancelListTouch(MotionEvent ev) {
        if (!listTouchCancelled) {
            listTouchCancelled = true;
            MotionEvent cancel = MotionEvent.obtain(ev);
            cancel.setAction(MotionEvent.ACTION_CANCEL);
            super.onTouchEvent(cancel);
            cancel.recycle();
        }
    }

    private void startTouch(MotionEvent ev) {
        downX = ev.getX();
        downY = ev.getY();
        swiping = false;
        listTouchCancelled = false;
        touchPosition = pointToPosition((int) downX, (int) downY);
    }

    private boolean isHorizontalSwipe(MotionEvent ev) {
        float dx = ev.getX() - downX;
        float dy = ev.getY() - downY;
        return touchPosition != INVALID_POSITION && Math.abs(dx) > touchSlop && Math.abs(dx) > Math.abs(dy);
    }

    private void beginSwipe() {
        if (!swiping) {
            swiping = true;
            if (onSwipeListener != null) {
                onSwipeListener.onSwipeStart(touchPosition);
            }
        }
    }

    /**
     * A swipe in the menu direction opens the touched row's menu; a swipe the other way closes
     * it.
     */
    private void endSwipe(float dx) {
        swiping = false;
        int position = touchPosition;
        if (onSwipeListener != null) {
            onSwipeListener.onSwipeEnd(position);
        }
        View child = getChildAt(position - getFirstVisiblePosition());
        if (!(child instanceof RowLayout)) {
            return;
        }
        RowLayout row = (RowLayout) child;
        boolean opening = swipeDirection == DIRECTION_LEFT ? dx < 0 : dx > 0;
        if (opening) {
            if (openRow != null && openRow != row) {
                closeRow(openRow);
            }
            openRow(row);
        } else if (row.isOpen()) {
            closeRow(row);
        }
    }

    private void openRow(RowLayout row) {
        if (row.isOpen() || row.menu.getMenuItems().isEmpty()) {
            return;
        }
        row.open(swipeDirection);
        openRow = row;
        if (onMenuStateChangeListener != null) {
            onMenuStateChangeListener.onMenuOpen(row.position);
        }
    }

    private void closeRow(RowLayout row) {
        if (!row.isOpen()) {
            return;
        }
        row.close();
        if (openRow == row) {
            openRow = null;
        }
        if (onMenuStateChangeListener != null) {
            onMenuStateChangeListener.onMenuClose(row.position);
        }
    }

    /** Closes whatever menu is open. */
    public void smoothCloseMenu() {
        if (openRow != null) {
            closeRow(openRow);
        }
    }

    private void onButtonClicked(RowLayout row, int index) {
        if (onMenuItemClickListener != null) {
            // This stub ignores the listener's boolean and always closes the row after a button
            // tap. In the SwipeMenuListView library, returning false closes the menu and returning
            // true leaves it open.
            onMenuItemClickListener.onMenuItemClick(row.position, row.menu, index);
        }
        closeRow(row);
    }

    private int dp(int value) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
                getResources().getDisplayMetrics());
    }

    /**
     * One list row: the adapter's view over its menu buttons, which sit at the row's end.
     */
    private class RowLayout extends FrameLayout {
        final SwipeMenu menu;
        final LinearLayout menuView;
        View content;
        int position;
        private boolean open;

        RowLayout(Context context, SwipeMenu menu) {
            super(context);
            this.menu = menu;
            menuView = new LinearLayout(context);
            menuView.setOrientation(LinearLayout.HORIZONTAL);
            menuView.setVisibility(GONE);
            int index = 0;
            for (SwipeMenuItem item : menu.getMenuItems()) {
                menuView.addView(createButton(context, item, index++));
            }
            addView(menuView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT,
                    Gravity.END | Gravity.CENTER_VERTICAL));
        }

        private View createButton(Context context, SwipeMenuItem item, final int index) {
            LinearLayout button = new LinearLayout(context);
            button.setOrientation(LinearLayout.VERTICAL);
            button.setGravity(Gravity.CENTER);
            button.setBackground(item.getBackground());
            int width = item.getWidth() > 0 ? item.getWidth() : dp(90);
            button.setLayoutParams(new LinearLayout.LayoutParams(width, LayoutParams.MATCH_PARENT));
            if (item.getIcon() != 0) {
                ImageView icon = new ImageView(context);
                icon.setImageResource(item.getIcon());
                button.addView(icon);
            }
            if (item.getTitle() != null) {
                TextView title = new TextView(context);
                title.setText(item.getTitle());
                title.setTextColor(item.getTitleColor());
                if (item.getTitleSize() > 0) {
                    title.setTextSize(TypedValue.COMPLEX_UNIT_SP, item.getTitleSize());
                }
                title.setGravity(Gravity.CENTER);
                button.addView(title);
            }
            button.setOnClickListener(v -> onButtonClicked(this, index));
            return button;
        }

        void setContent(View view) {
            if (content != view) {
                if (content != null) {
                    removeView(content);
                }
                content = view;
                addView(content, 0, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
            }
        }

        boolean isOpen() {
            return open;
        }

        void open(int direction) {
            open = true;
            menuView.setVisibility(VISIBLE);
            menuView.bringToFront();
            int menuWidth = 0;
            for (SwipeMenuItem item : menu.getMenuItems()) {
                menuWidth += item.getWidth() > 0 ? item.getWidth() : dp(90);
            }
            // Here the menu opens at once by moving the content sideways by the buttons' total
            // width. In the library, the row follows the finger and animates open and shut.
            content.setTranslationX(direction == DIRECTION_LEFT ? -menuWidth : menuWidth);
        }

        void close() {
            open = false;
            menuView.setVisibility(GONE);
            if (content != null) {
                content.setTranslationX(0);
            }
        }
    }

    /**
     * Wraps the caller's adapter so each of its views sits in a RowLayout with that row's menu.
     */
    private class MenuAdapter implements ListAdapter {
        private final ListAdapter adapter;

        MenuAdapter(ListAdapter adapter) {
            this.adapter = adapter;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            RowLayout row;
            if (convertView instanceof RowLayout) {
                row = (RowLayout) convertView;
                if (row.isOpen()) {
                    row.close();
                    if (openRow == row) {
                        openRow = null;
                    }
                }
                row.setContent(adapter.getView(position, row.content, parent));
            } else {
                SwipeMenu menu = new SwipeMenu(getContext());
                if (menuCreator != null) {
                    menuCreator.create(menu);
                }
                row = new RowLayout(getContext(), menu);
                row.setContent(adapter.getView(position, null, parent));
            }
            row.position = position;
            return row;
        }

        @Override
        public boolean areAllItemsEnabled() {
            return adapter.areAllItemsEnabled();
        }

        @Override
        public boolean isEnabled(int position) {
            return adapter.isEnabled(position);
        }

        @Override
        public void registerDataSetObserver(DataSetObserver observer) {
            adapter.registerDataSetObserver(observer);
        }

        @Override
        public void unregisterDataSetObserver(DataSetObserver observer) {
            adapter.unregisterDataSetObserver(observer);
        }

        @Override
        public int getCount() {
            return adapter.getCount();
        }

        @Override
        public Object getItem(int position) {
            return adapter.getItem(position);
        }

        @Override
        public long getItemId(int position) {
            return adapter.getItemId(position);
        }

        @Override
        public boolean hasStableIds() {
            return adapter.hasStableIds();
        }

        @Override
        public int getItemViewType(int position) {
            // This stub reports a single view type for every row, whereas the library's adapter
            // passes through the wrapped adapter's view types. As a result, rows of different
            // types can be handed to each other for reuse here.
            return 0;
        }

        @Override
        public int getViewTypeCount() {
            return 1;
        }

        @Override
        public boolean isEmpty() {
            return adapter.isEmpty();
        }
    }
}
