/*
 * Declining every touch and nested-scroll callback leaves setState and the inherited hideable
 * logic as the only ways the sheet changes state.
 */
package ru.drarano.drcu.devicebrowseractivity;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.google.android.material.bottomsheet.BottomSheetBehavior;

// Bottom sheet behavior that ignores touch and nested scroll gestures, so the sheet only moves from code.
public class UserLockBottomSheetBehavior<V extends View> extends BottomSheetBehavior<V> {
  public UserLockBottomSheetBehavior() {
    super();
  }

  /**
   * CoordinatorLayout uses this constructor when the behavior is named in a layout attribute.
   */
  public UserLockBottomSheetBehavior(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  /**
   * Returning false leaves touches to the sheet's children.
   */
  @Override
  public boolean onInterceptTouchEvent(CoordinatorLayout layout, V child, MotionEvent ev) {
    return false;
  }

  @Override
  public void onNestedPreScroll(CoordinatorLayout coordinatorLayout, V child, View target, int dx, int dy, int[] consumed, int type) {

  }

  /**
   * Declining nested scrolls here leaves the pre-scroll and stop callbacks with nothing to act on;
   * their empty bodies keep the inherited drag code from running.
   */
  @Override
  public boolean onStartNestedScroll(CoordinatorLayout coordinatorLayout, V child, View directTargetChild, View target, int axes, int type) {
    return false;
  }

  @Override
  public boolean onTouchEvent(CoordinatorLayout parent, V child, MotionEvent event) {
    return false;
  }

  @Override
  public void onStopNestedScroll(CoordinatorLayout coordinatorLayout, V child, View target, int type) {

  }

  /**
   * The fling is not consumed, so the scrolling child still handles it.
   */
  @Override
  public boolean onNestedPreFling(CoordinatorLayout coordinatorLayout, V child, View target, float velocityX, float velocityY) {
    return false;
  }
}
