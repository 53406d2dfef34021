/*
 * Builds the list of devices that have saved configuration backups and publishes it as a Resource
 * through LiveData. refresh zips the config-file listing with the stored devices, and buildList
 * runs on the io scheduler to turn each config entry into a device. A database device with the
 * same MAC is used as is; otherwise the backup repository supplies the name and id. Entries
 * without configs are dropped, and devices that share an id but differ in MAC are renamed.
 * postResult then wraps either the list or the failure.
 */
package ru.drarano.drcu.devicebackups;

import android.app.Application;

import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import io.reactivex.Single;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import ru.drarano.drcu.data.DeviceDatabaseHelper;
import ru.drarano.drcu.db.backups.BackupInfo;
import ru.drarano.drcu.db.backups.BackupRepository;
import ru.drarano.drcu.db.backups.BackupRepositoryFactory;
import ru.drarano.drcu.device.config.ConfigurationManager;
import ru.drarano.drcu.model.DeviceInfo;
import ru.drarano.drcu.result.Resource;

public class BackupListViewModel extends AndroidViewModel {

  /**
   * Updated with postValue, which may be called from the io thread that builds the list.
   */
  private final MutableLiveData<Resource<List<DeviceInfo>>> result;

  private final DeviceDatabaseHelper deviceDatabase;

  private final BackupRepository backupDatabase;

  private final CompositeDisposable disposables = new CompositeDisposable();

  public BackupListViewModel(Application app) {
    super(app);
    deviceDatabase = DeviceDatabaseHelper.getInstance(app);
    backupDatabase = BackupRepositoryFactory.getRepository(app);
    result = new MutableLiveData<>();
  }

  /**
   * Disposing stops a refresh still in flight, so it cannot post after the ViewModel is gone.
   */
  @Override
  protected void onCleared() {
    super.onCleared();
    if (disposables != null) {
      disposables.dispose();
    }
  }

  /**
   * Linear scan that returns the first device with the same MAC, or null; related must have a
   * non-null MAC or equals throws.
   */
  private DeviceInfo findSameDevice(List<DeviceInfo> devices, DeviceInfo related) {
    DeviceInfo info = null;
    for (DeviceInfo d : devices) {
      if (related.getMacAddress().equals(d.getMacAddress())) {
        info = d;
        break;
      }
    }
    return info;
  }

  private int countFiles(String macAddress) {
    List<File> files = ConfigurationManager.listConfigs(getApplication(), macAddress, null);
    // Both a null and an empty list give -1, so the configsCount > 0 test in buildList drops
    // either case.
    return files == null || files.size() == 0 ? -1 : files.size();
  }

  private boolean hasDuplicateName(List<DeviceInfo> res, DeviceInfo device) {
    for (DeviceInfo input : res) {
      // Null ids never match, and an entry never matches itself because its own MAC is equal; ids
      // A and A with MACs m1 and m2 give true for both entries.
      if (input.getId() != null && device.getId() != null && input.getId().equals(device.getId())) {
        if (!input.getMacAddress().equals(device.getMacAddress())) {
          return true;
        }
      }
    }
    return false;
  }

  private List<DeviceInfo> buildList(File[] input, List<DeviceInfo> devices) {
    List<DeviceInfo> filesConfig = toDeviceItems(input);
    List<DeviceInfo> res = new ArrayList<>();
    for (DeviceInfo device : filesConfig) {
      DeviceInfo relatedDevice = findSameDevice(devices, device);
      if (relatedDevice != null) {
        // The database's own object is reused, so the count and any rename below are set on it.
        device = relatedDevice;
      } else {
        fillFromBackups(device);
      }
      int configsCount = countFiles(device.getMacAddress());
      if (configsCount > 0) {
        device.setConfigsCount(configsCount);
        res.add(device);
      }
    }
    // Devices sharing an id but differing in MAC get the MAC appended to their name
    for (DeviceInfo device : res) {
      if (hasDuplicateName(res, device)) {
        // Renaming does not affect later checks, because hasDuplicateName compares ids and MACs,
        // not names; "Router" with MAC aa:bb becomes "Router(AA:BB)".
        device.setName(device.getName() + "(" + device.getMacAddress().toUpperCase() + ")");
      }
    }
    return res;
  }

  /**
   * A listing that failed is posted as an error.
   */
  private void postResult(List<DeviceInfo> output, Throwable err) {
    // With the BiConsumer form of subscribe, a failure arrives with a null list, so the error
    // resource carries no data.
    result.postValue(err == null ? Resource.Companion.success(output) : Resource.Companion.error(output));
  }

  public void refresh(boolean isFirstInput) {
    // Only the first load shows the loading state; later refreshes replace the list without it.
    if (isFirstInput) {
      result.postValue(Resource.Companion.loading(null));
    }
    // buildList runs only when both sources succeed; if either fails, postResult receives the
    // error.
    disposables.add(Single.zip(
        ConfigurationManager.listConfigFiles(getApplication()),
        deviceDatabase.observeDevices(),
        this::buildList
    ).subscribeOn(Schedulers.io()).subscribe(this::postResult));
  }

  public LiveData<Resource<List<DeviceInfo>>> getResult() {
    return result;
  }

  private List<DeviceInfo> toDeviceItems(File[] filesConfig) {
    List<DeviceInfo> out = new ArrayList<>();
    if (filesConfig != null && filesConfig.length > 0) {
      for (File file : filesConfig) {
        out.add(new DeviceInfo(null, null, null, null, file.getName(), null,
            null, null, null, null, null, 0, false));
      }
    }
    return out;
  }

  private void fillFromBackups(DeviceInfo device) {
    final BackupInfo info = backupDatabase.findByDeviceMac(device.getMacAddress());
    if (info != null) {
      device.setName(info.getDeviceName());
      device.setId(info.getDeviceId());
    }
  }
}
