package ru.drarano.drcu.activities;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.net.MalformedURLException;
import java.net.URL;

import ru.drarano.drcu.R;
import ru.drarano.drcu.ipaddressactivity.IpAddressAdapter;
import ru.drarano.drcu.ipaddressactivity.IpAddressGroups;
import ru.drarano.drcu.ipaddressactivity.IpAddressViewModel;
import ru.drarano.drcu.ipaddressactivity.MyTextInputEditText;
import ru.drarano.drcu.model.ServerAddress;

/**
 * The router's address for an IP connection: lists the saved addresses, takes a new host[:port],
 * and returns RESULT_OK once the picked address is saved as the latest one.
 */
public class IpAddressActivity extends AppCompatActivity implements IpAddressAdapter.AdapterListener {

    private IpAddressViewModel viewModel;
    private IpAddressAdapter adapter;
    private MyTextInputEditText addressEdit;
    private int selectedCount;

    public static void startForResult(Activity activity, int code) {
        activity.startActivityForResult(new Intent(activity, IpAddressActivity.class), code);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ip_address);

        addressEdit = findViewById(R.id.ip_address_edit);
        addressEdit.addTextChangedListener(addressEdit);
        findViewById(R.id.ip_address_connect).setOnClickListener(v -> onConnectClicked());

        adapter = new IpAddressAdapter(new IpAddressGroups(), this);
        RecyclerView recycler = findViewById(R.id.recycler);
        recycler.setLayoutManager(new LinearLayoutManager(this));
        recycler.setAdapter(adapter);

        viewModel = new ViewModelProvider(this).get(IpAddressViewModel.class);
        viewModel.getGroups().observe(this, adapter::setData);
        viewModel.getCompleted().observe(this, done -> {
            setResult(RESULT_OK);
            finish();
        });
    }

    /**
     * Takes host or host:port; an empty or malformed entry is refused.
     */
    private void onConnectClicked() {
        String text = addressEdit.getText() == null ? "" : addressEdit.getText().toString().trim();
        ServerAddress address = null;
        try {
            URL url = new URL("http://" + text);
            if (!TextUtils.isEmpty(url.getHost()) && TextUtils.isEmpty(url.getPath())) {
                address = new ServerAddress(url);
            }
        } catch (MalformedURLException ignored) {
        }
        if (address == null) {
            addressEdit.setError(getString(R.string.ip_address_retrieve_failed));
        } else {
            viewModel.saveDevice(address);
        }
    }

    @Override
    public void onSelectionCountChanged(int count) {
        selectedCount = count;
        invalidateOptionsMenu();
    }

    @Override
    public void onCopyIp(String text) {
        ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        clipboard.setPrimaryClip(ClipData.newPlainText(text, text));
        Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onItemClicked(ServerAddress device) {
        viewModel.saveDevice(device);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(Menu.NONE, R.id.ip_address_delete, Menu.NONE, R.string.delete)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        menu.findItem(R.id.ip_address_delete).setVisible(selectedCount > 0);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.ip_address_delete) {
            viewModel.deleteSelected(adapter.getSelectedIds());
            adapter.clearSelection();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
