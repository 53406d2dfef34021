/*
 * Builds a fixed list of three work modes, preselects the one stored in Prefs, and owns the
 * adapter so the selection outlives the view. Every pick is written straight back to Prefs through
 * the adapter's listener. isChanged compares the current pick with the value that was read when
 * the view model was built.
 */
package ru.drarano.drcu.selection;

import android.app.Application;

import androidx.lifecycle.AndroidViewModel;

import java.util.ArrayList;

import ru.drarano.drcu.d0.webui.WorkMode;
import ru.drarano.drcu.prefs.Prefs;

public class SelectionViewModel extends AndroidViewModel {
    private final WorkMode savedSetting;
    private final RadioListAdapter adapter;

    public SelectionViewModel(Application application) {
        super(application);
        ArrayList<WorkMode> list = new ArrayList<>();
        list.add(WorkMode.AUTO);
        list.add(WorkMode.EMBEDDED);
        list.add(WorkMode.EXTERNAL);

        savedSetting = Prefs.getAnwebMode(application);
        // A stored mode that is not in the list, or a null one, gives -1 and falls back to index
        // 0, AUTO.
        int selected = list.indexOf(savedSetting);
        if (selected == -1) {
            selected = 0;
        }

        this.adapter = new RadioListAdapter(list, selected);
        this.adapter.setOnSelectListener(mode ->
        {
            Prefs.setAnwebMode(application, mode);
        });
    }

    @Override
    protected void onCleared() {
        // Drops the listener, so the adapter no longer writes to Prefs once the view model is
        // cleared.
        adapter.setOnSelectListener(null);
        super.onCleared();
    }

    public RadioListAdapter getAdapter() {
        return adapter;
    }

    /**
     * Returns the title string resource id of the selected mode.
     */
    public int getSelectedCode() {
        return adapter.getSelected().getTitleRes();
    }


    public boolean isChanged() {
        // savedSetting is fixed at construction, so a pick stays "changed" even after the listener
        // has already saved it.
        return adapter.getSelected() != savedSetting;
    }


}
