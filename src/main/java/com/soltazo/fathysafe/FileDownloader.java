/*
 * Handles one start intent at a time: an existing target with no overwrite flag is reported
 * DOWNLOADED without any request, otherwise the body streams into a sibling .part file with a
 * PROGRESS broadcast after each buffer. The .part file is renamed onto the target only after the
 * whole body is copied, and any IOException deletes it and sends ERROR with the exception's
 * message. An opened connection is disconnected whether the download succeeds or fails.
 */
package com.soltazo.fathysafe;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * Fetches EXTRA_FROM_URI into EXTRA_TO_PATH and tells how it goes through local broadcasts
 * (DOWNLOADING, PROGRESS, DOWNLOADED or ERROR), each carrying the extras it was started with.
 */
public class FileDownloader extends IntentService {
	private static final String BROADCAST = "com.soltazo.fathysafe.FileDownloader.broadcast.";

	public FileDownloader() {
		super("FileDownloader");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if(intent == null)
			return;
		File file = new File(intent.getStringExtra(AudioCacheService.EXTRA_TO_PATH));
		if(!intent.getBooleanExtra(AudioCacheService.EXTRA_OVERWRITE, false) && file.exists()) {
			send(message(intent, "DOWNLOADED"));
			return;
		}
		send(message(intent, "DOWNLOADING"));
		File partFile = new File(file.getPath() + ".part");
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection)new URL(intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI)).openConnection();
			String accept = intent.getStringExtra(AudioCacheService.EXTRA_ACCEPT_HEADER);
			if(accept != null)
				connection.setRequestProperty("Accept", accept);
			int code = connection.getResponseCode();
			// Any status of 300 or more fails, so a redirect the connection did not follow ends in
			// ERROR just as a 404 does.
			if(code >= 300)
				throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
			String type = connection.getContentType();
			ArrayList<String> unacceptableTypes = intent.getStringArrayListExtra("com.soltazo.fathysafe.extra.UNACCEPTABLE_MIME_TYPES");
			// Only the media type is compared, lowercased and without parameters: "text/html;
			// charset=utf-8" is checked as "text/html".
			if(type != null && unacceptableTypes != null && unacceptableTypes.contains(type.split(";")[0].trim().toLowerCase()))
				throw new IOException("Unacceptable content type " + type);
			// getContentLength gives -1 when the length is unknown, so TOTAL_BYTES may be -1 in
			// PROGRESS broadcasts.
			long totalBytes = connection.getContentLength();
			long progressBytes = 0;
			try(InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(partFile)) {
				byte[] buffer = new byte[65536];
				for(int n; (n = in.read(buffer)) > 0; ) {
					out.write(buffer, 0, n);
					progressBytes += n;
					send(message(intent, "PROGRESS")
							.putExtra("com.soltazo.fathysafe.extra.PROGRESS_BYTES", progressBytes)
							.putExtra("com.soltazo.fathysafe.extra.TOTAL_BYTES", totalBytes));
				}
			}
			if(!partFile.renameTo(file))
				throw new IOException("Unable to write " + file.getPath());
			send(message(intent, "DOWNLOADED"));
		}
		catch(IOException e) {
			// Removes whatever was partly written, so a failed download leaves no .part file in
			// the folder.
			partFile.delete();
			send(message(intent, "ERROR").putExtra(AudioCacheService.EXTRA_ERROR_MESSAGE, e.getMessage()));
		}
		finally {
			if(connection != null)
				connection.disconnect();
		}
	}
	private Intent message(Intent startIntent, String what) {
		return new Intent(BROADCAST + what).addCategory(Intent.CATEGORY_DEFAULT).putExtras(startIntent);
	}
	private void send(Intent message) {
		LocalBroadcastManager.getInstance(this).sendBroadcast(message);
	}
}
