/*
 * Custom app bar behavior that lets the app bar join a nested scroll only while scrollEnabled is
 * true; otherwise it declines before the base behavior is consulted.
 */
package ru.drarano.drcu.homeactivity

import android.content.Context
import android.util.AttributeSet
import android.view.View
import androidx.coordinatorlayout.widget.CoordinatorLayout
import com.google.android.material.appbar.AppBarLayout

class DisableAppBarLayoutBehavior : AppBarLayout.Behavior {

    // While false, nested scrolling of the app bar is never started
    private var scrollEnabled = false
    
    /**
     * Both constructors are kept so the behavior can be created in code or inflated from layout
     * attributes.
     */
    constructor() : super()
    constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs)

    override fun onStartNestedScroll(
        parent: CoordinatorLayout,
        child: AppBarLayout,
        directTargetChild: View,
        target: View,
        nestedScrollAxes: Int,
        type: Int
    ): Boolean {
        // The && short-circuits, so super is asked only when scrollEnabled is true; returning
        // false means the app bar receives none of that gesture's scroll events.
        return scrollEnabled &&
                super.onStartNestedScroll(
                    parent,
                    child,
                    directTargetChild,
                    target,
                    nestedScrollAxes,
                    type
                )
    }
}
