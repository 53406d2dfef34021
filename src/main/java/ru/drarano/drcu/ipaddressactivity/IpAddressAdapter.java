/*
 * Shows each IpAddressGroups row in a RecyclerView as the device URL, its saved names and an icon,
 * and lets the user pick rows for a bulk action. The picked rows are kept in a SparseBooleanArray
 * keyed by adapter position, and selectionChanged acts as the selection-mode flag. Every
 * ViewHolder gets a callback object that reads and writes this shared state: a long press toggles
 * a row and turns the mode on, and while the mode is on a tap also toggles. Outside the mode a tap
 * goes to the listener. setData diffs the new groups against the old ones and moves the picked
 * positions so they follow their rows.
 */
package ru.drarano.drcu.ipaddressactivity;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import ru.drarano.drcu.R;
import ru.drarano.drcu.model.ServerAddress;

public class IpAddressAdapter extends RecyclerView.Adapter<IpAddressAdapter.ViewHolder> {

    /**
     * Replaced only in setData, after the diff against the old value has been computed.
     */
    private IpAddressGroups ipAddresses;
    /**
     * Any toggle sets this, so removing the last pick by tapping leaves selection mode on. Only
     * clearSelection, or a setData in which no pick survives, turns it off.
     */
    private boolean selectionChanged;
    /**
     * Keys are adapter positions in ipAddresses. A deselected row is deleted rather than stored as
     * false, so every stored value is true.
     */
    private SparseBooleanArray selectedItems;
    private final AdapterListener listener;

    public IpAddressAdapter(IpAddressGroups ipAddresses, AdapterListener listener) {
        this.ipAddresses = ipAddresses;
        this.listener = listener;
        selectedItems = new SparseBooleanArray();
    }

    /**
     * Counts the true values. Since only true is stored, this equals selectedItems.size().
     */
    private int countSelected() {
        int count = 0;
        for (int i = 0; i < selectedItems.size(); i += 1) {
            if (selectedItems.valueAt(i)) {
                count += 1;
            }
        }
        return count;
    }

    /**
     * Each holder gets its own anonymous instance, but all of them share the adapter's
     * selectedItems and selectionChanged.
     */
    private SelectionCallbacks createSelectionCallbacks() {
        return new SelectionCallbacks() {

            @Override
            public boolean isSelectionMode() {
                return selectionChanged;
            }

            @Override
            public void toggleSelection(int position) {
                // A tap while the list is being updated has no position and selects nothing.
                if (position == RecyclerView.NO_POSITION) return;
                // An absent position is added, and a present one is removed rather than set to
                // false.
                if (!selectedItems.get(position, false)) {
                    selectedItems.put(position, true);
                } else {
                    selectedItems.delete(position);
                }
                // Rebinding the row makes onBindViewHolder show or hide the check icon.
                notifyItemChanged(position);
                selectionChanged = true;
                listener.onSelectionCountChanged(countSelected());
            }
        };
    }

    /**
     * Rebinds every row, because any row could still be showing the check icon.
     */
    public void clearSelection() {
        selectionChanged = false;
        selectedItems.clear();
        notifyDataSetChanged();
    }

    /**
     * The positions refer to the current ipAddresses, so this must be read before setData moves
     * them.
     */
    public ArrayList<Long> getSelectedIds() {
        return ipAddresses.getIdsOf(selectedItems);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        final Context ctx = holder.itemView.getContext();

        // The device is kept on the holder so a later tap reports the device of the row as it was
        // last bound.
        holder.device = ipAddresses.getDevice(position);
        holder.titleView.setText(holder.device.toUrlString());
        holder.namesView.setText(ipAddresses.getNamesText(ctx, position));

        holder.selected = selectedItems.get(position, false);
        holder.selectedIcon.setVisibility(holder.selected ? View.VISIBLE : View.GONE);

        // Falls back to the stock drawable when no entry in the group has a device id.
        Bitmap icon = ipAddresses.getIcon(ctx, position);
        if (icon != null) {
            holder.iconView.setImageBitmap(icon);
        } else {
            holder.iconView.setImageResource(R.drawable.ic_device_new_with_margins);
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_ip_address, parent, false);
        return new ViewHolder(view, listener, createSelectionCallbacks());
    }

    public void setData(IpAddressGroups ipAddresses) {

        // The diff is computed while this.ipAddresses still holds the old data, so old positions
        // can be mapped to new ones.
        final DiffUtil.DiffResult diffResult = DiffUtil.calculateDiff(new IpAddressDiffCallback(this.ipAddresses, ipAddresses));
        if (selectionChanged) {
            final SparseBooleanArray newSelection = new SparseBooleanArray();
            for (int i = 0; i < selectedItems.size(); i += 1) {
                if (selectedItems.valueAt(i)) {
                    // position of the selected item in the new data
                    final int newPos = diffResult.convertOldPositionToNew(selectedItems.keyAt(i));
                    if (newPos != RecyclerView.NO_POSITION) {
                        newSelection.put(newPos, true);
                    }
                }
            }
            selectedItems = newSelection;
            if (newSelection.size() == 0) {
                selectionChanged = false;
            }
            // The size equals the count here because only true values were put.
            listener.onSelectionCountChanged(selectedItems.size());
        }

        // The new data must be in place before the dispatch, because the change notifications make
        // RecyclerView rebind rows from ipAddresses.
        this.ipAddresses = ipAddresses;
        diffResult.dispatchUpdatesTo(this);
    }

    /**
     * Lets a ViewHolder read and change the adapter's selection without holding a reference to the
     * adapter.
     */
    private interface SelectionCallbacks {

        boolean isSelectionMode();

        void toggleSelection(int position);
    }

    @Override
    public int getItemCount() {
        return ipAddresses.getCount();
    }

    /**
     * Implemented by the host screen, which gets selection counts, copy requests and plain taps.
     */
    public interface AdapterListener {

        void onSelectionCountChanged(int count);

        void onCopyIp(String text);

        void onItemClicked(ServerAddress device);
    }

    static class ViewHolder extends RecyclerView.ViewHolder {

        public final TextView titleView;
        public final TextView namesView;
        public final ImageView iconView;
        public final ImageView copyButton;
        public final ImageView selectedIcon;

        public ServerAddress device;
        public boolean selected;


        ViewHolder(View view, AdapterListener listener, SelectionCallbacks selectionCallbacks) {
            super(view);
            titleView = view.findViewById(R.id.textView_title);
            namesView = view.findViewById(R.id.textView);
            iconView = view.findViewById(R.id.device_icon);
            copyButton = view.findViewById(R.id.copy_ip);
            selectedIcon = view.findViewById(R.id.selection_icon);
            view.setOnClickListener(v -> onItemClick(selectionCallbacks, listener, v));
            copyButton.setOnClickListener(v -> onCopyClick(listener, v));
            view.setOnLongClickListener(v -> onItemLongClick(selectionCallbacks, v));
        }

        /**
         * In selection mode a tap toggles the row; otherwise it opens the bound device.
         */
        private void onItemClick(SelectionCallbacks selectionCallbacks, AdapterListener listener, View v) {
            if (selectionCallbacks != null && selectionCallbacks.isSelectionMode()) {
                selectionCallbacks.toggleSelection(getAdapterPosition());
            } else if (listener != null) {
                listener.onItemClicked(device);
            }
        }

        /**
         * Copies the title text, which onBindViewHolder set from device.toUrlString().
         */
        private void onCopyClick(AdapterListener listener, View v) {
            if (listener != null) {
                listener.onCopyIp(titleView.getText().toString());
            }
        }

        /**
         * A long press always toggles the row and so starts selection mode. Returning true
         * consumes the press, so no click follows it.
         */
        private boolean onItemLongClick(SelectionCallbacks callbacks, View v) {
            if (callbacks != null) {
                callbacks.toggleSelection(getAdapterPosition());
            }
            return true;
        }

    }
}
