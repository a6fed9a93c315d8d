package com.ci123.pregnancytime.upload;

import android.os.AsyncTask;

/**
 * Starts AsyncTasks on the shared thread pool, so an upload runs even while another task is
 * still busy (plain execute() would queue it behind the serial executor).
 */
public class TaskUtil {

	/**
	 * The params array is made at the call site with the task's own Params type, which the task's
	 * doInBackground needs.
	 */
	@SafeVarargs
	public static <Params, Progress, Result> void execute(AsyncTask<Params, Progress, Result> task,
			Params... params) {
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
	}
}
