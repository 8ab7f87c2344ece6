package tv.getsee.mobile;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.support.v4.content.FileProvider;
import android.util.DisplayMetrics;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.zip.CRC32;
import java.util.zip.Checksum;

import org.apache.commons.io.FileUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Various utils
 */
@SuppressWarnings("deprecation")
public class Utils {
	/**
	 * Binary multiples kept as float so that size / GB divides in floating point: 1610612736 bytes
	 * / GB = 1.5.
	 */
	private static final float GB = 1024.0f*1024.0f*1024.0f;
	private static final float MB = 1024.0f*1024.0f;
	private static final float KB = 1024.0f;
	
	private static final Logger log = LoggerFactory.getLogger(Utils.class);
	
	private static final Map<String, String> MIME_TYPES = new HashMap<String, String>();
	
	static {
		// TODO expand map of types
		MIME_TYPES.put(".pdf", "application/pdf");
		MIME_TYPES.put(".fb2", "application/x-fictionbook");
		MIME_TYPES.put(".epub", "application/epub+zip");
		MIME_TYPES.put(".doc", "application/msword");
		MIME_TYPES.put(".docx", "application/msword");
		MIME_TYPES.put(".txt", "text/*");
		MIME_TYPES.put(".rtf", "application/rtf");
	}
	
	/**
	 * Проверяет является ли текущее устройство планшетом.
	 * Устройство с шириной экрана большей чем высота будет считаться планщетом.
	 *
	 * @return true если устройство планшет, false иначе
	 */
	public static boolean isTablet(Context context) {
		// The context must be an Activity, or the cast below throws ClassCastException.
		DisplayMetrics dm = new DisplayMetrics();
		((Activity)context).getWindowManager().getDefaultDisplay().getMetrics(dm);
		int h = dm.heightPixels;
		int w = dm.widthPixels;
        
		// Only width strictly greater than height counts, so a landscape phone reports true and a
		// square screen reports false.
		if (w>h){
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * Сделать идентификатор устройства на основе его железа.
	 * 
	 * @param Context
	 *            Текущий Context, который используется для получения
	 *            доступа к Content Resolver-у и функции от настроек
	 * @return Уникальный идентификатор
	 */
	public static String getUUID(Context context) {

		ContentResolver cr = context.getContentResolver();
		// Format is "<Build.SERIAL>-<ANDROID_ID>".
		String id = Build.SERIAL + "-"
				+ Settings.Secure.getString(cr, Settings.Secure.ANDROID_ID);
		return id;
	}

	/**
	 * Make device description which will be shown int the list of player
	 * devices
	 * 
	 * Example: Phone Android 4.4.2 Nexus 5
	 * 
	 * @param context
	 * @return
	 */
	public static String getDeviceDescription(Context context) {
		StringBuilder buf = new StringBuilder(32);// enough for most common
													// cases
		buf.append(Utils.isTablet(context) ? "Tablet" : "Phone");
		buf.append(" Android ");
		buf.append(Build.VERSION.RELEASE).append(' ');
		buf.append(Build.MODEL);
		return buf.toString();
	}
	
	
	/**
	 * Возвращает папку для сохранения медиа файлов
	 * по умолчанию
	 * 
	 * @return Указатель на нужную пользователю папку
	 */
	public static File getDefaultMediaDir(Context context) {
		
		// Takes the first entry of getStorageList, which is the primary storage when it exists; an
		// empty list throws IndexOutOfBoundsException.
		return new File(getStorageList(context).get(0));
	}

	/**
	 * Возвращает файл, завернутый в {@link Uri}
	 * 
	 * @param uri
	 * @return {@link File} или {@code null} если uri пустой или
	 *         не указывает на локальный файл
	 */
	public static File getFile(String uri) {
		File file = null;
		if (uri != null && !uri.isEmpty()) {
			Uri u = Uri.parse(uri);
			// A plain path without a scheme, or a file: URI, gives a File; content:, http: and
			// other schemes give null.
			if (u.getScheme() == null || "file".equals(u.getScheme())) {
				file = new File(u.getPath());
			}
		}
		return file;
	}

	public static String optString(JSONObject str, String name, String defaultString) {
		// isNull is true both for a missing key and for JSON null, so JSON null yields the default
		// and not the text "null".
		return str.isNull(name) ? defaultString : str.optString(name, defaultString);
	}
	
	public static String optString(JSONObject str, String name) {
		return str.isNull(name) ? null : str.optString(name, null);
	}
	
	public static String optString(JSONArray str, int ind) {
		return str.isNull(ind) ? null : str.optString(ind, null);
	}
	
	public static Long optLong(JSONObject value, String name) {
		// Missing or JSON null gives null; a value that is present but not numeric gives 0 from
		// optLong.
		return value.isNull(name) ? null : value.optLong(name);
	}
	
	
	/**
	 * Возвращает MIME type на основе расширения файла.<br/> Доступны
	 * комбинации:<br/> - *.pdf - application/pdf<br/> - *.fb2 -
	 * application/x-fictionbook<br/>
	 * 
	 * @param fileName
	 * @return MIME type файла
	 */
	public static String getMimeType(String fileName) {
		// Takes the last dot, so "a.tar.pdf" gives ".pdf"; the extension keeps its dot to match
		// the map keys.
		int dot = fileName.lastIndexOf(".");
		if (dot < 0) {
			return "application/*";
		}
		String extension = fileName.substring(dot);
		String type = MIME_TYPES.get(extension.toLowerCase());
		return type == null ? "application/*" : MIME_TYPES.get(extension.toLowerCase());
	}

	/**
	 * Разбивает большие числа длин файлов на удобную для чтения информацию
	 * 
	 * @param size
	 *            Размер файла в байтах
	 * @return Форматированная строка с числом и подписью Гб/Мб/Кб
	 */
	public static String bytesToReadable(long size) {
		// Thresholds are strict: 1024 bytes prints "1024.00 б" and 1536 prints "1.50 Кб".
		// Locale.US keeps the decimal point a dot.
		return (size > GB ? String.format(Locale.US, "%.2f Гб", size / GB) : 
				size > MB ? String.format(Locale.US, "%.2f Мб", size / MB) :
				size > KB ? String.format(Locale.US, "%.2f Кб", size / KB) :
				String.format(Locale.US, "%.2f б", size/1.0f));
	}
	
	/**
	 * Возвращает список доступных папок с медиа-контентом, в том числе
	 * и список съемных носителей.<br/> 
	 * 
	 * Если папка с медиа-файлами не существует, происходит
	 * попытка создать ее по выданному заранее адресу.
	 * 
	 * @param context
	 * @return Лист с доступными адресами
	 */
	public static ArrayList<String> getStorageList(Context context) {
		List<String> paths = new ArrayList<String>();
		// On API 19+ getExternalFilesDirs can hold null entries for unavailable volumes; those are
		// skipped, and entries that don't exist are logged and skipped.
		if( Build.VERSION.SDK_INT >= 19 ) {
			File[] dirs = context.getExternalFilesDirs(Environment.DIRECTORY_MOVIES);
			if(dirs != null) {
				for(int i = 0; i < dirs.length; ++i) {
					if(dirs[i] != null ) {
						if(dirs[i].exists()) {
							paths.add(dirs[i].getAbsolutePath());
						} else {
							log.warn("Unexpected external storage: " + dirs[i].getAbsolutePath());
						}
					}
				}
			}
		} else {
			// Below API 19 only the primary external Movies directory is listed.
			paths.add(context.getExternalFilesDir(Environment.DIRECTORY_MOVIES).getAbsolutePath());
		}
		if( Build.VERSION.SDK_INT >= 19 ) {
			// Removable volumes add this app's Movies path. The mkdirs result is ignored, only
			// canWrite decides, and paths already listed are not added twice.
			ArrayList<StorageHelper.MountDevice> mounts = StorageHelper.getInstance().getRemovableMountedDevices();
			for(StorageHelper.MountDevice d : mounts) {
				File tmp = new File(d.getPath(), "Android/data/tv.getsee.mobile/files/Movies");
				tmp.mkdirs();
				if(tmp.canWrite()) {
					String path = tmp.getAbsolutePath();
					if (!paths.contains(path )) {
						paths.add(path);
					}
				}
			}
		}
		return new ArrayList<String>(paths);
	}
	
	/**
	 * Выдает права на чтение и запись uri всем приложениям,
	 * которые могут обработать intent
	 * @param context
	 * @param intent Intent, для которого ищутся приложения
	 * @param uri Uri, к которому выдаются права
	 */
	public static void grantUriPermissionsToIntent ( Context context, 
			Intent intent, Uri uri ){
		// Read and write access goes to every package that has an activity matching the intent
		// under MATCH_DEFAULT_ONLY.
		List<ResolveInfo> resInfoList = context.getPackageManager()
		.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
		for (ResolveInfo resolveInfo : resInfoList) {
			String packageName = resolveInfo.activityInfo.packageName;        
			context.grantUriPermission(packageName, uri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION 
				| Intent.FLAG_GRANT_READ_URI_PERMISSION);
		}
	}
	
	
	public static Uri getUriFromFile ( Context context, File file )
	{
		// The authority must equal the one declared for the FileProvider, or getUriForFile throws
		// IllegalArgumentException.
		String authority = context.getApplicationContext().getPackageName() + ".tv.getsee.mobile.provider";
		return FileProvider.getUriForFile(context, authority, file );
	}
	
	
	/**
	 * Returns the CRC32 as a decimal string; on any failure it returns a message starting "Error
	 * while getting checksum: " instead.
	 */
	public static String getFileChecksum( File file ) {
		String crc = null;
		try {
			Checksum checksum = FileUtils.checksum(file, new CRC32());
			long checksumValue = checksum.getValue();
			crc = Long.toString(checksumValue);
		} catch (Exception e) {
			crc = "Error while getting checksum: " + e.getMessage();
		}
		return crc;
	}
	
}
