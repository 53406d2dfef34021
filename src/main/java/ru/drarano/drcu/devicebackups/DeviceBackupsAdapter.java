/*
 * Shows backed-up devices in a RecyclerView, one row per DeviceInfo with its name, a pluralized
 * config count and an icon. setItems swaps the list through a DiffUtil diff so only changed rows
 * update, and clear takes the same path with an empty list. Each ViewHolder is stored as its row's
 * tag and takes the click listener current at its creation.
 */
package ru.drarano.drcu.devicebackups;

import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import ru.drarano.drcu.R;
import ru.drarano.drcu.model.DeviceInfo;

public class DeviceBackupsAdapter extends RecyclerView.Adapter<DeviceBackupsAdapter.ViewHolder> {

  /**
   * Read when a ViewHolder is built, so it must be set before rows are created; existing holders
   * keep the old listener.
   */
  private View.OnClickListener clickListener;
  private List<DeviceInfo> items;

  public DeviceBackupsAdapter(List<DeviceInfo> items) {
    this.items = items;
  }

  public void clear() {
    setItems(new ArrayList<>());
  }

  public List<DeviceInfo> getItems() {
    return items;
  }

  @Override
  public void onBindViewHolder(ViewHolder holder, int position) {
    DeviceInfo data = items.get(position);
    holder.name.setText(data.getName());
    int configCount = data.getConfigsCount();
    holder.configsCount.setText(
        holder.itemView
            .getContext()
            .getResources()
            .getQuantityString(R.plurals.files_count, configCount, configCount));
    // The icon is set in both branches, since a recycled row would otherwise still show the
    // previous device's image.
    Bitmap bitmap = data.loadIcon(holder.itemView.getContext());
    if (bitmap != null) {
      holder.icon.setImageBitmap(bitmap);
    } else {
      holder.icon.setImageResource(R.drawable.ic_device_new_with_margins);
    }
  }

  /**
   * The second argument is the view type; it is not used, as every row shares one layout.
   */
  @Override
  public ViewHolder onCreateViewHolder(ViewGroup parent, int position) {
    return new ViewHolder(
        LayoutInflater.from(parent.getContext())
            .inflate(R.layout.item_device_backups, parent, false));
  }

  public void setOnItemClickListener(View.OnClickListener clickListener) {
    this.clickListener = clickListener;
  }

  public void setItems(List<DeviceInfo> input) {
    // The diff needs the old list, so it is computed before items is replaced and dispatched
    // afterwards, when the adapter already reports the new size.
    final DiffUtil.DiffResult diffResult =
        DiffUtil.calculateDiff(new DeviceInfoDiffCallback(this.items, input));
    items = input;
    diffResult.dispatchUpdatesTo(DeviceBackupsAdapter.this);
  }

  @Override
  public int getItemCount() {
    return items.size();
  }

  class ViewHolder extends RecyclerView.ViewHolder {

    final ImageView icon;
    final TextView configsCount;
    final TextView name;

    public ViewHolder(View itemView) {
      super(itemView);
      icon = itemView.findViewById(R.id.pref_device_icon);
      name = itemView.findViewById(R.id.pref_device_name);
      configsCount = itemView.findViewById(R.id.pref_configs_count);
      // Lets the click listener get the row's holder, and so its position, from the clicked view.
      itemView.setTag(this);
      itemView.setOnClickListener(clickListener);
    }
  }
}
