package ru.drarano.drcu.ipaddressactivity;

import androidx.recyclerview.widget.DiffUtil;

public class IpAddressDiffCallback extends DiffUtil.Callback {

    private final IpAddressGroups oldGroups;
    private final IpAddressGroups newGroups;

    public IpAddressDiffCallback(IpAddressGroups oldGroups, IpAddressGroups newGroups) {
        this.oldGroups = oldGroups;
        this.newGroups = newGroups;
    }

    // Size of the old data
    @Override
    public int getOldListSize() {
        // Both counts trigger grouping, so the diff always sees sorted groups.
        return oldGroups.getCount();
    }

    // Size of the new data
    @Override
    public int getNewListSize() {
        return newGroups.getCount();
    }

    // Same device at both positions
    @Override
    public boolean areItemsTheSame(int oldItemPosition, int newItemPosition) {
        return oldGroups.getDevice(oldItemPosition).equals(
                newGroups.getDevice(newItemPosition));
    }

    // Contents are always treated as changed
    @Override
    public boolean areContentsTheSame(int oldItemPosition, int newItemPosition) {
        // Contents are not compared, so every row kept by the update is rebound with its current
        // names and icon.
        return false;
    }
}
