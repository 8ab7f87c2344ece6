/*
 * Lists removable volumes that are mounted and have a directory, using the platform
 * StorageManager; one eagerly created instance is shared.
 */
package tv.getsee.mobile;

import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;

import java.io.File;
import java.util.ArrayList;

/**
 * Finds the removable storage (SD cards, USB drives) that is mounted now.
 */
public class StorageHelper {

	private static final StorageHelper INSTANCE = new StorageHelper();

	public static StorageHelper getInstance() {
		return INSTANCE;
	}

	public ArrayList<MountDevice> getRemovableMountedDevices() {
		ArrayList<MountDevice> devices = new ArrayList<MountDevice>();
		// Below API level 30 the list is always empty, since StorageVolume.getDirectory only
		// exists from that level on.
		if (Build.VERSION.SDK_INT >= 30) {
			StorageManager storageManager = (StorageManager) GetseeApp.getAppContext().getSystemService(Context.STORAGE_SERVICE);
			for (StorageVolume volume : storageManager.getStorageVolumes()) {
				// Volumes without a directory are skipped, so each MountDevice has a non-null
				// path.
				if (volume.isRemovable() && Environment.MEDIA_MOUNTED.equals(volume.getState()) && volume.getDirectory() != null) {
					devices.add(new MountDevice(volume.getDirectory()));
				}
			}
		}
		return devices;
	}

	public static class MountDevice {

		private final File path;

		public MountDevice(File path) {
			this.path = path;
		}

		public File getPath() {
			return path;
		}
	}
}
