/*
 * Keeps an in-memory map from content id to Descriptor, loaded once from the .dtor files on disk
 * when the process-wide instance is first built. Loading drops descriptors in an error state and
 * those whose content file is gone, and deletes their files. Later calls create, read, update and
 * remove entries by content id; each change that must last either goes through Descriptor.save()
 * or deletes the descriptor file. Removal and SetDescriptorData both lock the Descriptor object,
 * and an update rechecks the map under that lock, so an update that loses the race to a removal
 * does not write the file again.
 */
package com.DrabeRex.FIDownloader;

import android.content.Context;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

//Here we create, read, delete, store to memory and save to file descriptors
public class DescriptorsRegistry {
    /**
     * Volatile so that the unlocked read in getInstance sees a fully built registry.
     */
    private static volatile DescriptorsRegistry INSTANCE;
    /**
     * Keyed by content id; holds only descriptors that passed the load checks or were created
     * since.
     */
    private ConcurrentHashMap<String, Descriptor> descriptors = new ConcurrentHashMap<>();

    /**
     * Double-checked locking builds the registry once. Only the first caller's context is used to
     * load descriptors; contexts passed later are ignored.
     */
    public static DescriptorsRegistry getInstance(Context context) {
        if(INSTANCE == null) {
            synchronized (DescriptorsRegistry.class) {
                if (INSTANCE == null)
                    INSTANCE = new DescriptorsRegistry(context);
            }
        }

        return INSTANCE;
    }

    private DescriptorsRegistry(Context context) {
        checkAndLoadDescriptors(context);
    }

    private void checkAndLoadDescriptors(Context context) {
        LOG.M("Check and load descriptors");

        File[] descriptorsFiles = TasksUtils.GetFilesPaths(context, ".dtor");
        if (descriptorsFiles != null) {
            for (File descriptorFile: descriptorsFiles){
                LOG.M("checkAndLoadDescriptors() read dtor:" + descriptorFile.getName());

                // Takes the name to end in the five characters ".dtor", so "abc.dtor" gives the id
                // "abc".
                String contentId = descriptorFile.getName().substring(0, descriptorFile.getName().length() - 5);
                try {
                    Descriptor item = new Descriptor(context, contentId);
                    DescriptorData descriptorData = item.Data.GetView();
                    boolean descriptorStoredCorrectly = true;

                    int state = descriptorData.State;
                    // COMPLETED, and WORK with a size above 0, must still have their content file.
                    // WORK with size 0 and other states keep their descriptor unchecked. ERROR and
                    // MD5_ERROR are always dropped.
                    if((state == Task.State.WORK && descriptorData.Size > 0) || state == Task.State.COMPLETED) {
                        File contentFile = new File(descriptorData.ContentPath);
                        if(!contentFile.exists()) {
                            descriptorStoredCorrectly = false;
                            LOG.A("checkAndLoadDescriptors() Remove working or completed descriptor without file: " + descriptorFile.getName());
                        }
                    } else if(state == Task.State.ERROR || state == Task.State.MD5_ERROR) {
                        descriptorStoredCorrectly = false;
                        LOG.A("checkAndLoadDescriptors() Remove descriptor with error state: " + descriptorFile.getName());
                    }

                    if(descriptorStoredCorrectly)
                        descriptors.put(contentId, item);
                    else
                        RemoveDescriptor(context, contentId);
                } catch (FileNotFoundException e) {
                    //remove
                    LOG.A("checkAndLoadDescriptors() descriptor not found: " + descriptorFile.getName());
                    // A missing descriptor and one with unparsable numbers are both removed,
                    // together with their file, so a bad file is not loaded again once its delete
                    // succeeds.
                    RemoveDescriptor(context, contentId);
                } catch (NumberFormatException ex) {
                    //failed to parse descriptor, just delete it
                    LOG.E("Failed to parse descriptor '" + contentId + "' parameters");
                    RemoveDescriptor(context, contentId);
                }
            }
        }
    }

    /**
     * The entry leaves the map before the lock is taken. A SetDescriptorData already holding the
     * lock finishes its save before the file is deleted. One that locks later finds the map
     * changed and returns without saving, so a removed descriptor is not written back.
     */
    private void RemoveDescriptor(Context context, String contentId) {
        Descriptor descriptor = descriptors.remove(contentId);
        if(descriptor != null)
            synchronized (descriptor) {
                DeleteDescriptorFile(context, contentId);
            }
        else
            DeleteDescriptorFile(context, contentId);

        LOG.A("Remove '" + contentId + "' descriptor");
    }

    /**
     * The path comes from the stored descriptor data, not from the id. Any exception, including a
     * failure to read that data, is logged and swallowed.
     */
    private void DeleteDescriptorFile(Context context, String contentId) {
        try {
            MutableDescriptorData mutableDescriptorData = new MutableDescriptorData(context, contentId);
            File file = new File(mutableDescriptorData.GetView().DescriptorPath);
            //delete descriptor file here
            file.delete();
        } catch (Exception e) {
            LOG.E("Error when trying to delete descriptor file: " + e.getMessage());
        }
    }

    /**
     * Builds a table with headers, url, checksum, state and priority. A null Url or Checksum
     * becomes an empty string, and a null Headers gives an empty headers table.
     */
    public static TableValue GetTaskInfo(DescriptorData data){
        TableValue obj = new TableValue();

        //headers
        TableValue headers = new TableValue();
        String[] lines;
        if(data.Headers != null)
            lines = data.Headers.split("\\r?\\n");
        else
            lines = new String[0];
        for(String line : lines) {
            String[] pair = line.split(":\\s+");
            if(pair.length > 1) {
                TableValuePair tablePair = new TableValuePair(pair[0], pair[1]);
                headers.Table.add(tablePair);
            }
        }
        obj.Table.add(new TableValuePair("headers", headers));

        String url = data.Url != null ? data.Url : "";
        obj.Table.add(new TableValuePair("url", url));

        String checksum = data.Checksum != null ? data.Checksum : "";
        obj.Table.add(new TableValuePair("checksum", checksum));

        //state
        obj.Table.add(new TableValuePair("state", String.valueOf(data.State)));

        //Priority
        obj.Table.add(new TableValuePair("priority", String.valueOf(data.Priority)));

        return obj;
    }
    public TableValue GetTasksInfo(Context context) {
        LOG.M("getTasksInfo()");

        TableValue desObj = new TableValue();

        // Iteration over a ConcurrentHashMap is weakly consistent, so entries added or removed
        // during the loop may or may not appear.
        for (Descriptor item : this.descriptors.values()) {
            DescriptorData descriptorData = item.Data.GetView();

            int state = descriptorData.State;
            // Only descriptors in state WORK or FREE are reported.
            if(Task.State.WORK != state && Task.State.FREE != state) {
                continue;
            }

            TableValue obj = GetTaskInfo(descriptorData);
            // Each reported task is keyed by its ContentId inside the outer table.
            TableValuePair pair = new TableValuePair(descriptorData.ContentId, obj);
            desObj.Table.add(pair);
        }

        return desObj;
    }

    public void CreateDescriptor(Context context, String contentId, String checksum, int priority, String url, String headers, String params) {
        // An empty or null id is logged and ignored, and nothing is created.
        if(DownloadUtils.StringIsNullOrEmpty(contentId)) {
            LOG.E("Try to create descriptor with invalid contentId");
            return;
        }

        try {
            // A new descriptor starts in state FREE and replaces any entry with the same id. It is
            // saved before being put in the map, so a save that throws leaves nothing in memory.
            Descriptor descriptorItem = new Descriptor(context, url, contentId, checksum, headers, params, Task.State.FREE, priority);
            descriptorItem.save();
            this.descriptors.put(contentId, descriptorItem);
        } catch (Exception e) {
            LOG.E("Error when trying to create descriptor: " + e.getMessage());
        }
    }

    /**
     * Returns the checksum held in memory before removal, or null when the id is empty or not
     * loaded.
     */
    public String RemoveDescriptorAndGetChecksum(Context context, String contentId) {
        if (DownloadUtils.StringIsNullOrEmpty(contentId)) {
            return null;
        }

        String checksum = null;
        Descriptor descriptorItem = this.descriptors.get(contentId);
        if (descriptorItem != null) {
            DescriptorData data = descriptorItem.Data.GetView();
            checksum = data.Checksum;
        }

        // Runs even when the id is not in the map, so a descriptor file left on disk under that id
        // is still deleted.
        RemoveDescriptor(context, contentId);

        return checksum;
    }

    /**
     * Returns true only when the descriptor is loaded and its checksum equals the given one; two
     * nulls count as equal. On a mismatch it removes the descriptor and its file. An unknown id
     * returns false and touches nothing.
     */
    public boolean CheckAndRemoveInvalidDescriptor(Context context, String contentId, String checksum) {
        if(DownloadUtils.StringIsNullOrEmpty(contentId)) {
            LOG.E("Try to check descriptor with invalid contentId");
            return false;
        }

        Descriptor descriptorItem = this.descriptors.get(contentId);
        if(descriptorItem != null) {
            DescriptorData data = descriptorItem.Data.GetView();
            if(Objects.equals(checksum, data.Checksum))
                return true;

            RemoveDescriptor(context, contentId);
        }

        return false;
    }

    /**
     * Returns null for a null or empty id array. Ids not in the map are left out of the result,
     * and the local map shadows the field, so lookups must use this.descriptors.
     */
    public Map<String, DescriptorData> GetDescriptorsData(Context context, String[] ids) {
        if(ids == null || ids.length <= 0)
            return null;

        Map<String, DescriptorData> descriptors = new HashMap<String, DescriptorData>();

        for(String id: ids){
            Descriptor descriptorItem = this.descriptors.get(id);
            if(descriptorItem != null)
                descriptors.put(id, descriptorItem.Data.GetView());
        }

        return descriptors;
    }

    /**
     * A null predicate keeps every descriptor; the list is a fresh snapshot of the views.
     */
    public List<DescriptorData> GetDescriptorsData(Context context, DescriptorsFunction predicate) {
        ArrayList<DescriptorData> data = new ArrayList<DescriptorData>();

        for(Descriptor desc: descriptors.values()) {
            DescriptorData item = desc.Data.GetView();
            if(predicate == null || predicate.Check(item))
                data.add(item);
        }

        return data;
    }

    public DescriptorData GetDescriptorData(Context context, String contentId) {
        if(DownloadUtils.StringIsNullOrEmpty(contentId))
            return null;

        Descriptor descriptorItem = this.descriptors.get(contentId);
        if(descriptorItem != null)
            return descriptorItem.Data.GetView();

        return null;
    }

    /**
     * Empty ids and ids not in the map are ignored without any log.
     */
    public void SetDescriptorData(Context context, String contentId, DescriptorData data) {
        if(DownloadUtils.StringIsNullOrEmpty(contentId))
            return;

        Descriptor descriptor = this.descriptors.get(contentId);
        if(descriptor != null){
            synchronized (descriptor) {
                // Identity check under the lock: if RemoveDescriptor or a new CreateDescriptor has
                // replaced this entry, the stale object is neither updated nor saved.
                if (this.descriptors.get(contentId) != descriptor)
                    return;

                // Apply and save happen under the same lock, so the file always gets a complete
                // update.
                descriptor.Data.Apply(data);
                descriptor.save();
            }
        }
    }
}
