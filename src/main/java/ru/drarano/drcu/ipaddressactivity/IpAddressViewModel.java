/*
 * Reads grouped IP connections through DeviceDatabaseHelper on the io scheduler and publishes them
 * as LiveData. A save reports only on completed, while a delete queries the list again and
 * republishes it. Every chain subscribes on a background thread, so results are delivered with
 * postValue. All subscriptions go into one CompositeDisposable, which is disposed in onCleared.
 */
package ru.drarano.drcu.ipaddressactivity;

import android.app.Application;

import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import io.reactivex.Single;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;

import ru.drarano.drcu.data.DeviceDatabaseHelper;
import ru.drarano.drcu.model.ServerAddress;

public class IpAddressViewModel extends AndroidViewModel {

    private final CompositeDisposable disposables;
    /**
     * Created on the first getGroups call, which also starts the only initial load. Later calls
     * return the same instance.
     */
    private MutableLiveData<IpAddressGroups> groups;
    private final MutableLiveData<Boolean> completed;

    public IpAddressViewModel(Application application) {
        super(application);
        disposables = new CompositeDisposable();
        completed = new MutableLiveData<>();
    }

    private DeviceDatabaseHelper createApi() {
        return DeviceDatabaseHelper.getInstance(getApplication());
    }

    /**
     * fromCallable defers getInstance until subscription, so even the helper lookup runs on the io
     * thread.
     */
    private Single<DeviceDatabaseHelper> createApiCall() {
        return Single.fromCallable(this::createApi)
                .subscribeOn(Schedulers.io());
    }

    private void loadGroups() {
        disposables.add(createApiCall()
                .map(DeviceDatabaseHelper::getIpConnectionsWithDevices)
                .subscribe(this::showGroups));
    }

    private void showGroups(IpAddressGroups groups) {
        // Called from the background thread, so the value is posted.
        this.groups.postValue(groups);
    }

    /**
     * The helper argument is ignored; only the completion signal matters.
     */
    private void markDone(DeviceDatabaseHelper api) {
        completed.postValue(true);
    }

    /**
     * Delivers the list that was queried again after a deletion, also from the background thread.
     */
    private void updateGroups(IpAddressGroups groups) {
        this.groups.postValue(groups);
    }

    public void saveDevice(ServerAddress device) {
        disposables.add(createApiCall()
                .doOnSuccess(api -> api.insertConnectionWithoutMac(device))
                .subscribe(this::markDone));
    }

    @Override
    protected void onCleared() {
        super.onCleared();
        if (disposables != null) {
            disposables.dispose();
        }
    }

    /**
     * The deletion and the new query run in one chain, so the published list already reflects the
     * deletion.
     */
    public void deleteSelected(ArrayList<Long> selectedIds) {
        disposables.add(createApiCall()
                .doOnSuccess(api -> api.deleteConnections(selectedIds))
                .map(DeviceDatabaseHelper::getIpConnectionsWithDevices)
                .subscribe(this::updateGroups));
    }

    public LiveData<IpAddressGroups> getGroups() {
        if (groups == null) {
            groups = new MutableLiveData<>();
            loadGroups();
        }
        return groups;
    }

    public LiveData<Boolean> getCompleted() {
        return completed;
    }
}
