/*
 * Shows a list of files as checkable rows and keeps each row's checked state in a
 * SparseBooleanArray keyed by adapter position. Tapping a row flips that state, tags the row view
 * with its holder and passes the click to the listener given to setListener. That listener is
 * lateinit, so it must be set before any row is tapped. getBackupItems and hasSelection read the
 * same array to report which files are chosen.
 */
package ru.drarano.drcu.backup

import android.util.SparseBooleanArray
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatCheckedTextView
import androidx.recyclerview.widget.RecyclerView
import java.io.File
import ru.drarano.drcu.R

class BackupAdapter(list: List<File>) : RecyclerView.Adapter<BackupAdapter.ViewHolder>() {
    private lateinit var mListener: View.OnClickListener
    private val files: List<File> = list
    /**
     * Positions that were never touched read as false from get, so a new adapter starts with
     * nothing selected.
     */
    private val selectedItems: SparseBooleanArray = SparseBooleanArray(list.size)

    fun getFile(position: Int): File {
        return files[position]
    }

    /**
     * Pairs each file with its flag in list order. For example, with 3 files and only position 1
     * checked, the result is false, true, false.
     */
    fun getBackupItems(): List<BackupItem> {
        val list: MutableList<BackupItem> = ArrayList()
        for (i in 0 until itemCount) {
            list.add(BackupItem(getFile(i), selectedItems.get(i)))
        }
        return list
    }

    fun hasSelection(): Boolean {
        for (i in 0 until itemCount) {
            if (selectedItems.get(i)) {
                return true
            }
        }
        return false
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.checkbox.text = getFile(position).name
        // Rebinding restores the mark from selectedItems, because a recycled view still shows the
        // state of the row it held before.
        holder.checkbox.isChecked = selectedItems.get(position)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val itemView: View = LayoutInflater.from(parent.context)
            .inflate(R.layout.custom_list_item_multiple_choise, parent, false)
        return ViewHolder(itemView)
    }

    fun setListener(listener: View.OnClickListener) {
        this.mListener = listener
    }

    override fun getItemCount(): Int {
        return files.size
    }

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val checkbox: AppCompatCheckedTextView =
            itemView.findViewById(R.id.select_config_multiple)

        private fun updateChecked(checked: Boolean) {
            // The state is stored before the listener runs, so hasSelection already sees the new
            // value when the listener checks it.
            selectedItems.put(adapterPosition, checked)
            checkbox.isChecked = checked
        }

        init {
            checkbox.setOnClickListener {
                updateChecked(!checkbox.isChecked)
                // The listener receives only the row view, so the holder is put in its tag for the
                // listener to read back.
                itemView.tag = this
                mListener.onClick(itemView)
            }
        }
    }


}
