/*
 * Stores torrent downloads, their per-file rows and a key/value property table in one SQLite
 * database named "GET_SEE", reached through a single process-wide instance. persist, update and
 * delete write a DownloadInfo row in DOWNLOAD_INFO and one DOWNLOAD_INFO_FILE row per file, linked
 * by DOWNLOAD_INFO_FK. The finders read rows back by column position and rebuild the objects
 * through createDownloadInfo. Each read and write method except removeProperty is synchronized on
 * the instance, so those calls run one at a time. The write methods and findAll close the helper
 * when done, and the next getReadableDatabase or getWritableDatabase call reopens it.
 */
package tv.getsee.mobile;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.frostwire.jlibtorrent.Priority;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import tv.getsee.mobile.download.jlibtorrent.DownloadInfo;
import tv.getsee.mobile.download.jlibtorrent.DownloadInfoFile;
import tv.getsee.mobile.download.jlibtorrent.DownloadState;

public class DBDownloadInfoHelper extends SQLiteOpenHelper
{
	private static final Logger log = LoggerFactory.getLogger(DBDownloadInfoHelper.class);
	
	/**
	 * The single shared instance, created lazily by getInstance.
	 */
	private static DBDownloadInfoHelper INSTANCE = null;
	
	/**
	 * Schema version passed to SQLiteOpenHelper; raising it makes onUpgrade run for databases
	 * created at a lower version.
	 */
	public static final int DB_VERSION = 4;
	
	/**
	 * Synchronized on the class, so two threads racing on first use still share one helper; the
	 * context passed on later calls is ignored.
	 */
	public static synchronized DBDownloadInfoHelper getInstance(Context context)
	{
		if (INSTANCE == null)
		{
			INSTANCE = new DBDownloadInfoHelper(context);
		}

		return INSTANCE;
	}

	/**
	 * Private, so instances come only from getInstance.
	 */
	private DBDownloadInfoHelper(Context context)
	{
		super(context, "GET_SEE", null, DB_VERSION);
	}
	
	/**
	 * Inserts the download first so its generated row id can be written into each file's foreign
	 * key, then stores the new ids back on the objects. Errors are logged and swallowed, so
	 * callers get no signal that the write did not happen.
	 */
	public synchronized void persist(DownloadInfo downloadInfo)
	{
		if (downloadInfo == null)
		{
			log.error("Failed to persist: downloadInfo is null");
			return;
		}
		else
		{
			log.info("Got downloadInfo: {}", downloadInfo.toString());
		}
		
		SQLiteDatabase db = getWritableDatabase();
		try
		{
			// insert download info
			long downloadId = db.insert("DOWNLOAD_INFO", null, createContentValues(downloadInfo));
			downloadInfo.setId(downloadId);
			
			for (DownloadInfoFile file : downloadInfo.getFiles())
			{
				// insert download info to file relation.
				long fileId = db.insert(DownloadInfoFile.TABLE_NAME, null, createContentValues(downloadId, file));
				file.setId(fileId);
			}
		}
		catch (Exception e)
		{
			log.error("Failed to persist: {}", e);
		}
		finally
		{
			// Closes the cached database; the next access reopens it through getWritableDatabase.
			close();
		}
	}
	
	/**
	 * Rewrites the download row matched by its id, then handles each file: files that already have
	 * an id are updated in place, and files without one are inserted and given their new id. Rows
	 * for files no longer in the list are left as they are. getId() must be non-null, since its
	 * toString call would otherwise throw, and that error is only logged.
	 */
	public synchronized void update(DownloadInfo downloadInfo)
	{
		if (downloadInfo == null)
		{
			log.error("Failed to update: downloadInfo is null");
			return;
		}
		else
		{
			log.info("Got downloadInfo: {}", downloadInfo.toString());
		}
		
		SQLiteDatabase db = getWritableDatabase();
		try
		{
			// update info
			db.update("DOWNLOAD_INFO", createContentValues(downloadInfo), "ID = ?", new String[]{downloadInfo.getId().toString()});
			
			// update files
			for (DownloadInfoFile file : downloadInfo.getFiles())
			{
				Long downloadInfoId = downloadInfo.getId();
				ContentValues cv = createContentValues(downloadInfoId, file);

				if (file.getId() != null)
				{
					db.update(DownloadInfoFile.TABLE_NAME, cv, "ID = ?", new String[]{file.getId().toString()});
				}
				else
				{
					long fileId = db.insert(DownloadInfoFile.TABLE_NAME, null, createContentValues(downloadInfoId, file));
					file.setId(fileId);
				}
			}
		}
		catch (Exception e)
		{
			log.error("Failed to update: {}", e);
		}
		finally
		{
			close();
		}
	}
	
	/**
	 * Removes the download row and every file row whose DOWNLOAD_INFO_FK equals its id; the id is
	 * concatenated into both where clauses.
	 */
	public synchronized void delete(DownloadInfo downloadInfo)
	{
		if (downloadInfo == null)
		{
			log.error("Failed to delete: downloadInfo is null");
			return;
		}
		else
		{
			log.info("Got downloadInfo: {}", downloadInfo.toString());
		}
		
		SQLiteDatabase db = getWritableDatabase();
		try
		{
			// delete download info
			db.delete("DOWNLOAD_INFO", "ID = " + downloadInfo.getId(), null);
			db.delete(DownloadInfoFile.TABLE_NAME, "DOWNLOAD_INFO_FK = " + downloadInfo.getId(), null);
		}
		catch (Exception e)
		{
			log.error("Failed to delete: {}", e);
		}
		finally
		{
			close();
		}
	}
	
	/**
	 * Builds one DownloadInfo per DOWNLOAD_INFO row, each with its files loaded by
	 * createDownloadInfo. Returns an empty list, not null, when the table has no rows. Exceptions
	 * are not caught here, but the finally block still closes the helper.
	 */
	public synchronized List<DownloadInfo> findAll()
	{
		SQLiteDatabase db = getReadableDatabase();
		List<DownloadInfo> res;
		try
		{
			Cursor cursorDownloadInfo = db.rawQuery("select * from DOWNLOAD_INFO", null);
			if (cursorDownloadInfo.moveToFirst())
			{
				res = new ArrayList<DownloadInfo>();
				while (true)
				{
					res.add(createDownloadInfo(db, cursorDownloadInfo));
					if (!cursorDownloadInfo.moveToNext())
					{
						break;
					}
				}
			}
			else
			{
				// db is empty
				res = new ArrayList<DownloadInfo>();
			}
			cursorDownloadInfo.close();
		}
		finally
		{
			close();
		}
		
		return res;
	}

	/**
	 * Returns the first download whose INFOHASH matches, or null if none; when several rows match,
	 * only the first is used.
	 */
	public synchronized DownloadInfo findByInfohas(String infohash)
	{
		SQLiteDatabase db = getReadableDatabase();
		
		String query = "select * from DOWNLOAD_INFO where INFOHASH = ?";
		Cursor cursor = db.rawQuery(query, new String[]{String.valueOf(infohash)});
		
		if (cursor.moveToFirst())
		{
			DownloadInfo info = createDownloadInfo(db, cursor);
			cursor.close();
			return info;
		}
		else
		{
			cursor.close();
			return null;
		}
	}
	
	/**
	 * Works like findByInfohas but matches SHARE_ID, with the value concatenated into the query; a
	 * null shareId gives "SHARE_ID=null", which in SQL matches no row.
	 */
	public synchronized DownloadInfo findByShareId(Long shareId)
	{
		SQLiteDatabase db = getReadableDatabase();
		
		String query = "select * from DOWNLOAD_INFO where SHARE_ID=" + shareId;
		Cursor cursor = db.rawQuery(query, null);
		
		if (cursor.moveToFirst())
		{
			DownloadInfo info = createDownloadInfo(db, cursor);
			cursor.close();
			return info;
		}
		else
		{
			cursor.close();
			return null;
		}
	}

	/**
	 * Writes updateValue only if the stored value equals expectValue, where a null expectValue
	 * means the key is absent, because getProperty returns null for a missing key. Example: stored
	 * "a", expect "a", update "b" returns true and stores "b"; expect "c" returns false and leaves
	 * "a". getProperty and setProperty are synchronized on the same instance, so no other
	 * synchronized call can slip between the read and the write.
	 */
	public synchronized boolean compareAndSetProperty(String key, String expectValue, String updateValue)
	{
		String currentValue = getProperty(key);
		if (currentValue == null ? expectValue != null : !currentValue.equals(expectValue))
		{
			return false;
		}
		setProperty(key, updateValue);
		return true;
	}
	
	/**
	 * Upserts a property: it looks the key up first, inserts a new row if none exists and
	 * otherwise updates the existing row, so repeated calls keep one row per key.
	 */
	public synchronized void setProperty(String key, String value)
	{
		SQLiteDatabase db = getWritableDatabase();
		try
		{
            ContentValues entity = new ContentValues();
          
            // Lowercase names still reach the KEY and VALUE columns because SQLite column names
            // are case-insensitive.
            entity.put("key", key);
            entity.put("value", value);
            
            String query = "select * from PROPERTIES where KEY = ?";
    		Cursor cursor = db.rawQuery(query, new String[] {String.valueOf(key)});
    		
    		if (!cursor.moveToFirst())
    		{
                db.insert("PROPERTIES", null, entity);
    		}
    		else
    		{
    			db.update("PROPERTIES", entity, "KEY = ?", new String[] {key});
    		}
    		
    		cursor.close();
		}
		catch (Exception e)
		{
			log.error("Failed to persist: {}", e);
		}
		finally
		{
			close();
		}
	}

	/**
	 * Returns VALUE from the first row with this key, or null if there is none. Column index 2 is
	 * VALUE in the (ID, KEY, VALUE) layout created by onCreate and onUpgrade.
	 */
	public synchronized String getProperty(String key)
	{
		SQLiteDatabase db = getReadableDatabase();
		
		String query = "select * from PROPERTIES where KEY = ?";
		Cursor cursor = db.rawQuery(query, new String[] {String.valueOf(key)});
		
		String res = null;
		if (cursor.moveToFirst())
		{
			res = cursor.getString(2);
		}
		cursor.close();
		return res;
	}

	/**
	 * Returns null rather than an empty map when the table is empty. Otherwise it maps column 1
	 * (KEY) to column 2 (VALUE), walking getCount() rows from the first.
	 */
	public synchronized Map<String, String> getProperties()
	{
		SQLiteDatabase db = getReadableDatabase();
		String query = "select * from PROPERTIES";
		Cursor cursor = db.rawQuery(query, null);
		
		Map<String,String> res = null;
		if (!cursor.moveToFirst())
		{
			res = null;
		}
		else
		{
			res = new HashMap<String,String>();
			int maxRows = cursor.getCount();
			for (int i=0; i<maxRows; i++)
			{
				res.put(cursor.getString(1), cursor.getString(2));
				cursor.moveToNext();
			}
		}
		cursor.close();
		return res;
	}

	/**
	 * Deletes every row for the key; unlike the other data methods it is not synchronized and does
	 * not close the helper.
	 */
	public void removeProperty(String key)
	{
		SQLiteDatabase db = getWritableDatabase();
		
		db.delete("PROPERTIES", "KEY = ?", new String[] {String.valueOf(key)});
	}

	/**
	 * SQLiteOpenHelper calls this only when the database does not yet exist. It creates all three
	 * tables in the version 4 layout, so onUpgrade does not run on a fresh database.
	 */
	@Override
	public void onCreate(SQLiteDatabase db)
	{
		db.execSQL("create table DOWNLOAD_INFO (ID Integer primary key autoincrement,SHARE_ID REAL,INFOHASH text,SIZE REAL,LOCATION text,QUEUE Integer,STATE text,CREATE_TIME REAL,DOWNLOAD_TIME REAL,ATTRS text,CONTENT_TYPE Integer);");
		db.execSQL("create table DOWNLOAD_INFO_FILE (ID Integer primary key autoincrement,DOWNLOAD_INFO_FK Integer,FILE_INDEX Integer,PRIORITY text,TOTAL_LENGTH real,FILE_NAME text,EPISODE Integer,STATE text,FOREIGN KEY(DOWNLOAD_INFO_FK) REFERENCES DOWNLOAD_INFO(ID));");
		db.execSQL("create table PROPERTIES (ID Integer primary key autoincrement, KEY text, VALUE text);");
	}

	/**
	 * Each step runs for every older version below its threshold, so upgrades apply cumulatively.
	 * Example: oldVersion 1 adds EPISODE, creates PROPERTIES and adds STATE; oldVersion 3 only
	 * adds STATE.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
	{
		if (oldVersion < 2)
		{
			db.execSQL("ALTER TABLE DOWNLOAD_INFO_FILE ADD COLUMN EPISODE Integer;");
		}
		if (oldVersion < 3)
		{
			db.execSQL("create table PROPERTIES (ID Integer primary key autoincrement, KEY text, VALUE text);");
		}
		if (oldVersion < 4)
		{
			db.execSQL("ALTER TABLE DOWNLOAD_INFO_FILE ADD COLUMN STATE text;");
		}
	}
	
	/**
	 * Column values for DOWNLOAD_INFO. ID is left out, so insert lets SQLite assign it and update
	 * keeps the existing one.
	 */
	private ContentValues createContentValues(DownloadInfo downloadInfo)
	{
		ContentValues cv = new ContentValues();
		cv.put("INFOHASH", downloadInfo.getInfohash());
		cv.put("CREATE_TIME", downloadInfo.getCreateTime());
		cv.put("DOWNLOAD_TIME", downloadInfo.getDownloadTime());
		cv.put("LOCATION", downloadInfo.getLocation());
		cv.put("QUEUE", downloadInfo.getQueue());
		cv.put("SIZE", downloadInfo.getTotalSize());
		// The state is stored by enum name and read back with DownloadState.valueOf, so renaming a
		// constant breaks reading existing rows.
		cv.put("STATE", downloadInfo.getDownloadState().name());
		cv.put("SHARE_ID", downloadInfo.getShareId());
		cv.put("ATTRS", downloadInfo.getAttrs());
		cv.put("CONTENT_TYPE", downloadInfo.getContentType());
		return cv;
	}

	/**
	 * Column values for one DOWNLOAD_INFO_FILE row tied to downloadId; the file's own ID is left
	 * out for the same reason.
	 */
	private ContentValues createContentValues(long downloadId, DownloadInfoFile file)
	{
		ContentValues cv = new ContentValues();
		cv.put("DOWNLOAD_INFO_FK", downloadId);
		cv.put("FILE_INDEX", file.getIndex());
		cv.put("PRIORITY", file.getPriority());
		cv.put("TOTAL_LENGTH", file.getTotalLength());
		cv.put("FILE_NAME", file.getFileName());
		cv.put("EPISODE", file.getEpisode());
		cv.put("STATE", file.getState().name());
		return cv;
	}

	/**
	 * Reads the cursor's current row by position, matching the column order in onCreate, then runs
	 * a second query to attach the download's file rows.
	 */
	private DownloadInfo createDownloadInfo(SQLiteDatabase db, Cursor cursorDownloadInfo)
	{
		Long id = cursorDownloadInfo.getLong(0);
		Long shareId = cursorDownloadInfo.getLong(1);
		String infohash = cursorDownloadInfo.getString(2);
		Long size = cursorDownloadInfo.getLong(3);
		String location = cursorDownloadInfo.getString(4);
		Integer queue = cursorDownloadInfo.getInt(5);
		String state = cursorDownloadInfo.getString(6);
		Long createTime = cursorDownloadInfo.getLong(7);
		Long downloadTime = cursorDownloadInfo.getLong(8);
		String attrs = cursorDownloadInfo.getString(9);
		Integer contentType = cursorDownloadInfo.getInt(10);
		
		DownloadInfo downloadInfo = new DownloadInfo(infohash, size);
		downloadInfo.setShareId(shareId);
		downloadInfo.setId(id);
		downloadInfo.setLocation(location);
		downloadInfo.setQueue(queue);
		// Enum valueOf throws if the stored name is null or is not a constant of DownloadState.
		downloadInfo.setDownloadState(DownloadState.valueOf(state));
		downloadInfo.setCreateTime(createTime);
		downloadInfo.setDownloadTime(downloadTime);
		downloadInfo.setAttrs(attrs);
		downloadInfo.setContentType(contentType);

		Cursor cursorDownloadInfoFile = db.rawQuery("select * from " + DownloadInfoFile.TABLE_NAME + " where DOWNLOAD_INFO_FK = " + id.toString(), null);
		if (cursorDownloadInfoFile.moveToFirst())
		{
			while (true)
			{
				Long fileId = cursorDownloadInfoFile.getLong(0);
				Long downloadInfoId = cursorDownloadInfoFile.getLong(1);
				Integer fileIndex = cursorDownloadInfoFile.getInt(2);
				String priority = cursorDownloadInfoFile.getString(3);
				Long totalLength = cursorDownloadInfoFile.getLong(4);
				String fileName = cursorDownloadInfoFile.getString(5);
				Integer episode = cursorDownloadInfoFile.getInt(6);
				String fileState = cursorDownloadInfoFile.getString(7);

				DownloadInfoFile downloadInfoFile = new DownloadInfoFile();
				downloadInfoFile.setId(fileId);
				downloadInfoFile.setDownloadInfo(downloadInfoId);
				downloadInfoFile.setIndex(fileIndex);
				downloadInfoFile.setPriority(priority);
				downloadInfoFile.setTotalLength(totalLength);
				downloadInfoFile.setFileName(fileName);
				downloadInfoFile.setEpisode(episode);

				// STATE is null in file rows of tables upgraded from below version 4 until they
				// are rewritten, so a state is derived instead. An IGNORE priority gives
				// NOT_CHOSEN; otherwise a SUCCESSFUL parent download gives SUCCESSFUL; anything
				// else gives LOADING.
				if (fileState != null)
				{
					downloadInfoFile.setState(DownloadState.valueOf(fileState));
				} else
				{
					if (Priority.IGNORE.name().equals(
							downloadInfoFile.getPriority()))
					{
						downloadInfoFile.setState(DownloadState.NOT_CHOSEN);
					} else if (DownloadState.SUCCESSFUL == downloadInfo
							.getDownloadState())
					{
						downloadInfoFile.setState(DownloadState.SUCCESSFUL);
					} else
					{
						downloadInfoFile.setState(DownloadState.LOADING);
					}
				}

				downloadInfo.addFile(downloadInfoFile);

				if (!cursorDownloadInfoFile.moveToNext())
				{
					break;
				}
			}
		}

		cursorDownloadInfoFile.close();

		return downloadInfo;
	}
}
