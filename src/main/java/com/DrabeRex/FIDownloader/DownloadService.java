package com.DrabeRex.FIDownloader;

import android.content.Context;

import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The downloader's start. The engine calls init once, then update regularly from its own thread;
 * every result reaches the Callback that it gave to init, from whichever thread produced it.
 * Free workers take the blocks of tasks in the WORK state, the highest priority value first.
 */
public class DownloadService {
	// The engine's receiver of every result
	public interface Callback {
		void onCallback(CallBackType type, int code, TableValue table);
	}

	private static final int WORKERS_COUNT = 4;

	// The service's defaults, which every task copies before its own parameters override them
	public static Parameters params = new Parameters();

	private static Context context;
	private static volatile Callback engineCallback;
	private static CommonWorker commonWorker;
	private static Worker[] workers = new Worker[0];
	private static final ConcurrentHashMap<String, Task> tasks = new ConcurrentHashMap<>();

	/**
	 * serviceParams is parameter text (see Parameters); a bad number in it throws
	 * NumberFormatException. Saved tasks in state 1 or 2 carry on.
	 */
	public static synchronized void init(Context ctx, String serviceParams, Callback callback) throws NumberFormatException {
		LOG.M("DownloadService init");
		context = ctx;
		engineCallback = callback;
		params = new Parameters();
		params.parseString(serviceParams);
		commonWorker = new CommonWorker(params.netTimeout, params.user, params.password);
		workers = new Worker[WORKERS_COUNT];
		for (int i = 0; i < WORKERS_COUNT; i++)
			workers[i] = new Worker();
		tasks.clear();

		DescriptorsRegistry descriptors = DescriptorsRegistry.getInstance(context);
		DownloadInfoRegistry.getInstance(context).RemoveInvalidDownloadInfo(
				descriptors.GetDescriptorsData(context, (DescriptorsFunction) null));
		for (DescriptorData data : descriptors.GetDescriptorsData(context,
				data -> data.State == Task.State.WORK || data.State == Task.State.FREE)) {
			try {
				Task task = new Task(context, data);
				tasks.put(task.contentId, task);
				// A task in WORK goes on with the blocks it has; one that is FREE asks for its HEAD again.
				if (task.getState() == Task.State.FREE)
					task.HeadRequest();
			} catch (NumberFormatException e) {
				LOG.E("Failed to restore task '" + data.ContentId + "' parameters");
			}
		}
	}

	public static void callback(CallBackType type, int code, TableValue table) {
		Callback receiver = engineCallback;
		if (receiver != null)
			receiver.onCallback(type, code, table);
	}

	/**
	 * Returns 0 when the task was added, 1 when a task with the same checksum is already
	 * registered (and is kept), and -1 when taskParams holds a bad number.
	 */
	public static synchronized int addTask(String url, String contentId, String checksum, String headers,
										   String taskParams, int priority) {
		try {
			Task task = new Task(context, url, contentId, checksum, headers, taskParams, priority);
			tasks.put(contentId, task);
			task.HeadRequest();
			return 0;
		} catch (IllegalStateException e) {
			return 1;
		} catch (FileNotFoundException | NumberFormatException e) {
			LOG.E("Failed to add task " + contentId + ": " + e);
			return -1;
		}
	}

	public static void onTaskHeadRequest(String contentId, String url, String headers) {
		commonWorker.addHeadRequest(contentId, url, headers, CommonWorker.SourceType.TASK);
	}

	// Runs on the CommonWorker's thread; a task removed meanwhile is left alone.
	public static synchronized void onTaskHeadResponse(String contentId, Resource resource, HashMap<String, String> cookies) {
		Task task = tasks.get(contentId);
		if (task == null) {
			LOG.A("HEAD response for a removed task " + contentId);
			return;
		}

		if (task.OnHeadResponse(context, resource, cookies) == 0)
			task.start(context);
	}

	// Answered through the callback with type HEAD.
	public static void headRequest(String contentId, String url, String headers) {
		commonWorker.addHeadRequest(contentId, url, headers, CommonWorker.SourceType.OUTER);
	}

	public static synchronized void update() {
		commonWorker.update(context);

		for (Worker worker : workers)
			if (worker.state == Worker.State.WORK)
				collect(worker);

		// Taken after collecting, which may have ended a task.
		List<Task> working = new ArrayList<>();
		for (Task task : tasks.values())
			if (task.getState() == Task.State.WORK)
				working.add(task);
		working.sort((a, b) -> Integer.compare(b.priority, a.priority));

		for (Worker worker : workers)
			if (worker.state == Worker.State.FREE)
				give(worker, working);
	}

	// Hands a finished, timed-out or removed block back, and frees its worker.
	private static void collect(Worker worker) {
		Block block = worker.getBlock();
		if (worker.isTaskRemoved()) {
			worker.cancel();
		} else if (worker.isFinished()) {
			Task task = tasks.get(block.getContentId());
			if (block.data != null && !worker.isError())
				task.completeBlock(context, block.getId());
			else
				task.releaseBlock(context, block.getId());
		} else if (worker.isTimeOut()) {
			LOG.E("Block timed out: " + block);
			worker.cancel();
			tasks.get(block.getContentId()).releaseBlock(context, block.getId());
		} else {
			return;
		}

		worker.setBlock(null);
		worker.state = Worker.State.FREE;
	}

	private static void give(Worker worker, List<Task> working) {
		for (Task task : working) {
			Block block = DownloadInfoRegistry.getInstance(context).GetFreeBlock(task.contentId);
			if (block != null) {
				worker.setBlock(block);
				worker.state = Worker.State.WORK;
				worker.startDownload(context, task);
				return;
			}
		}
	}

	public static TableValue getTasksInfo() {
		return DescriptorsRegistry.getInstance(context).GetTasksInfo(context);
	}

	// Returns the removed task's checksum, or null when no descriptor was known.
	public static synchronized String removeTask(String contentId) {
		DownloadInfoRegistry downloads = DownloadInfoRegistry.getInstance(context);
		downloads.MarkBlocksForRemove(contentId);
		String checksum = DescriptorsRegistry.getInstance(context).RemoveDescriptorAndGetChecksum(context, contentId);
		downloads.DeleteDownloadInfo(contentId);
		FilesRegistry.getInstance(context).DeleteContentFile(contentId, TasksUtils.GetFilePath(context, contentId, ".dat"));
		tasks.remove(contentId);
		return checksum;
	}

	// From 0 to 1; 0 for a task that is not known.
	public static float getProgress(String contentId) {
		Task task = tasks.get(contentId);
		return task != null ? task.calcProgress(context) : 0;
	}

	public static synchronized void setConnectionLost(boolean lost) {
		for (Worker worker : workers)
			worker.setConnectionLostStatus(lost);
	}
}
