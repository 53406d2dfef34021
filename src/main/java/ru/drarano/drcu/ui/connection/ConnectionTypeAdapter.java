/*
 * Shows the Wi-Fi direct and IP connection types as a single-choice list and saves the chosen type
 * through Prefs. The constructor builds the fixed item list and restores the saved type. A tap on
 * a row runs from the view holder's click handler, through OnItemClickListener, into
 * selectPosition. selectPosition stores the new type and redraws the old and new rows.
 * selectedType decides which radio button is checked, and selectedPosition records which row to
 * redraw on the next change, so the two are updated together.
 */
package ru.drarano.drcu.ui.connection;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import ru.drarano.drcu.R;
import ru.drarano.drcu.connection.Connection;
import ru.drarano.drcu.prefs.Prefs;

public class ConnectionTypeAdapter extends RecyclerView.Adapter<ConnectionTypeAdapter.ConnectionTypeViewHolder> {

    private final ArrayList<ConnectionTypeItem> items = new ArrayList<>();
    private Connection.ConnectionType selectedType;
    /**
     * Keeps the field default of 0 when the saved type matches no item in the constructor loop.
     */
    private int selectedPosition;

    /**
     * Tapping the row that is already selected does nothing: no preference write and no redraw.
     * The old position is notified before selectedPosition is overwritten, otherwise its index
     * would be lost. For example, with row 0 selected, a tap on row 1 sets the type to IP, rebinds
     * rows 0 and 1, then sets the position to 1.
     */
    private void selectPosition(View v, int newSelectedPosition) {
        if (newSelectedPosition != selectedPosition) {
            selectedType = items.get(newSelectedPosition).type;
            Prefs.setCurrentConnection(v.getContext(), selectedType);
            notifyItemChanged(selectedPosition);
            notifyItemChanged(newSelectedPosition);
            selectedPosition = newSelectedPosition;
        }
    }

    /**
     * Items are added in a fixed order, Wi-Fi direct at index 0 and IP at index 1, and the loop
     * below maps the saved type onto one of these indices.
     */
    public ConnectionTypeAdapter(Context context) {
        items.add(new ConnectionTypeItem(
                Connection.ConnectionType.WIFI_CONNECTION,
                context.getString(R.string.wi_fi_direct_connection),
                context.getString(R.string.direct_wifi_connection_description),
                context.getString(R.string.direct_wifi_connection_tip),
                R.drawable.scheme_direct_wifi_connection));
        items.add(new ConnectionTypeItem(
                Connection.ConnectionType.IP_CONNECTION,
                context.getString(R.string.ip_connection),
                context.getString(R.string.ip_connection_description),
                context.getString(R.string.ip_connection_tip),
                R.drawable.scheme_ip_connection));
        // Restore the saved connection type as the current selection
        selectedType = Prefs.getCurrentConnection(context);
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).type == selectedType) {
                selectedPosition = i;
            }
        }
    }

    public Connection.ConnectionType getSelectedType() {
        return selectedType;
    }

    @Override
    public void onBindViewHolder(ConnectionTypeViewHolder viewHolder, int position) {
        ConnectionTypeItem item = items.get(position);
        viewHolder.titleView.setText(item.title);
        viewHolder.descriptionView.setText(item.description);
        viewHolder.recommendationsView.setText(item.tip);
        viewHolder.iconView.setImageResource(item.iconRes);
        // The checked state comes from selectedType rather than selectedPosition, so every rebind
        // agrees with the type saved in Prefs.
        viewHolder.radioButton.setChecked(selectedType == item.getType());
    }

    @Override
    public ConnectionTypeViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_connection_type, parent, false);
        // The lambda captures the inflated view only to give selectPosition a Context for writing
        // Prefs.
        return new ConnectionTypeViewHolder(view, position -> selectPosition(view, position));
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    static class ConnectionTypeViewHolder extends RecyclerView.ViewHolder {
        final TextView titleView;
        final TextView descriptionView;
        final TextView recommendationsView;
        final ImageView iconView;
        final RadioButton radioButton;

        ConnectionTypeViewHolder(View itemView, OnItemClickListener clickListener) {
            super(itemView);
            titleView = itemView.findViewById(R.id.connection_type_title);
            descriptionView = itemView.findViewById(R.id.connection_type_description);
            recommendationsView = itemView.findViewById(R.id.connection_type_recommendations);
            iconView = itemView.findViewById(R.id.iv_scheme);
            radioButton = itemView.findViewById(R.id.radio);
            itemView.setOnClickListener(v -> handleClick(clickListener, v));
        }
        private void handleClick(OnItemClickListener clickListener, View v) {
            // getAdapterPosition returns NO_POSITION when the holder has no valid adapter
            // position, and such taps are ignored.
            if (getAdapterPosition() != RecyclerView.NO_POSITION) clickListener.onItemClick(getAdapterPosition());
        }
    }

    /**
     * Lets the static view holder report taps without holding a reference to the adapter.
     */
    interface OnItemClickListener {
        void onItemClick(int position);
    }

    /**
     * Holds the display data for one connection type: its type, three resolved strings and an icon
     * resource id.
     */
    public static class ConnectionTypeItem {
        final Connection.ConnectionType type;
        final String title;
        final String description;
        final String tip;
        final int iconRes;

        ConnectionTypeItem(Connection.ConnectionType type, String title, String description, String tip, int iconResId) {
            this.type = type;
            this.title = title;
            this.description = description;
            this.tip = tip;
            this.iconRes = iconResId;
        }

        public Connection.ConnectionType getType() {
            return type;
        }
    }
}
