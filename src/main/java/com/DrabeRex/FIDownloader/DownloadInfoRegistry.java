/*
 * Holds one DownloadInfo per content id in a process-wide map, first filled from every .blocksData
 * file on disk. Files that fail to read or parse, or that hold an empty id, are deleted.
 * RemoveInvalidDownloadInfo is then given the current descriptor data, so it can create missing
 * maps and discard stale ones. The other public methods look up a DownloadInfo by content id and
 * pass the call on, returning a fixed fallback (null, false, 0 or a negative code) when the id is
 * empty or unknown. Create and delete run through ConcurrentHashMap.compute, so the file change
 * and the map change for one id happen together under that key's lock.
 */
package com.DrabeRex.FIDownloader;

import android.content.Context;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

//Here we create, read, delete, store to memory and save to file downloads data
public class DownloadInfoRegistry {
    /**
     * Context from the first getInstance call; it is used for every file path and passed down to
     * DownloadInfo.
     */
    private Context context;
    private static volatile DownloadInfoRegistry INSTANCE;
    private ConcurrentHashMap<String, DownloadInfo> downloadsInfo = new ConcurrentHashMap<>();

    public static DownloadInfoRegistry getInstance(Context context) {
        if(INSTANCE == null) {
            synchronized (DownloadInfoRegistry.class) {
                if (INSTANCE == null)
                    INSTANCE = new DownloadInfoRegistry(context);
            }
        }

        return INSTANCE;
    }

    private DownloadInfoRegistry(Context context) {
        this.context = context;
        LoadDownloadsInfo();
    }

    private void LoadDownloadsInfo() {
        LOG.M("Check and load downloads info");

        File[] blockFiles = TasksUtils.GetFilesPaths(context, ".blocksData");
        if (blockFiles != null) {
            for (File blockFile: blockFiles){

                LOG.M("LoadDownloadsInfo() read blocks info file:" + blockFile.getName());

                try {
                    // The buffer is sized from the file length cast to int, and readFully fails
                    // with an IOException if fewer bytes arrive.
                    byte[] data = new byte[(int) blockFile.length()];
                    try (DataInputStream dis = new DataInputStream(new FileInputStream(blockFile))) {
                        dis.readFully(data);
                    }

                    JSONObject jsonObject = new JSONObject(new String(data));
                    // The map key comes from the contentId inside the JSON, not from the file
                    // name.
                    DownloadInfo item = new DownloadInfo(jsonObject);

                    String contentId = item.GetContentId();
                    if(DownloadUtils.StringIsNullOrEmpty(contentId)) {
                        blockFile.delete();
                        continue;
                    }

                    downloadsInfo.put(contentId, item);
                } catch (IOException | JSONException e) {
                    LOG.A("LoadDownloadsInfo() failed to load blocks data for content: " + blockFile.getName());
                    //delete invalid file
                    blockFile.delete();
                }
            }
        }
    }

    /**
     * Creates missing block maps for states WORK and FREE with a known size. Then it drops maps whose
     * descriptor is absent, COMPLETED, or fails CheckAndUpdateData.
     */
    public void RemoveInvalidDownloadInfo(List<DescriptorData> descriptorsData) {
        HashMap<String, DescriptorData> descriptors = new HashMap<>();

        for(DescriptorData data: descriptorsData) {
            // If two descriptors share a ContentId, the later one in the list wins.
            descriptors.put(data.ContentId, data);

            //create not created blocks maps
            if ((data.State == Task.State.WORK || data.State == Task.State.FREE)
                    && !downloadsInfo.containsKey(data.ContentId)
                    && data.Size > 0) {
                //create block map
                CreateDownloadInfo(data.ContentId, data.Checksum, DownloadService.params.blockSize, data.Size);
            }
        }

        // Starts from the map size after the missing maps are created, and drops by one for each
        // removed entry.
        int tot = downloadsInfo.size();
        //remove blocks info without descriptor or with invalid data
        ArrayList<String> invalidDownloadsInfo = new ArrayList<String>();
        for(Map.Entry<String, DownloadInfo> item: downloadsInfo.entrySet()){
            String contentId = item.getKey();
            DownloadInfo downloadInfo = item.getValue();
            if (descriptors.containsKey(contentId)) {
                DescriptorData descriptorData = descriptors.get(contentId);

                // A map created in the first loop has size 0, so here CheckAndUpdateData rebuilds
                // its blocks from the descriptor size and asks FilesRegistry to delete the content
                // file. Any nonzero return, such as -7 for a descriptor with no size or checksum,
                // marks the entry for removal.
                if(descriptorData.State == Task.State.COMPLETED || downloadInfo.CheckAndUpdateData(context, descriptorData) != 0)
                    invalidDownloadsInfo.add(contentId);
            } else {
                invalidDownloadsInfo.add(contentId);
            }
        }
        // Removal runs as a second pass, after every entry has been checked; each id loses both
        // its file and its map entry.
        for(String id: invalidDownloadsInfo){
            DeleteDownloadInfoFileIfExists(id);
            downloadsInfo.remove(id);
            tot--;
        }

        LOG.A(String.format("DownloadInfoRegistry restored. Files count: %d",tot));
    }

    public void CreateDownloadInfo(String contentId, String checksum, int blockSize, int fileSize) {
        if(DownloadUtils.StringIsNullOrEmpty(contentId))
            return;

        // Replaces any existing entry. The old file is deleted first, and then the constructor
        // writes a fresh one with size 0 and no blocks.
        downloadsInfo.compute(contentId, (key, value) -> {
            DeleteDownloadInfoFileIfExists(contentId);
            return new DownloadInfo(context, contentId, checksum, blockSize);
        });
    }

    public void DeleteDownloadInfo(String contentId) {
        if(DownloadUtils.StringIsNullOrEmpty(contentId))
            return;

        // Returning null from compute removes the key; it also does nothing to the map when the id
        // was absent, though the file delete is still tried.
        downloadsInfo.compute(contentId, (key, value) -> {
            DeleteDownloadInfoFileIfExists(contentId);
            return null;
        });
    }

    private void DeleteDownloadInfoFileIfExists(String contentId) {
        try {
            // Failures are only logged, so callers go on even when the file stays on disk.
            File blockInfoFile = new File(TasksUtils.GetFilePath(context, contentId, ".blocksData"));
            //delete blockInfo file here
            blockInfoFile.delete();
        } catch (Exception e) {
            //just log exception if we cant delete file
            LOG.E("Deleting download info file failure: " + e.getMessage());
        }
    }

    /**
     * Returns -7 for an empty id, an empty path or a size of 0 or less, -1 when no DownloadInfo
     * exists for the id, or else the result of DownloadInfo.CreateBlocksMap.
     */
    public int CreateBlocksMap(String contentId, String contentPath, int size){
        if(DownloadUtils.StringIsNullOrEmpty(contentId) || DownloadUtils.StringIsNullOrEmpty(contentPath) || size <= 0)
            return -7;

        DownloadInfo downloadInfo = this.downloadsInfo.get(contentId);
        if(downloadInfo == null)
            return -1;

        //create blocks map and mapping file
        return downloadInfo.CreateBlocksMap(context, size, contentPath);
    }

    public float GetDownloadProgress(String contentId){
        if(DownloadUtils.StringIsNullOrEmpty(contentId))
            return 0;

        DownloadInfo downloadInfo = this.downloadsInfo.get(contentId);
        if(downloadInfo == null)
            return 0;

        return downloadInfo.GetProgress();
    }

    public boolean IsDownloadCompleted(String contentId){
        if(DownloadUtils.StringIsNullOrEmpty(contentId))
            return false;

        DownloadInfo downloadInfo = this.downloadsInfo.get(contentId);
        if(downloadInfo == null)
            return false;

        return downloadInfo.IsCompleted();
    }

    public void MarkBlocksForRemove(String contentId){
        if(DownloadUtils.StringIsNullOrEmpty(contentId))
            return;

        DownloadInfo downloadInfo = this.downloadsInfo.get(contentId);
        if(downloadInfo == null)
            return;

        downloadInfo.MarkBlocksBeforeRemove();
    }

    public Block GetFreeBlock(String contentId){
        if(DownloadUtils.StringIsNullOrEmpty(contentId))
            return null;

        DownloadInfo downloadInfo = this.downloadsInfo.get(contentId);
        if(downloadInfo == null)
            return null;

        return downloadInfo.GetFreeBlock();
    }

    /**
     * An empty id gives -12 and an unknown id gives -1, so callers can tell a bad argument from a
     * missing download.
     */
    public int CompleteBlock(String contentId, int id){
        if(DownloadUtils.StringIsNullOrEmpty(contentId))
            return -12;

        DownloadInfo downloadInfo = this.downloadsInfo.get(contentId);
        if(downloadInfo == null)
            return -1;

        return downloadInfo.CompleteBlock(context, id);
    }

    public int ReleaseBlock(String contentId, int id){
        if(DownloadUtils.StringIsNullOrEmpty(contentId))
            return -12;

        DownloadInfo downloadInfo = this.downloadsInfo.get(contentId);
        if(downloadInfo == null)
            return -1;

        return downloadInfo.ReleaseBlock(context, id);
    }

    /**
     * Returns null for an empty or unknown id, and also when DownloadInfo finds no block at that
     * index.
     */
    public Block GetBlock(String contentId, int id){
        if(DownloadUtils.StringIsNullOrEmpty(contentId))
            return null;

        DownloadInfo downloadInfo = this.downloadsInfo.get(contentId);
        if(downloadInfo == null)
            return null;

        return downloadInfo.GetBlockById(id);
    }
}
