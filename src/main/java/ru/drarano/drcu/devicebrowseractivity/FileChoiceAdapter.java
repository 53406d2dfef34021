/*
 * Shows file names as a single-choice RecyclerView list and tracks one selected position, telling
 * the listener whether a selection exists each time it changes. A row click unchecks the old row
 * and checks the new one. setFiles swaps in a new list through DiffUtil and carries the selection
 * to its new position, or clears it when that row is gone.
 */
package ru.drarano.drcu.devicebrowseractivity;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.AppCompatCheckedTextView;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import ru.drarano.drcu.R;
import ru.drarano.drcu.model.ThemeColors;

public class FileChoiceAdapter extends RecyclerView.Adapter<FileChoiceAdapter.FileChoiceViewHolder> {
  private List<File> files;
  /**
   * Starts at 0, so the first row is checked before any click; -1 means no selection.
   */
  private int selectedIndex = 0;
  private final SelectionListener listener;
  private final ThemeColors theme;

  public interface SelectionListener {
    void onSelectionChanged(boolean hasSelection);
  }

  /**
   * Every selection change goes through here, so the listener hears about each one.
   */
  private void setSelectedIndex(int index) {
    selectedIndex = index;
    listener.onSelectionChanged(index != -1);
  }

  public FileChoiceAdapter(List<File> files, SelectionListener listener, ThemeColors theme) {
    this.files = files;
    this.listener = listener;
    this.theme = theme;
  }

  public void clearFiles() {
    setFiles(new ArrayList<File>());
  }

  /**
   * Callers need a valid selection, one the listener last reported as true, or the lookup fails.
   */
  public File getSelectedFile() {
    return files.get(selectedIndex);
  }

  @Override
  public long getItemId(int position) {
    return position;
  }

  class FileChoiceViewHolder extends RecyclerView.ViewHolder {
    final AppCompatCheckedTextView checkedView;

    FileChoiceViewHolder(View itemView) {
      super(itemView);
      checkedView = itemView.findViewById(R.id.select_config_single);
      checkedView.setOnClickListener(this::onItemClicked);
      TintHelper.tintCheckedTextView(checkedView, theme);
    }

    private void onItemClicked(View v) {
      checkedView.setChecked(true);
      // The old row is refreshed before the index changes, because onBindViewHolder compares each
      // position with selectedIndex.
      FileChoiceAdapter.this.notifyItemChanged(selectedIndex); // mark the old item unchecked
      setSelectedIndex(getAdapterPosition()); // mark the new position
      FileChoiceAdapter.this.notifyItemChanged(selectedIndex); // mark this item checked
    }
  }

  @Override
  public FileChoiceViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    return new FileChoiceViewHolder(
        LayoutInflater.from(parent.getContext()).inflate(
            R.layout.custom_list_item_single_choice,
            parent,
            false
        )
    );
  }

  @Override
  public void onBindViewHolder(FileChoiceViewHolder holder, int position) {
    holder.checkedView.setText(files.get(position).getName());
    holder.checkedView.setChecked(position == selectedIndex);
  }

  public void setFiles(List<File> files) {
    // The diff is computed against the old list before the field is replaced.
    DiffUtil.DiffResult diffResult = DiffUtil.calculateDiff(new FileListDiffCallback(this.files, files));
    this.files = files;
    if (selectedIndex != -1) {
      // Gives -1 when the selected row was removed; clearing a three-row list with row 1 selected
      // leaves -1, and the listener gets false. Once -1, the index stays there until a click.
      setSelectedIndex(diffResult.convertOldPositionToNew(selectedIndex));
    }
    // Dispatched after the field swap so the row count the adapter reports already matches the new
    // list.
    diffResult.dispatchUpdatesTo(this);
  }

  @Override
  public int getItemCount() {
    return files.size();
  }
}
