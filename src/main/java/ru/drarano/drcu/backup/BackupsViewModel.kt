/*
 * Lists and deletes device configuration backups on the io scheduler and posts each outcome to the
 * result LiveData as loading, then success. Deleting a file also marks its backup records in the
 * repository, differently depending on whether a Google account is signed in, and then calls
 * DriveSync.syncIfSignedIn.
 */
package ru.drarano.drcu.backup

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import com.google.android.gms.auth.api.signin.GoogleSignIn
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers
import java.io.File
import ru.drarano.drcu.db.backups.BackupRepositoryFactory
import ru.drarano.drcu.device.DeviceConnector
import ru.drarano.drcu.device.config.ConfigurationManager
import ru.drarano.drcu.result.Resource
import ru.drarano.drcu.sync.DriveSync

class BackupsViewModel(val app: Application) : AndroidViewModel(app) {

	private val disposables = CompositeDisposable()

	private val backupDao = BackupRepositoryFactory.getRepository(app)

	val result = MutableLiveData<Resource<Any>>()

	/**
	 * Passing showLoading false skips the loading state, so an observer goes straight from the
	 * current list to the new one.
	 */
	fun loadBackups(deviceMac: String, model: DeviceConnector.DeviceModel?, showLoading: Boolean = true) {
		if (showLoading) result.postValue(Resource.loading())
		disposables.add(Single.fromCallable { ConfigurationManager.listConfigs(app, deviceMac, model) }
			.subscribeOn(Schedulers.io())
			.observeOn(AndroidSchedulers.mainThread())
			.subscribe { list -> result.postValue(Resource.success(list)) }
		)
	}

	fun deleteBackups(items: List<BackupItem>) {
		result.postValue(Resource.loading())

		disposables.add(Observable.fromIterable(items)
			.filter { it.isSelected }
			.map {
				removeBackupFile(it.file)
			}
			.toList()
			.subscribeOn(Schedulers.io())
			.observeOn(AndroidSchedulers.mainThread())
			.subscribe { deleted ->
				result.postValue(Resource.success(items.size - deleted.size))
				DriveSync.syncIfSignedIn(app)
			}
		)
	}

	/**
	 * Repository records change only when the file is really deleted; with a signed-in account the
	 * file is marked deleted for that email and needing download for other emails, otherwise it is
	 * marked needing download.
	 */
	private fun removeBackupFile(file: File) {
		val backupFileDeleted = file.delete()

		if (backupFileDeleted) {
			val signedInAccount = GoogleSignIn.getLastSignedInAccount(app)

			if (signedInAccount != null) {
				val email = signedInAccount.email!!
				backupDao.setDeleted(email, file.name, 1)
				backupDao.setNeedDownloadExcludingEmail(email, file.name, 1)
			} else {
				backupDao.setNeedDownload(file.name, 1)
			}
		}
	}

	/**
	 * Disposing stops pending listing or deletion work, so nothing posts to result after the view
	 * model is gone.
	 */
	override fun onCleared() {
		disposables.dispose()
	}
}
