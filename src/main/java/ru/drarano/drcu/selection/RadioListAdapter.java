/*
 * Shows work modes as single-choice radio rows and tracks which one is selected. Each row's holder
 * turns a click into its current adapter position and calls select. select rebinds the old and new
 * rows so only one radio is checked, then tells the optional OnSelectionListener. selectedIndex is
 * shared by binding and getSelected, so the index passed to the constructor must be valid for the
 * list.
 */
package ru.drarano.drcu.selection;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import ru.drarano.drcu.R;
import ru.drarano.drcu.d0.webui.WorkMode;

public class RadioListAdapter extends RecyclerView.Adapter<RadioListAdapter.RadioViewHolder> {

    private final List<WorkMode> items;
    private int selectedIndex;

    private OnSelectionListener listener;

    RadioListAdapter(List<WorkMode> items, int selectedIndex) {
        this.items = items;
        this.selectedIndex = selectedIndex;
    }

    /**
     * Both the previous and the new row are notified, so the old radio is unchecked and the new
     * one checked when they rebind. Clicking the row that is already selected notifies it twice
     * and still reports it to the listener.
     */
    private void select(int index) {
        int oldSelected = selectedIndex;
        selectedIndex = index;
        notifyItemChanged(oldSelected);
        notifyItemChanged(selectedIndex);
        if (listener != null) {
            listener.onSelected(items.get(selectedIndex));
        }
    }

    /**
     * Throws if the list is empty or the constructor's index lies outside it; there is no
     * fallback.
     */
    public WorkMode getSelected() {
        return items.get(selectedIndex);
    }

    @Override
    public void onBindViewHolder(@NonNull RadioViewHolder holder, int position) {
        WorkMode mode = items.get(position);
        holder.title.setText(mode.getTitleRes());
        holder.description.setText(mode.getDescriptionRes());
        // The checked state is set on every bind, so a recycled row never keeps a check left from
        // an earlier position.
        holder.radio.setChecked(position == selectedIndex);
    }

    @NonNull
    @Override
    public RadioViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        Context context = parent.getContext();
        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.item_recycler_radio, parent, false);

        // select is private and handed only to holders, so the selection changes only through a
        // row click.
        return new RadioViewHolder(view, this::select);
    }

    public void setOnSelectListener(OnSelectionListener listener) {
        this.listener = listener;
    }


    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Lets the static holder call back into its adapter with a position.
     */
    private interface OnItemSelectedListener {
        void onItemSelected(int pos);
    }

    /**
     * Caches the radio and both text views of item_recycler_radio so binding does not look them up
     * again.
     */
    static class RadioViewHolder extends RecyclerView.ViewHolder {

        final RadioButton radio;
        final TextView title;
        final TextView description;

        RadioViewHolder(@NonNull View itemView, OnItemSelectedListener listener) {
            super(itemView);
            radio = itemView.findViewById(R.id.radio);
            title = itemView.findViewById(R.id.tv_title);
            description = itemView.findViewById(R.id.tv_description);

            // The position is read when the click happens, not captured here, because a holder is
            // rebound to other positions as rows recycle.
            itemView.setOnClickListener(v -> onItemClicked(listener, v));
        }

        /**
         * Uses the holder's current adapter position, so a click during a layout change can pass
         * NO_POSITION (-1); such a click is ignored.
         */
        private void onItemClicked(OnItemSelectedListener listener, View view) {
            if (getAdapterPosition() != RecyclerView.NO_POSITION) listener.onItemSelected(getAdapterPosition());
        }
    }
}
