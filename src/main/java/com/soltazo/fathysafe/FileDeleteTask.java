package com.soltazo.fathysafe;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the given paths off the main thread and tells the callback whether all of them went.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
	public interface Callback {
		void onDone(boolean success);
	}
	private final Callback callback;

	public FileDeleteTask(Callback callback) {
		this.callback = callback;
	}
	@Override
	protected Boolean doInBackground(String... paths) {
		boolean success = true;
		for(String path : paths)
			success &= new File(path).delete();
		return success;
	}
	@Override
	protected void onPostExecute(Boolean success) {
		if(callback != null)
			callback.onDone(success);
	}
}
