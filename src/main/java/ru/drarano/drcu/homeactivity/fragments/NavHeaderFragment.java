/*
 * Renders a navigation header with the current device's name and image, the account name, and an
 * arrow that expands an account list. bindData is the entry point: it stores the accounts, updates
 * the account line and the switcher, then updates the device. Clicks on the account name flip the
 * arrow and report expand or collapse to the host through Callback. The callback is taken from the
 * attaching context only if that context implements it. The expanded, switcherShown and device
 * fields carry over between binds, so a repeated bind redoes only what changed.
 */
package ru.drarano.drcu.homeactivity.fragments;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.Group;
import androidx.fragment.app.Fragment;

import io.reactivex.disposables.CompositeDisposable;

import java.util.List;

import ru.drarano.drcu.MaybeValue;
import ru.drarano.drcu.R;
import ru.drarano.drcu.model.Credentials;
import ru.drarano.drcu.model.DeviceInfo;
import ru.drarano.drcu.homeactivity.DeviceImageLoader;

public class NavHeaderFragment extends Fragment {

  private List<Credentials> accounts;

  private Callback callback;
  private CompositeDisposable disposables;

  private ImageView deviceImage;
  private Group accSwitchGroup;
  private ImageView expandArrow;
  private TextView deviceName;
  private DeviceInfo device;

  private boolean expanded;
  private TextView userName;
  private boolean switcherShown;

  /**
   * Bound to the account name view, not to the arrow. The callback gets the accounts and device
   * from the last bindData, and the flag flips after notifying in either branch.
   */
  private void onArrowClicked(View v) {
    if (!expanded) {
      expandArrow.setImageResource(R.drawable.ic_arrow_drop_up_black_24dp);
      if (callback != null) {
        callback.onExpanded(accounts, device);
      }
    } else {
      expandArrow.setImageResource(R.drawable.ic_arrow_drop_down_black_24dp);
      if (callback != null) {
        callback.onCollapsed();
      }
    }
    expanded = !expanded;
  }

  private void applyDeviceImage(MaybeValue<Bitmap> bitmap) {
    if (bitmap.isPresent()) {
      deviceImage.setImageBitmap(bitmap.get());
    } else {
      deviceImage.setImageResource(R.drawable.ic_device_new_with_margins);
    }
  }

  private void showDevice(DeviceInfo device) {
    if (device != null) {
      // A device equal to the last one by equals keeps its name and image, so no new image load
      // starts.
      if (!device.equals(this.device)) {
        deviceName.setText(device.getName());
        // The image loads off the main thread and is applied on the main thread; the subscription
        // is disposed together with the fragment.
        disposables.add(DeviceImageLoader
            .loadBitmap(device.getId(), deviceImage.getContext())
            .subscribe(this::applyDeviceImage));
      }
    } else {
      deviceName.setText(null);
      deviceImage.setImageResource(R.drawable.ic_device_new_with_margins);
    }
    this.device = device;
  }

  /**
   * The switcherShown field records whether the previous call had multiple accounts, so the switcher is
   * toggled only on a change in that state.
   */
  private void showAuthState(String accName, boolean hasAcc) {
    // A null name shows the authorization prompt instead.
    if (accName == null) {
      userName.setText(R.string.authorization_needed);
    } else {
      userName.setText(accName);
    }
    if (hasAcc) {
      if (!switcherShown) {
        // When the switcher appears again it starts collapsed, with the arrow and the flag reset
        // together.
        expandArrow.setImageResource(R.drawable.ic_arrow_drop_down_black_24dp);
        expanded = false;
        accSwitchGroup.setVisibility(View.GONE);
        accSwitchGroup.setVisibility(View.VISIBLE);
      }
    } else {
      if (switcherShown) {
        accSwitchGroup.setVisibility(View.GONE);
        // INVISIBLE keeps the group's views taking up their space in the layout.
        accSwitchGroup.setVisibility(View.INVISIBLE);
      }
    }
    this.switcherShown = hasAcc;
  }

  @Override
  public void onAttach(Context context) {
    super.onAttach(context);
    // A host that does not implement Callback leaves it null, and clicks then only flip the arrow.
    if (context instanceof Callback) {
      this.callback = (Callback) context;
    }
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    disposables = new CompositeDisposable();
  }

  @Override
  public View onCreateView(LayoutInflater inflater,
                           ViewGroup container,
                           Bundle savedInstanceState) {
    View root = inflater.inflate(R.layout.fragment_nav_header, container, false);
    deviceImage = root.findViewById(R.id.device_image);
    deviceName = root.findViewById(R.id.tv_device_name);
    userName = root.findViewById(R.id.tv_device_user);
    accSwitchGroup = root.findViewById(R.id.acc_switch_group);
    expandArrow = root.findViewById(R.id.expand_arrow);
    userName.setOnClickListener(this::onArrowClicked);
    return root;
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    disposables.dispose();
  }

  @Override
  public void onDetach() {
    super.onDetach();
    // Cleared so the fragment keeps no reference to a detached host.
    callback = null;
  }

  // The account switcher is shown only when more than one account is available
  public void bindData(DeviceInfo device, String accName, List<Credentials> items) {
    this.accounts = items;
    showAuthState(accName, items != null && items.size() > 1);
    showDevice(device);
  }

  /**
   * Implemented by the attaching context to open or close the account list when the arrow toggles.
   */
  public interface Callback {

    void onExpanded(List<Credentials> accounts, DeviceInfo device);

    void onCollapsed();
  }
}
