/*
 * Builds a JSON snapshot of one download and each of its files that is not NOT_CHOSEN, one object
 * per file under "files". A single pass over the files adds up the downloaded and total lengths
 * for overall progress. Files in the LOADING state also feed a remaining-time estimate that is
 * based on the download speed.
 */
package tv.getsee.mobile.download;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tv.getsee.mobile.download.jlibtorrent.DownloadInfo;
import tv.getsee.mobile.download.jlibtorrent.DownloadInfoFile;
import tv.getsee.mobile.download.jlibtorrent.DownloadState;

public final class DownloadInfoFactory
{
	public static JSONObject toJson(DownloadInfo download) throws JSONException
	{
		JSONObject jDownload = new JSONObject();
		jDownload.put("shareId", download.getShareId());
		jDownload.put("attrs", new JSONObject(download.getAttrs()));
		jDownload.put("infohash", download.getInfohash());
		jDownload.put("contentType", download.getContentType());
		jDownload.put("files", new JSONArray());
		// Read once so the reported speed and the remaining-time divisor use the same value.
		Long downloadSpeed = download.getDownloadSpeed().get();
		jDownload.put("downloadSpeed", downloadSpeed * 8);
		jDownload.put("uploadSpeed", download.getUploadSpeed().get() * 8);
		jDownload.put("numPeers", download.getNumPeers().get());
		jDownload.put("numSeeds", download.getNumSeeds().get());
		long length = 0;
		long totalLength = 0;
		long remainingLength = 0;
		long remainingLengthDone = 0;

		for (DownloadInfoFile file : download.getFiles())
		{
			if (file.getState() != DownloadState.NOT_CHOSEN)
			{
				// A SUCCESSFUL file counts its full total, so a finished file with total 100 and
				// length 90 contributes 100.
				long fileLength = DownloadState.SUCCESSFUL == file.getState() ? file.getTotalLength() : file.getLength();
				length += fileLength;
				totalLength += file.getTotalLength();
				// Count size to download state for remaining time
				if (DownloadState.LOADING.equals(file.getState()))
				{
					remainingLength += file.getTotalLength();
					remainingLengthDone += fileLength;
				}


				JSONObject jFile = new JSONObject();
				jFile.put("shareId", download.getShareId());
				jFile.put("fileName", file.getFileName());
				jFile.put("fileIndex", file.getIndex());
				jFile.put("infohash", download.getInfohash());
				jFile.put("episode", file.getEpisode());
				jFile.put("state", file.getState().getCode());
				// A zero-length file reports 0 instead of dividing by zero.
				jFile.put("progress", file.getTotalLength() == 0 ? 0 : ((float)fileLength) / file.getTotalLength());
				jFile.put("length", Math.min(fileLength, file.getTotalLength()));
				jFile.put("totalLength", file.getTotalLength());

				jDownload.getJSONArray("files").put(jFile);
			}
		}
		// A null overall state is written as 0.
		if (download.getDownloadState() != null)
		{
			jDownload.put("state", download.getDownloadState().getCode());
		}
		else
		{
			jDownload.put("state", 0);
		}
		// Computed before the clamp below, so it can exceed 1. If no file is chosen, totalLength
		// is 0 and the progress is 0.
		jDownload.put("progress", totalLength == 0 ? 0 : ((float) length) / totalLength);
		// The clamp applies only to the reported length; the progress above is already written.
		length = Math.min(length, totalLength);
		jDownload.put("length", length);
		jDownload.put("totalLength", totalLength);
		// Integer division of the bytes still missing in LOADING files by the raw speed: (1000 -
		// 400) / 200 = 3. A zero speed gives -1.
		jDownload.put("remainingTime", downloadSpeed == 0 ? -1 : (remainingLength - remainingLengthDone) / downloadSpeed);

		return jDownload;
	}
}
