package ru.drarano.drcu.ipaddressactivity;

import android.app.Application;

import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.t;

import f.c.s;

import java.util.ArrayList;

import ru.drarano.drcu.data.DeviceDatabaseHelper;
import ru.drarano.drcu.model.ServerAddress;

public class IpAddressViewModel extends AndroidViewModel {

    /**
     * Holds every background subscription so onCleared can dispose them together.
     */
    private final f.c.w.a disposables;
    private t<IpAddressGroups> groups;
    private final t<Boolean> completed;

    public IpAddressViewModel(Application application) {
        super(application);
        disposables = new f.c.w.a();
        completed = new t<>();
    }

    private DeviceDatabaseHelper createApi() {
        return DeviceDatabaseHelper.getInstance(getApplication());
    }

    private s<DeviceDatabaseHelper> createApiCall() {
        // Database access is built lazily and runs on a background scheduler.
        return s.k(this::createApi)
                .w(f.c.d0.a.b());
    }

    private void loadGroups() {
        disposables.c(createApiCall()
                .m(DeviceDatabaseHelper::getIpConnectionsWithDevices)
                .t(this::showGroups));
    }

    private void showGroups(IpAddressGroups groups) {
        // l is called from the background thread, so the posting variant of LiveData update is
        // assumed here.
        this.groups.l(groups);
    }

    private void markDone(DeviceDatabaseHelper api) {
        completed.l(true);
    }

    private void updateGroups(IpAddressGroups groups) {
        this.groups.l(groups);
    }

    public void saveDevice(ServerAddress device) {
        // Inserts the connection, then signals completion; groups are not reloaded.
        disposables.c(createApiCall()
                .g(api -> api.insertConnectionWithoutMac(device))
                .t(this::markDone));
    }

    @Override
    protected void onCleared() {
        super.onCleared();
        if (disposables != null) {
            disposables.f();
        }
    }

    public void deleteSelected(ArrayList<Long> selectedIds) {
        // Deletes, then reloads the groups in the same chain so the list reflects the deletion.
        disposables.c(createApiCall()
                .g(api -> api.deleteConnections(selectedIds))
                .m(DeviceDatabaseHelper::getIpConnectionsWithDevices)
                .t(this::updateGroups));
    }

    public LiveData<IpAddressGroups> getGroups() {
        // The first call creates the holder and starts the only load; later calls reuse it.
        if (groups == null) {
            groups = new t<>();
            loadGroups();
        }
        return groups;
    }

    public LiveData<Boolean> getCompleted() {
        return completed;
    }
}
