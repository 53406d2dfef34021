/*
 * Collects saved connection records by ServerAddress, then groups them into an ordered list of
 * address-and-entries pairs that the adapter reads by position. addEntry fills a map. The first
 * call to getCount, getDevice, getIcon or getNamesText builds the groups through ensureGrouped,
 * sorts them and drops the map, so every entry must be added before any of these reads. filter
 * returns a new instance built from the already grouped pairs whose URL matches.
 */
package ru.drarano.drcu.ipaddressactivity;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.SparseBooleanArray;

import androidx.core.util.Pair;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import ru.drarano.drcu.AppUtils;
import ru.drarano.drcu.R;
import ru.drarano.drcu.model.ServerAddress;

public class IpAddressGroups {

    /**
     * Used only while records are collected; set to null once groups are built.
     */
    private HashMap<ServerAddress, ArrayList<Entry>> entries;
    /**
     * Null until grouped. An index into this list is the adapter position of a row.
     */
    private ArrayList<Pair<ServerAddress, ArrayList<Entry>>> groups;

    public IpAddressGroups() {
        entries = new HashMap<>();
    }

    private void ensureGrouped() {
        if (groups == null) {
            buildGroups();
        }
    }

    /**
     * Sort entries and groups. Put all in {@link #groups}.
     */
    private void buildGroups() {
        groups = new ArrayList<>();
        for (Map.Entry<ServerAddress, ArrayList<Entry>> entry : entries.entrySet()) {
            // sort Entry by timestamp - newest
            Collections.sort(entry.getValue(), (i1, i2) -> i2.timestamp.compareTo(i1.timestamp));
            groups.add(new Pair<>(entry.getKey(), entry.getValue()));
        }
        // sort groups by timestamp of the newest group item - newest
        Collections.sort(groups, (g1, g2) -> g2.second.get(0).timestamp.compareTo(g1.second.get(0).timestamp));

        filter(null);

        // From here on the grouped list is the only data.
        entries = null;
    }

    public void addEntry(ServerAddress device, Timestamp timestamp, String name, String deviceId, long connectionId) {
        // ServerAddress equality decides which records share a group.
        if (!entries.containsKey(device)) {
            entries.put(device, new ArrayList<>());
        }
        entries.get(device).add(new Entry(timestamp, deviceId, name, connectionId));
    }

    /**
     * A null or empty query keeps every group. Otherwise the match is a case-sensitive substring
     * test on the URL string, and the new instance shares the same Pair objects.
     */
    public IpAddressGroups filter(String query) {
        ArrayList<Pair<ServerAddress, ArrayList<Entry>>> filtered = new ArrayList<>();
        for (Pair<ServerAddress, ArrayList<Entry>> group : groups) {
            if (TextUtils.isEmpty(query) || group.first.toUrlString().contains(query)) {
                filtered.add(group);
            }
        }
        return new IpAddressGroups(filtered);
    }

    Bitmap getIcon(Context ctx, int index) {
        ensureGrouped();
        // Uses the newest entry that has a device id.
        for (Entry entry : groups.get(index).second) {
            if (entry.deviceId != null) {
                return AppUtils.loadDeviceIcon(entry.deviceId, ctx);
            }
        }
        return null;
    }

    /**
     * Joins the non-null names newest first: "TV", null, "PC" gives "TV, PC". If no entry has a
     * name, it returns the no_saved_devices string.
     */
    String getNamesText(Context ctx, int index) {
        ensureGrouped();
        ArrayList<Entry> e = groups.get(index).second;
        StringBuilder names = new StringBuilder();
        for (Entry entry : e) {
            if (entry.name != null) {
                names.append(entry.name).append(", ");
            }
        }
        if (names.length() == 0) {
            names.append(ctx.getString(R.string.no_saved_devices));
        } else {
            // Drops the trailing ", " left by the last append.
            names.delete(names.length() - 2, names.length());
        }
        return names.toString();
    }

    /**
     * Returns the connection ids of every entry in each group at a position marked true.
     */
    ArrayList<Long> getIdsOf(SparseBooleanArray positions) {
        final ArrayList<Pair<ServerAddress, ArrayList<Entry>>> selectedGroups = new ArrayList<>();
        for (int i = 0; i < positions.size(); i += 1) {
            if (positions.valueAt(i)) {
                selectedGroups.add(groups.get(positions.keyAt(i)));
            }
        }
        final ArrayList<Long> ids = new ArrayList<>();
        for (Pair<ServerAddress, ArrayList<Entry>> group : selectedGroups) {
            for (Entry e : group.second) {
                ids.add(e.connectionId);
            }
        }
        return ids;
    }

    ServerAddress getDevice(int index) {
        ensureGrouped();
        return groups.get(index).first;
    }

    public int getCount() {
        ensureGrouped();
        return groups.size();
    }

    /**
     * Creates an instance from already grouped items, as done by {@link #filter(String)}.
     */
    private IpAddressGroups(ArrayList<Pair<ServerAddress, ArrayList<Entry>>> items) {
        groups = items;
    }

    /**
     * One saved connection: when it was made, the optional device id and name, and its row id.
     */
    private static class Entry {

        final Timestamp timestamp;

        final String deviceId;

        final String name;

        final long connectionId;

        Entry(Timestamp timestamp, String deviceId, String name, long connectionId) {
            this.timestamp = timestamp;
            this.deviceId = deviceId;
            this.name = name;
            this.connectionId = connectionId;
        }
    }
}
