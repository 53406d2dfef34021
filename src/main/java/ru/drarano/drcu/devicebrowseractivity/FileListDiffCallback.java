/*
 * Compares two file lists for DiffUtil, matching rows by position and File equality.
 */
package ru.drarano.drcu.devicebrowseractivity;

import androidx.recyclerview.widget.DiffUtil;

import java.io.File;
import java.util.List;

public class FileListDiffCallback extends DiffUtil.Callback {
  private final List<File> oldList;
  private final List<File> newList;

  public FileListDiffCallback(List<File> oldList, List<File> newList) {
    this.oldList = oldList;
    this.newList = newList;
  }

  @Override
  public int getOldListSize() {
    return oldList.size();
  }

  @Override
  public int getNewListSize() {
    return newList.size();
  }

  @Override
  public boolean areItemsTheSame(int oldItemPosition, int newItemPosition) {
    // Every old/new pair counts as the same item, so only areContentsTheSame, where File.equals
    // compares pathnames, decides which rows are reported changed.
    return true;
  }

  @Override
  public boolean areContentsTheSame(int oldItemPosition, int newItemPosition) {
    return oldList.get(oldItemPosition).equals(newList.get(newItemPosition));
  }
}
