/*
 * Dialog that loads one device's backups, lists them as checkable files and sends the checked ones
 * to the view model for deletion. onCreate reads the device MAC argument, starts loading through
 * BackupsViewModel and observes its result. handleResource shows a progress bar while loading. On
 * success it either builds the list from a List<File>, or, on an Int result, reports RESULT_OK to
 * the target fragment and closes. ConfirmButtonUpdater keeps the positive button disabled until a
 * row is checked. The instance is retained, so the adapter outlives the rebuilt dialog views.
 */
package ru.drarano.drcu.backup

import android.app.Activity
import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ProgressBar
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import java.io.File
import ru.drarano.drcu.R
import ru.drarano.drcu.result.Resource
import ru.drarano.drcu.result.ResourceStatus

class DeviceBackupsFragment : DialogFragment() {
    private lateinit var mBackupsViewModel: BackupsViewModel
    private lateinit var mDeviceMac: String
    private var adapter: BackupAdapter? = null
    private lateinit var progress: ProgressBar
    private lateinit var recyclerView: RecyclerView

    companion object {
        @JvmStatic
        fun newInstance(deviceMac: String): DeviceBackupsFragment {
            val fragment = DeviceBackupsFragment()
            val bundle = Bundle()
            // Stores the MAC under "device_mac", the key that onCreate reads back.
            bundle.putString("device_mac", deviceMac)
            fragment.arguments = bundle
            return fragment
        }
    }

    private fun observeBackups() {
        mBackupsViewModel.result.observe(this, Observer { res -> handleResource(res) })
    }

    private fun showProgress(show: Boolean) {
        progress.visibility = if (show) View.VISIBLE else View.GONE
    }

    /**
     * Because the fragment is retained, onCreateDialog runs again with new views after recreation.
     * This reattaches the existing adapter and its selection, but only when the adapter holds
     * rows.
     */
    private fun showListIfNotEmpty() {
        val adapter = adapter
        if (adapter != null && adapter.itemCount > 0) {
            setupRecyclerView(adapter)
            recyclerView.visibility = View.VISIBLE
        }
    }

    private fun setupRecyclerView(adapter: BackupAdapter) {
        this.adapter = adapter
        recyclerView.setHasFixedSize(true)
        recyclerView.layoutManager = LinearLayoutManager(requireActivity())
        recyclerView.adapter = adapter
    }

    /**
     * Statuses other than LOADING and SUCCESS change nothing on screen.
     */
    private fun <T> handleResource(resource: Resource<T>) {
        if (resource.status == ResourceStatus.LOADING) {
            showProgress(true)
            recyclerView.visibility = View.INVISIBLE
        } else if (resource.status == ResourceStatus.SUCCESS) {
            showProgress(false)
            val data = resource.data
            // An Int payload is taken as a finished action. The target fragment gets RESULT_OK
            // with no intent, and the dialog closes. Any other payload is cast to a list of files.
            if (data is Int) {
                val fragment: Fragment? = targetFragment
                fragment?.onActivityResult(targetRequestCode, Activity.RESULT_OK, null)
                dismiss()
            } else {
                val list = data as List<File>
                // An empty list leaves the list hidden, as the LOADING state set it to INVISIBLE.
                if (list.isNotEmpty()) {
                    setupRecyclerView(createAdapter(list))
                    recyclerView.visibility = View.VISIBLE
                }
            }
        }
    }

    private fun createAdapter(list: List<File>): BackupAdapter {
        val adapter = BackupAdapter(list)
        adapter.setListener(ConfirmButtonUpdater(adapter, this))
        return adapter
    }

    private fun hasSelection(): Boolean {
        return adapter?.hasSelection() ?: false
    }

    //region Life Cycle
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val bundle: Bundle? = arguments
        if (bundle != null) {
            // Throws if the arguments exist but lack "device_mac". newInstance is the way that
            // sets this key.
            mDeviceMac = bundle.getString("device_mac")!!
        }
        // Keeps fields such as adapter across configuration changes, which showListIfNotEmpty
        // relies on.
        setRetainInstance(true)
        mBackupsViewModel = ViewModelProviders.of(this).get(BackupsViewModel::class.java)
        // The request starts before observing. LiveData still delivers the latest value once the
        // fragment's lifecycle is started.
        mBackupsViewModel.loadBackups(mDeviceMac, null)
        observeBackups()
    }

    override fun onDestroyView() {
        val dialog: Dialog? = getDialog()
        if (dialog != null && retainInstance) {
            // Clears the dismiss message so that tearing down the dialog during recreation does
            // not send a dismiss callback that would remove the retained fragment.
            dialog.setDismissMessage(null)
        }
        super.onDestroyView()
        clearViewCache()
    }

    override fun onStart() {
        super.onStart()
        val dialog: AlertDialog? = getDialog() as AlertDialog?
        if (dialog != null) {
            val button: Button = dialog.getButton(DialogInterface.BUTTON_POSITIVE)
            // The button exists only once the dialog is shown, which is why this runs in onStart.
            // A fresh dialog starts disabled, and a retained selection keeps the button enabled.
            button.setEnabled(hasSelection())
        }
    }

    //endregion
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val builder: AlertDialog.Builder = AlertDialog.Builder(requireActivity())
        val contentView: View = View.inflate(requireActivity(), R.layout.device_backups_fragment, null)
        progress = contentView.findViewById(R.id.device_backups_load_indicator)
        recyclerView = contentView.findViewById(R.id.rv_backups)
        builder.setView(contentView)
        showListIfNotEmpty()
        builder.setPositiveButton(R.string.delete, null)
        val dialog: AlertDialog = builder.create()
        // Setting the listener after show replaces AlertDialog's default handler, which would
        // close the dialog on tap. The dialog then stays open until the view model reports an Int
        // result. adapter!! relies on the button being enabled only once a loaded adapter has a
        // checked row.
        dialog.setOnShowListener { dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener { mBackupsViewModel.deleteBackups(adapter!!.getBackupItems()) } }
        return dialog
    }

    private var viewCache: HashMap<*, *>? = null

    fun clearViewCache() {
        viewCache?.clear()
    }

}
