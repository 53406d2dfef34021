/*
 * Shows a list of saved device backups inside a fragment placed in the activity's content view.
 * The fragment asks its BackupListViewModel to refresh and observes the result, switching between
 * a load indicator, an empty-text view and the list. Tapping a row opens a DeviceBackupsFragment
 * dialog for that backup's MAC address, and a RESULT_OK from the dialog triggers another refresh.
 * The fragment is retained, so its adapter and loaded flag outlive view recreation, and
 * restoreState reattaches them to the new views.
 */
package ru.drarano.drcu.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import ru.drarano.drcu.R;
import ru.drarano.drcu.devicebackups.BackupListViewModel;
import ru.drarano.drcu.devicebackups.DeviceBackupsAdapter;
import ru.drarano.drcu.backup.DeviceBackupsFragment;
import ru.drarano.drcu.model.DeviceInfo;
import ru.drarano.drcu.result.Resource;

public class ManageBackupsActivity extends AppCompatActivity {

	// Static

	public static void launch(Context context) {
		Intent intent = new Intent(context, ManageBackupsActivity.class);
		context.startActivity(intent);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Only on first creation; after recreation the fragment manager restores the earlier
		// fragment itself, and adding again would stack a second copy.
		if (savedInstanceState == null) {
			FragmentTransaction trans = getSupportFragmentManager().beginTransaction();
			trans.add(android.R.id.content, new BackupsFragment());
			trans.commit();
		}
	}

	public static class BackupsFragment extends Fragment {

		private View    loadIndicator;
		private View    emptyText;
		private RecyclerView recyclerView;
		private BackupListViewModel viewModel;

		/**
		 * Set on the first SUCCESS, so restoreState can tell "no data yet" (keep layout defaults)
		 * from "loaded but empty" (show the empty text).
		 */
		private boolean                 loaded;
		private DeviceBackupsAdapter adapter;

		private DeviceBackupsAdapter createAdapter(List<DeviceInfo> backups) {
			DeviceBackupsAdapter adapter = new DeviceBackupsAdapter(backups);
			adapter.setOnItemClickListener(this::onBackupClick);
			return adapter;
		}

		private void onBackupClick(View view) {
			// Relies on each item view carrying its ViewHolder as its tag; NO_POSITION means the
			// row is no longer bound to an adapter position, so the click is ignored.
			int position = ((RecyclerView.ViewHolder) view.getTag()).getAdapterPosition();
			if (position == RecyclerView.NO_POSITION) return;
			DeviceInfo backup = adapter.getItems().get(position);
			DeviceBackupsFragment deviceBackups = DeviceBackupsFragment.newInstance(backup.getMacAddress());
			showDialog(deviceBackups);
		}

		private void setupRecycler(DeviceBackupsAdapter adapter) {
			this.adapter = adapter;
			recyclerView.setHasFixedSize(true);
			recyclerView.setLayoutManager(new LinearLayoutManager(requireActivity()));
			recyclerView.setAdapter(adapter);
		}

		private void showDialog(DialogFragment dialog) {
			if (getFragmentManager() != null) {
				FragmentTransaction ft = getFragmentManager().beginTransaction();
				Fragment prev = getFragmentManager().findFragmentByTag("TAG_DIALOG");
				if (prev != null) ft.remove(prev);
				// Request code 1001 routes the dialog's result back to onActivityResult below.
				dialog.setTargetFragment(this, 1001);
				dialog.show(ft, "TAG_DIALOG");
			}
		}

		private void setEmptyVisible(boolean visible) {
			emptyText.setVisibility(visible ? View.VISIBLE : View.GONE);
		}

		private void setLoadingVisible(boolean visible) {
			loadIndicator.setVisibility(visible ? View.VISIBLE : View.GONE);
		}

		private void setListVisible(boolean visible) {
			recyclerView.setVisibility(visible ? View.VISIBLE : View.GONE);
		}

		private void onStateChanged(Resource<List<DeviceInfo>> state) {
			// An ERROR only ends the loading; the list keeps what it showed.
			switch (state.getStatus()) {
				case LOADING:
					setLoadingVisible(true);
					break;
				case SUCCESS:
					loaded = true;
					setLoadingVisible(false);
					showBackups(state.getData());
					break;
				case ERROR:
					setLoadingVisible(false);
					break;
			}
		}

		private void showBackups(List<DeviceInfo> backups) {
			// A null list and an empty list are both treated as having no backups.
			boolean hasBackups = backups != null && backups.size() > 0;
			setListVisible(hasBackups);
			setEmptyVisible(!hasBackups);
			if (hasBackups) {
				if (adapter == null) {
					// The first non-empty result creates the adapter and wires the recycler; later
					// results only replace the adapter's items.
					setupRecycler(adapter = createAdapter(backups));
				} else {
					adapter.setItems(backups);
				}
			} else {
				if (adapter != null) adapter.clear();
			}
		}

		/**
		 * After view recreation the retained adapter must be reattached to the new RecyclerView;
		 * before the first load nothing is changed and the observer fills the views later.
		 */
		private void restoreState() {
			if (!loaded) return;
			if (adapter != null && adapter.getItemCount() > 0) {
				setupRecycler(adapter);
				setListVisible(true);
			} else {
				setEmptyVisible(true);
			}
		}


		@Override
		public void onActivityResult(int requestCode, int resultCode, Intent data) {
			super.onActivityResult(requestCode, resultCode, data);

			switch (requestCode) {
				case 1001:
					if (resultCode != Activity.RESULT_OK) break;
					// Runs only for the dialog's request code and only when it reported RESULT_OK.
					viewModel.refresh(false);
					break;

			}
		}

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);

			// Keeps this instance across configuration changes, so onCreate and the initial
			// refresh run once while adapter, loaded and viewModel survive.
			setRetainInstance(true);

			viewModel = ViewModelProviders.of(this).get(BackupListViewModel.class);
			viewModel.refresh(true);
			viewModel.getResult().observe(this, this::onStateChanged);
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			return inflater.inflate(R.layout.fragment_backups, container, false);
		}

		@Override
		public void onViewCreated(View view, Bundle savedInstanceState) {
			super.onViewCreated(view, savedInstanceState);

			this.recyclerView = view.findViewById(R.id.backups_recycler);
			this.loadIndicator = view.findViewById(R.id.backups_load_indicator);
			this.emptyText = view.findViewById(R.id.no_backups_txt);

			// Must follow the findViewById calls, since restoreState writes to these views.
			restoreState();
		}
	}
}
