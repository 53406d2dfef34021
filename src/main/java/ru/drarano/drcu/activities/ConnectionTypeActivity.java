/*
 * Shows connection types in a list backed by ConnectionTypeAdapter and returns the adapter's
 * selected type under "connType". Both finish() and Up navigation set RESULT_OK with that type, so
 * no path in this activity returns RESULT_CANCELED.
 */
package ru.drarano.drcu.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import ru.drarano.drcu.R;
import ru.drarano.drcu.ui.connection.ConnectionTypeAdapter;

public class ConnectionTypeActivity extends AppCompatActivity
{
	private ConnectionTypeAdapter adapter;
	
	/**
	 * The caller picks the request code and must match it in its own onActivityResult.
	 */
	public static void startForResult(Activity activity, int code)
	{
		Intent intent = new Intent(activity, ConnectionTypeActivity.class);
		activity.startActivityForResult(intent, code);
	}
	
	@Override
	public boolean onSupportNavigateUp()
	{
		// The result must be set before super, which may finish the activity.
		returnConnectionType();
		return super.onSupportNavigateUp();
	}
	
	private void returnConnectionType()
	{
		// adapter is created in onCreate, so it is set before either finish() or Up navigation can
		// call this method.
		Intent intent = new Intent();
        intent.putExtra("connType", adapter.getSelectedType());
		setResult(RESULT_OK, intent);
	}
	
	@Override
	public void finish()
	{
		returnConnectionType();
		super.finish();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_connection_type);
		
		setupRecycler();
	}
	
	private void setupRecycler()
	{
		// A vertical divider separates the rows, and change animations are turned off so that
		// rebinding a row on selection does not cross-fade.
		RecyclerView recycler = findViewById(R.id.recycler);
		recycler.setLayoutManager(new LinearLayoutManager(this));
		adapter = new ConnectionTypeAdapter(this);
		recycler.setAdapter(adapter);
		
		DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(
				this, DividerItemDecoration.VERTICAL);
		recycler.addItemDecoration(dividerItemDecoration);
		
		((SimpleItemAnimator) recycler.getItemAnimator()).setSupportsChangeAnimations(false);
	}
}
