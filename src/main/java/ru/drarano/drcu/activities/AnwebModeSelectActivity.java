/*
 * Lets the user pick a mode from a list whose adapter and selection live in SelectionViewModel,
 * and reports the pick to the calling fragment as an activity result. The view model is scoped to
 * this activity, so the selection survives configuration changes. Whenever the activity finishes
 * or Up is pressed, the result is set from the view model: a changed selection gives RESULT_OK
 * with the selected code under "anweb_mode", and anything else gives RESULT_CANCELED.
 */
package ru.drarano.drcu.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import java.util.Objects;

import ru.drarano.drcu.R;
import ru.drarano.drcu.d0.webui.WebViewWrapper;
import ru.drarano.drcu.selection.SelectionViewModel;

public class AnwebModeSelectActivity extends AppCompatActivity
{
	private SelectionViewModel  mViewModel;
	
	private static final String EXTRA_ANWEB_MODE = "anweb_mode";
	
	/**
	 * The request code is fixed at 1, so the caller's onActivityResult must match on 1; the result
	 * goes to the given fragment, not to its activity.
	 */
	public static void startForResult(Fragment fragment, Context context)
	{
		fragment.startActivityForResult(new Intent(context, AnwebModeSelectActivity.class), 1);
	}
	
	@Override
	public boolean onSupportNavigateUp()
	{
		// The result is set before super runs, because Up navigation can finish this activity and
		// the result must already be in place by then.
		returnSelectedMode();
		return super.onSupportNavigateUp();
	}
	
	private void returnSelectedMode()
	{
		// The shared WebViewWrapper instance is destroyed only when the selection actually
		// changed, so an unchanged pick leaves the existing instance alone.
		if (mViewModel.isChanged()) {
			WebViewWrapper.destroyInstance();
			Intent intent = new Intent();
			intent.putExtra(EXTRA_ANWEB_MODE, mViewModel.getSelectedCode());
			setResult(RESULT_OK, intent);
		} else
			setResult(RESULT_CANCELED);
	}
	
	@Override
	public void finish()
	{
		returnSelectedMode();
		super.finish();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_anweb_version);
		
		// The view model comes from the activity's ViewModel store, so a recreated activity
		// receives the same instance and adapter.
		mViewModel = ViewModelProviders.of(this).get(SelectionViewModel.class);
		setupRecycler();
	}
	
	private void setupRecycler()
	{
		// Change animations are turned off below so that rebinding a row on selection does not
		// cross-fade; requireNonNull fails fast if no item animator is set.
		RecyclerView recycler = findViewById(R.id.recycler);
		recycler.setLayoutManager(new LinearLayoutManager(this));
		recycler.setAdapter(mViewModel.getAdapter());
		recycler.setOverScrollMode(View.OVER_SCROLL_NEVER);
		((SimpleItemAnimator) Objects.requireNonNull(recycler.getItemAnimator())).setSupportsChangeAnimations(false);
	}
}
