/*
 * Drives the home screen's collapsing device header. As the app bar collapses, it shrinks and
 * slides the device image and the overlay image on top of it, and it switches between the large
 * device name and the toolbar name. The app bar's offset listener calls handleOffset, which
 * measures the layout once and then updates the name visibility and both images. setState decides
 * whether the bar may collapse at all. update passes a device and an overlay to the name, the
 * overlay icon and the image in that order, and each step compares against the stored values so
 * that unchanged ones are skipped.
 */
package ru.drarano.drcu.homeactivity

import android.graphics.Bitmap
import android.graphics.drawable.Animatable
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.appbar.AppBarLayout.LayoutParams.SCROLL_FLAG_ENTER_ALWAYS
import com.google.android.material.appbar.AppBarLayout.LayoutParams.SCROLL_FLAG_EXIT_UNTIL_COLLAPSED
import com.google.android.material.appbar.AppBarLayout.LayoutParams.SCROLL_FLAG_SCROLL
import com.google.android.material.appbar.AppBarLayout.LayoutParams.SCROLL_FLAG_SNAP
import com.google.android.material.appbar.CollapsingToolbarLayout
import ru.drarano.drcu.AppLog
import ru.drarano.drcu.MaybeValue
import ru.drarano.drcu.R
import ru.drarano.drcu.activities.HomeActivity
import ru.drarano.drcu.homeactivity.buttons.ButtonProvider
import ru.drarano.drcu.homeactivity.buttons.DeviceLogin
import ru.drarano.drcu.model.DeviceInfo
import kotlin.math.abs
import kotlin.math.roundToInt

/**
 * Views are looked up by id in init, so the activity's layout must already be set when this is
 * built.
 */
class DeviceIconUpdater(private val homeActivity: HomeActivity) {
    /**
     * Holds the pending device image loads so that dispose can cancel them.
     */
    private val disposables = io.reactivex.disposables.CompositeDisposable()

    private lateinit var appBarLayout: AppBarLayout
    private lateinit var collapseLayout: CollapsingToolbarLayout
    private lateinit var deviceName: TextView
    private lateinit var deviceNameToolbar: TextView
    private lateinit var deviceImage: ImageView
    private lateinit var imageLoad: ImageView
    private lateinit var swipeRefresh: SwipeRefreshLayout
    /**
     * Nullable and only used with ?., so a layout without this button just skips its click
     * handling and visibility changes.
     */
    private var changeButton: Button? = null

    /**
     * The device and overlay last passed to update, used to skip setting the same name, bitmap or
     * icon again.
     */
    private var device: DeviceInfo? = null
    private var overlay: DeviceOverlay? = null
    private lateinit var state: ButtonProvider
    /**
     * Non-null from startImageAnimation until stopImageAnimation; pause and resume keep the
     * reference.
     */
    private var imageAnimation: Animatable? = null

    private var ready = false
    private var metricsReady = false
    /**
     * 1 means the bar is expanded and 0 means it is fully collapsed; syncExpanded reads it.
     */
    var expandedState = 1
    /**
     * Starts at 0, so a first callback with offset 0 counts as unchanged and is skipped.
     */
    private var scrollOffset: Int = 0
    /**
     * Fraction of the scroll range before which the images keep their expanded size.
     */
    private var scrollStartRatio: Float = 0.toFloat()
    private var collapsedImageSize: Float = 0.toFloat()
    private var expandedImageSize: Float = 0.toFloat()
    private var scaleFactor: Float = 0.toFloat()
    private var bottomOffset: Float = 0.toFloat()
    private var imageMarginHorizontal: Float = 0.toFloat()
    private var imageMarginLeft: Float = 0.toFloat()
    private var imageTranslationY: Float = 0.toFloat()
    private var swipeEnabled: Boolean = false

    init {
        bindViews()

        collapsedImageSize = homeActivity.resources.getDimension(R.dimen.home_toolbar_collapsed_image_size)
        expandedImageSize = homeActivity.resources.getDimension(R.dimen.home_toolbar_expanded_image_size)
        imageMarginHorizontal = homeActivity.resources.getDimension(R.dimen.home_toolbar_image_margin_left_right)
        imageMarginLeft = homeActivity.resources.getDimension(R.dimen.home_image_margin_left)

        appBarLayout.addOnOffsetChangedListener(object : AppBarLayout.OnOffsetChangedListener {
            override fun onOffsetChanged(layout: AppBarLayout, verticalOffset: Int) {
                handleOffset(verticalOffset)
            }
        })

        changeButton?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // The button is shown only in DeviceLogin, so this cast relies on setState having
                // been given a DeviceLogin.
                homeActivity.openConnectionSettings((state as DeviceLogin).connectionInfo.type)
            }
        })
    }

    private fun adjustImage(image: ImageView, offset: Int) {
        // The offset runs from 0 down to minus the range, so scroll goes from 0 when expanded to 1
        // when collapsed; offset -150 with range 200 gives 0.75.
        val scroll = abs(offset.toFloat() / appBarLayout!!.totalScrollRange)

        // Negative while scroll is below the start ratio, but then only the else branch runs.
        val collapseFraction = (scroll - scrollStartRatio) * scaleFactor

        // Interpolates the size linearly, from expanded at collapseFraction 0 to collapsed at 1.
        val imageSize = expandedImageSize - (expandedImageSize - collapsedImageSize) * collapseFraction
        if (scroll > scrollStartRatio) {
            val params = image.layoutParams

            params.width = imageSize.roundToInt()
            params.height = imageSize.roundToInt()
            // Moves the image down by half of the toolbar's leftover height, scaled by how far the
            // collapse has gone.
            image.translationY = ((homeActivity.toolbar.height - bottomOffset - imageSize) / 2 * collapseFraction)
            // Shifts the image from the bar's center to the left margin as collapseFraction grows.
            image.translationX = -((appBarLayout!!.width - imageMarginHorizontal - imageSize) / 2 - imageMarginLeft) * collapseFraction
            image.requestLayout()
        } else if (image.layoutParams.width != expandedImageSize.toInt()) {
            val params = image.layoutParams
            params.width = expandedImageSize.toInt()
            params.height = expandedImageSize.toInt()
            image.translationY = imageTranslationY
            image.translationX = 0f
            image.layoutParams = params
        }
    }

    private fun updateNameVisibility(name: TextView, offset: Int) {
        val value = abs(offset / appBarLayout!!.totalScrollRange.toFloat())

        // The exact comparisons match only the two ends of the scroll; between 0 and the start
        // ratio the visibility stays unchanged.
        if (value == 1f) {
            deviceNameToolbar.visibility = View.VISIBLE
            name.visibility = View.GONE
            name.alpha = 0.0f
            name.animate().setDuration(500L).alpha(1.0f)
            expandedState = 0
        } else if (value == 0f) {
            name.visibility = View.VISIBLE
            deviceNameToolbar.visibility = View.GONE
            expandedState = 1
        } else if (value > scrollStartRatio) {
            name.visibility = View.GONE
            deviceNameToolbar.visibility = View.GONE
        }
    }

    private fun setImageRes(imageResId: Int) {
        imageLoad.setImageResource(imageResId)
    }

    private fun bindViews() {
        appBarLayout = homeActivity.findViewById(R.id.app_bar_layout)
        deviceName = homeActivity.findViewById(R.id.tv_device_name)
        deviceNameToolbar = homeActivity.findViewById(R.id.home_toolbar_txt_device)
        deviceImage = homeActivity.findViewById(R.id.device_image)
        imageLoad = homeActivity.findViewById(R.id.image_load)
        swipeRefresh = homeActivity.findViewById(R.id.swipe_refresh)
        collapseLayout = homeActivity.findViewById(R.id.home_collapse_layout)
        changeButton = homeActivity.findViewById(R.id.button_change)
    }

    private fun handleOffset(verticalOffset: Int) {
        // Runs before the unchanged-offset return, so pull-to-refresh works only while the bar is
        // fully expanded and setSwipeEnabled allowed it.
        swipeRefresh.isEnabled = verticalOffset == 0 && swipeEnabled
        if (scrollOffset == verticalOffset) {
            return
        }
        scrollOffset = verticalOffset
        // These values depend on measured heights and on the image's starting translation, so they
        // are taken on the first changed offset, not in init.
        if (!metricsReady) {
            imageTranslationY = deviceImage.translationY
            // With a bar height of 300, an expanded image of 96, a margin of 24 and a range of
            // 240, this is (300 - 96 - 24) / 240 = 0.75.
            scrollStartRatio = abs((appBarLayout!!.height - expandedImageSize - imageMarginHorizontal) / appBarLayout!!.totalScrollRange.toFloat())
            // Stretches the rest of the scroll to 0..1, so with a start ratio of 0.75 the factor
            // is 4 and collapseFraction reaches 1 at full collapse.
            scaleFactor = 1 / (1 - scrollStartRatio)
            // Twice the gap between the toolbar height and the collapsed image size; adjustImage
            // subtracts it when centering vertically.
            bottomOffset = (homeActivity.toolbar.height - collapsedImageSize) * 2
            metricsReady = true
        }
        updateNameVisibility(deviceName, verticalOffset)
        // Both images get the same size and offset, so the overlay stays exactly over the device
        // image.
        adjustImage(deviceImage, verticalOffset)
        adjustImage(imageLoad, verticalOffset)
    }

    private fun syncExpanded() {
        // Applied without animation, so the bar jumps to the state in expandedState.
        appBarLayout!!.setExpanded(expandedState == 1, false)
    }

    private fun setExpandedEnabled(enabled: Boolean) {
        appBarLayout!!.isActivated = enabled
        val params = collapseLayout!!.layoutParams as AppBarLayout.LayoutParams
        collapseLayout!!.isNestedScrollingEnabled = false
        // When enabled, the header scrolls and snaps and stops at its collapsed height; without
        // SCROLL_FLAG_SCROLL it does not scroll with the content.
        params.scrollFlags = if (enabled) SCROLL_FLAG_SCROLL or SCROLL_FLAG_EXIT_UNTIL_COLLAPSED or SCROLL_FLAG_SNAP
            else SCROLL_FLAG_EXIT_UNTIL_COLLAPSED or SCROLL_FLAG_ENTER_ALWAYS
        // Assigning the params back is what applies the new flags.
        collapseLayout!!.layoutParams = params
        AppLog.logVerbose(TAG, "expanded enabled " + expandedState)
    }

    private fun startImageAnimation() {
        if (imageAnimation == null) {
            // Needs the drawable that updateOverlay sets just before to be Animatable; the null
            // check keeps a second call from starting it again.
            imageAnimation = imageLoad.drawable as Animatable
            imageAnimation!!.start()
        }
    }

    private fun stopImageAnimation() {
        if (imageAnimation != null) {
            imageAnimation!!.stop()
            // Cleared so the next start reads the image's current drawable.
            imageAnimation = null
        }
    }

    private fun applyState() {
        // The scroll flags are set before the expanded state is applied.
        setExpandedEnabled(ready)
        syncExpanded()
    }

    private fun loadDeviceImage(newDevice: DeviceInfo?) {
        if (newDevice != null) {
            // A new load starts only when the device differs from the stored one; a null device
            // gets the placeholder at once.
            if (newDevice != device) {
                disposables.add(DeviceImageLoader.loadBitmap(newDevice.id, deviceImage.context).subscribe(object : io.reactivex.functions.Consumer<MaybeValue<Bitmap>> {
                    override fun accept(value: MaybeValue<Bitmap>) {
                        // If no bitmap is loaded, the placeholder device icon is shown.
                        if (value.isPresent) {
                            deviceImage.setImageBitmap(value.get())
                        } else {
                            deviceImage.setImageResource(R.drawable.ic_device_new_with_margins)
                        }
                    }
                }))
            }
        } else {
            deviceImage.setImageResource(R.drawable.ic_device_new_with_margins)
        }

        // Stored last, so updateDeviceName, which runs earlier in update, still sees the previous
        // device.
        device = newDevice
    }

    private fun updateDeviceName(newDevice: DeviceInfo?, newOverlay: DeviceOverlay) {
        // The overlay's status text takes the place of the device name and is set only when
        // entering that overlay.
        if (newOverlay == DeviceOverlay.UNSUPPORTED) {
            if (overlay != DeviceOverlay.UNSUPPORTED) {
                deviceName.setText(R.string.unknown_device)
            }
        } else if (newOverlay == DeviceOverlay.SSL_ERROR) {
            if (overlay != DeviceOverlay.SSL_ERROR) {
                deviceName.setText(R.string.connection_insecure)
            }
        } else if (newDevice != null) {
            if (newDevice != device) {
                deviceName.text = newDevice.name
            }
        } else {
            deviceName.text = null
        }
    }

    private fun updateOverlay(newOverlay: DeviceOverlay) {
        if (overlay === newOverlay) {
            return
        }

        // The loading drawable is set before startImageAnimation reads it from the view.
        if (newOverlay == DeviceOverlay.LOAD) {
            imageLoad.setImageResource(R.drawable.device_loading)
            startImageAnimation()
        } else {
            stopImageAnimation()
            // NONE falls to the else branch and clears the overlay with a transparent color.
            when (newOverlay) {
                DeviceOverlay.UNSUPPORTED -> setImageRes(R.drawable.unknown_device_with_margin)
                DeviceOverlay.ERROR -> setImageRes(R.drawable.ic_device_error_with_margins)
                DeviceOverlay.SSL_ERROR -> setImageRes(R.drawable.ic_insecure_ssl_with_margin)
                DeviceOverlay.COMPLETE -> setImageRes(R.drawable.update_complete_with_margins)
                else -> setImageRes(android.R.color.transparent)
            }
        }

        overlay = newOverlay
    }

    fun dispose() {
        // After dispose, CompositeDisposable disposes any load that update adds later right away.
        disposables.dispose()

        stopImageAnimation()
    }

    fun pauseImageAnimation() {
        // Stops the animation but keeps the reference, so resumeImageAnimation can restart the
        // same drawable.
        if (imageAnimation != null) {
            imageAnimation!!.stop()
        }
    }

    fun resumeImageAnimation() {
        if (imageAnimation != null) {
            imageAnimation!!.start()
        }
    }

    fun setSwipeEnabled(enabled: Boolean) {
        // Takes effect on the next offset callback, which sets the refresh layout's enabled state.
        swipeEnabled = enabled
    }

    fun setState(state: ButtonProvider) {
        this.state = state
        // Only DeviceLogin makes the header ready to collapse and shows the change button that the
        // click handler needs.
        if (state is DeviceLogin) {
            AppLog.logVerbose(TAG, "ReadyState = $state")
            ready = true
            changeButton?.visibility = View.VISIBLE
            homeActivity.setRefreshing(false)
        } else {
            AppLog.logVerbose(TAG, state.toString())
            changeButton?.visibility = View.GONE
            // Forces the expanded state, so applyState expands the bar.
            expandedState = 1
            deviceNameToolbar.visibility = View.GONE
            ready = false
            homeActivity.setRefreshing(true)
        }
        applyState()
    }

    fun update(newDevice: DeviceInfo?, newOverlay: DeviceOverlay) {
        // The order matters: the name step reads the previous overlay and device before
        // updateOverlay and loadDeviceImage replace them.
        updateDeviceName(newDevice, newOverlay)
        updateOverlay(newOverlay)
        loadDeviceImage(newDevice)
    }

    /**
     * Chooses the icon drawn over the device image; LOAD also runs the animation.
     */
    enum class DeviceOverlay {
        NONE,
        UNSUPPORTED,
        LOAD,
        ERROR,
        SSL_ERROR,
        COMPLETE
    }

    companion object {
        private const val TAG = "DeviceIconUpdater"
    }
}
