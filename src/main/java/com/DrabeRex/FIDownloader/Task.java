/*
 * Tracks one download, keyed by content id, from registration to a verified file, and saves every
 * state change into DescriptorsRegistry. Block bookkeeping lives in DownloadInfoRegistry. A new
 * task is registered by the long constructor, and HeadRequest then asks DownloadService for a HEAD
 * request. OnHeadResponse stores the size and creates the download info. start builds the blocks
 * map from the saved size and sets WORK. Later, completeBlock or releaseBlock call
 * OnBlockDownloadFinished, which picks the final state. Failures and completion are reported
 * through DownloadService.callback with numeric codes.
 */
package com.DrabeRex.FIDownloader;

import android.content.Context;

import java.io.FileNotFoundException;
import java.util.HashMap;

class Task {
	/**
	 * Non-negative codes are normal states and negative ones are errors; MD5_ERROR is -4, the same
	 * code sent in the callback on a checksum mismatch.
	 */
	class State{
		public static final int COMPLETED	= 0; // completed state
		public static final int WORK		= 1; // work state
		public static final int FREE		= 2; // free state
		public static final int ERROR		= -1;
		public static final int MD5_ERROR	= -4;
	}

	public String contentId;

	public String URI;

	public String checksum;

    public String headers;

    public int priority;

	/**
	 * A new task starts FREE; the restoring constructor overwrites this with the saved state.
	 */
	private int state = State.FREE;

    public int size = 0;

    /**
     * Starts as a copy of DownloadService.params and is then overridden by the task's own param
     * string; blockSize, netTimeout, blockTimeout, user and password are read from it.
     */
    public Parameters parameters = null;

    /**
     * Filled by OnHeadResponse or lazily created by getCookies; Worker merges Set-Cookie values
     * into the same map.
     */
    private HashMap<String, String> cookies = null;

    /**
     * Set while a HEAD request is pending so HeadRequest sends no second one; OnHeadResponse
     * clears it.
     */
    private boolean isWaitingHeadResponse = false;
    
    public String ETagDate;

	/**
	 * Rebuilds a task from persisted descriptor data alone, without writing to any registry.
	 */
	public Task(final Context context, DescriptorData descriptorData) throws NumberFormatException
	{
		LOG.A("restoreSave()");
		this.contentId = descriptorData.ContentId;
		this.URI = descriptorData.Url;
		this.checksum = descriptorData.Checksum;
		this.headers = descriptorData.Headers;
		this.priority = descriptorData.Priority;
		this.state = descriptorData.State;
		this.size = descriptorData.Size;
		this.ETagDate = descriptorData.ETagDate;

        parameters = new Parameters(DownloadService.params);
        LOG.A("restoreSave() params " + descriptorData.Params);
        parameters.parseString(descriptorData.Params);
	}

	/**
	 * Throws IllegalStateException when the registry reports an identical descriptor for this id
	 * and checksum. Otherwise it deletes any old content file and download info for the id before
	 * writing the descriptor, so a re-added id starts from nothing.
	 */
	public Task(final Context context, String URI, String id, String checksum, String headers, String params,
				int prior) throws FileNotFoundException, IllegalStateException, NumberFormatException
	{
		this.URI = URI;
		this.contentId = id;
		this.checksum = checksum;
		this.headers = headers;
		this.priority = prior;

		parameters = new Parameters(DownloadService.params);
		parameters.parseString(params);

		// Check if we already registered task for that content id.
		if (DescriptorsRegistry.getInstance(context).CheckAndRemoveInvalidDescriptor(context, id, checksum))
		{
			LOG.M("Already have the same descriptor info, skip task: " + id);
			throw new IllegalStateException();
		}

		String destPath = TasksUtils.GetFilePath(context, id, ".dat");

		// Make sure content file is removed along with any record in FilesRegistry and DownloadInfoRegistry.
		FilesRegistry.getInstance(context).DeleteContentFile(id, destPath);
		DownloadInfoRegistry.getInstance(context).DeleteDownloadInfo( id );

		// Add new descriptor or replace existing one.
		DescriptorsRegistry.getInstance(context).CreateDescriptor(context, id, checksum, prior, URI, headers, params);
	}
	
	/**
	 * Returns 0 on success and -14 when no usable size arrived. Math.max clamps a negative size to
	 * 0; for example, size -1 becomes 0 and takes the error branch.
	 */
	public int OnHeadResponse(final Context context, final Resource resource, HashMap<String, String> cookies)
	{
		LOG.A("OnHeadResponse " + this);
		isWaitingHeadResponse = false;
		if (cookies != null)
			this.cookies = cookies;

		this.size = Math.max(0, resource.size);
		this.ETagDate = resource.getEntityDateTag();

		// Check if received header is valid.
		LOG.A("OnHeadResponse size " + size);
		if (size == 0){
			LOG.E("Failed to get Header: " + URI + " size = " + size);

			state = State.ERROR;

			// Update descriptor data with task status.
			DescriptorData.Builder dataBuilder = new DescriptorData.Builder().State(state);
			DescriptorsRegistry.getInstance(context).SetDescriptorData(context, contentId, dataBuilder.Build());

            // A 401 or 403 status is reported as -5 and anything else as -14, while the method
            // still returns -14.
            int err = Worker.isBasicAuthError(resource.lastCode) ? -5 : -14;

			TableValue msg = new TableValue();
			
			TableValuePair tvp = new TableValuePair("content_id", contentId);
			msg.Table.add(tvp);
			tvp = new TableValuePair("code", Integer.toString(resource.lastCode));
			msg.Table.add(tvp);

			DownloadService.callback(CallBackType.ERROR, err, msg);
			
		    return -14; 
		}
		
		// Update descriptor data with task status.
		DescriptorData.Builder dataBuilder = new DescriptorData.Builder().Size(size).ETagDate(ETagDate);
		DescriptorsRegistry.getInstance(context).SetDescriptorData(context, contentId, dataBuilder.Build());

		// Create new download info and file mapping.
		DownloadInfoRegistry.getInstance(context).CreateDownloadInfo(contentId, checksum, this.parameters.blockSize, size);

		return 0;
	}
	
	/**
	 * Reads size and ContentPath from the descriptor rather than the fields, so it relies on what
	 * OnHeadResponse saved. On failure the nonzero CreateBlocksMap result is both returned and
	 * sent as the callback code.
	 */
	public int start(final Context context)
	{
		LOG.A("start " + this);
           
		// Need to recreate file mapping entry if download info already exists for that content id.
		DescriptorData descriptorData = DescriptorsRegistry.getInstance(context).GetDescriptorData(context, contentId);
		LOG.A("start size " + descriptorData.Size);
		int result = DownloadInfoRegistry.getInstance(context).CreateBlocksMap(contentId, descriptorData.ContentPath, descriptorData.Size);
		if (result != 0) {
			LOG.E("Failed to create file mapping: " + descriptorData.ContentPath);
            state = State.ERROR;
			DescriptorData.Builder dataBuilder = new DescriptorData.Builder().State(state);
			DescriptorsRegistry.getInstance(context).SetDescriptorData(context, contentId, dataBuilder.Build());

	        // Compose callback messages to UI
	        TableValue msg = new TableValue();
	        TableValuePair tvp = new TableValuePair("content_id", contentId);
	        msg.Table.add(tvp);
	        DownloadService.callback(CallBackType.ERROR, result, msg);
		} else {
			state = State.WORK;
			DescriptorData.Builder dataBuilder = new DescriptorData.Builder().State(state);
			DescriptorsRegistry.getInstance(context).SetDescriptorData(context, contentId, dataBuilder.Build());
		}

        return result;
	}
	
	public int getState()
	{
		return state;
	}

	/**
	 * A failed completion falls back to releasing the block. Each path reaches
	 * OnBlockDownloadFinished only when its registry call returns 0.
	 */
	public void completeBlock(final Context context, int block_id)
	{
		LOG.A("completeBlock()");
		int result = DownloadInfoRegistry.getInstance(context).CompleteBlock(contentId, block_id);
		if (result != 0) {
			// Release block as something went wrong while completing block.
			releaseBlock(context, block_id);
		} else {
			OnBlockDownloadFinished(context, block_id);
		}

	}
	
	public void releaseBlock(final Context context, int id)
	{
		LOG.A("releaseBlock()");
		int result = DownloadInfoRegistry.getInstance(context).ReleaseBlock(contentId, id);
		if (result == 0)
			OnBlockDownloadFinished(context, id);
    }
	
	@Override
	public String toString(){
		return "Task@ " + URI + " " + 
				contentId + " " + 
				checksum + " state:" + state + " size:" + size;
	}
	
	/**
	 * A completed task returns 1.0 directly, because completion deletes the download info that
	 * GetDownloadProgress would read.
	 */
	public float calcProgress(final Context context){
		
		if(state == State.COMPLETED)
			return 1.0f;
		
		return DownloadInfoRegistry.getInstance(context).GetDownloadProgress(contentId);
	}
	
	/**
	 * Persists the state only; size and ETag are saved elsewhere.
	 */
	public void save(final Context context)
	{
		DescriptorData.Builder dataBuilder = new DescriptorData.Builder().State(state);
		DescriptorsRegistry.getInstance(context).SetDescriptorData(context, contentId, dataBuilder.Build());
	}

    /**
     * Always returns a non-null map, created on first use, so the worker can read and add to it.
     */
    public HashMap<String, String> getCookies() {
        if (cookies == null)
            cookies = new HashMap<String, String>();

        return cookies;
    }

    /**
     * Sends at most one HEAD request until OnHeadResponse resets the flag.
     */
    public void HeadRequest()
    {
        if (!isWaitingHeadResponse)
        {
            LOG.A("HeadRequest " + this);
            isWaitingHeadResponse = true;
            DownloadService.onTaskHeadRequest(contentId, URI, headers);
        }
    }

	/**
	 * A completed block triggers checksum verification once all blocks are done, and download info
	 * is deleted whether verification passes or fails. An incomplete block ends the task with
	 * ERROR (-2) when out of tries; otherwise it sends -9 and leaves the state unchanged.
	 */
	public void OnBlockDownloadFinished(final Context context, int blockID)
	{
		Block block = DownloadInfoRegistry.getInstance(context).GetBlock(contentId, blockID);
		// An unknown block id is ignored.
		if (block == null)
			return;
		
		if (block.state == Block.State.COMPLETED) {
			if (DownloadInfoRegistry.getInstance(context).IsDownloadCompleted(contentId)) {

				// Check if downloaded file is valid.
				DescriptorData descriptorData = DescriptorsRegistry.getInstance(context).GetDescriptorData(context, contentId);
				String downloadedCheckSum = TasksUtils.calcCheckSum(descriptorData.ContentPath);
				// A null checksum or any string difference counts as a mismatch, since equals is
				// case-sensitive.
				if (downloadedCheckSum == null || !downloadedCheckSum.equals(checksum)) {
					LOG.E("Failed to verify resource checksum:" + downloadedCheckSum + "/" + checksum);
					state = Task.State.MD5_ERROR;
					DescriptorData.Builder dataBuilder = new DescriptorData.Builder().State(state);
					DescriptorsRegistry.getInstance(context).SetDescriptorData(context, contentId, dataBuilder.Build());
					DownloadInfoRegistry.getInstance(context).DeleteDownloadInfo(contentId);
			        // Notify UI that download completed with error.
			        TableValue msg = new TableValue();
			        TableValuePair tvp = new TableValuePair("content_id", contentId);
			        msg.Table.add(tvp);
			        DownloadService.callback(CallBackType.ERROR, -4, msg);
				} else {
					LOG.A("OnBlockDownloadFinished() state = Task.State.COMPLETED");
					state = Task.State.COMPLETED;
					DescriptorData.Builder dataBuilder = new DescriptorData.Builder().State(state);
					DescriptorsRegistry.getInstance(context).SetDescriptorData(context, contentId, dataBuilder.Build());
					DownloadInfoRegistry.getInstance(context).DeleteDownloadInfo(contentId);
			        // Notify UI that download completed.
			        TableValue msg = new TableValue();
			        TableValuePair tvp = new TableValuePair("content_id", contentId);
			        msg.Table.add(tvp);
			        // Success is reported through the ERROR callback type with code 0.
			        DownloadService.callback(CallBackType.ERROR, 0, msg);
				}
			}
		} else {
			if (block.ReachedMaxTries()) {
				LOG.F("Block " + blockID + " out of tries. Aborting task");
				state = Task.State.ERROR;
				DescriptorData.Builder dataBuilder = new DescriptorData.Builder().State(state);
				DescriptorsRegistry.getInstance(context).SetDescriptorData(context, contentId, dataBuilder.Build());
		        // Notify UI that download completed with error.
		        TableValue msg = new TableValue();
		        TableValuePair tvp = new TableValuePair("content_id", contentId);
		        msg.Table.add(tvp);
		        DownloadService.callback(CallBackType.ERROR, -2, msg);
			} else {
				// Notify UI that a block failed to be downloaded but some tries are still available.
				TableValue msg = new TableValue();
				TableValuePair tvp = new TableValuePair("content_id", contentId);
				msg.Table.add(tvp);
				DownloadService.callback(CallBackType.ERROR, -9, msg);
			}
		}
	}

    /**
     * Only ERROR and MD5_ERROR count as errors; COMPLETED, WORK and FREE do not.
     */
    public static boolean isErrorState(int state)
    {
        return Task.State.MD5_ERROR == state || Task.State.ERROR == state;
    }
}
