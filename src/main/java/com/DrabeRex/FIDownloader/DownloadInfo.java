/*
 * Tracks which fixed-size blocks of one download are done, and keeps that map in a JSON
 * .blocksData file named after the content id. The size is split into blocks of blockSize bytes
 * with a shorter last block. Workers take a block with GetFreeBlock, then call either
 * CompleteBlock, which writes the block's bytes into the mapping file at its offset and saves, or
 * ReleaseBlock, which returns it to FREE without saving. Only COMPLETED blocks reach the file, so
 * blocks in WORK come back as FREE after a reload. The block list stays null until
 * CreateBlocksMap, a reset in CheckAndUpdateData or loading from JSON builds it.
 */
package com.DrabeRex.FIDownloader;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

class DownloadInfo {
    private int blockSize = 0;
    private String checksum;
    private String contentId;
    private ArrayList<Block> blocks;
    private int totalSize = 0;
    private int totalBlocksCount = 0;

    DownloadInfo(JSONObject json) throws JSONException {
        FromJson(json);
    }

    /**
     * Saves at once with size 0 and no blocks, so the file exists before any block map is built.
     */
    DownloadInfo(Context context, String contentId, String checksum, int blockSize) {
        this.contentId = contentId;
        this.checksum = checksum;
        this.blockSize = blockSize;

        Save(context);
    }

    public String GetContentId(){
        return this.contentId;
    }

    /**
     * Rebuilds every block as FREE for the new size before asking FilesRegistry for a mapping
     * file. The new map is saved only when that call returns 0, but the in-memory blocks are
     * replaced either way.
     */
    public int CreateBlocksMap(Context context, int size, String contentPath) {
        SetTotalSize(size);
        CreateBlocks();

        LOG.A("File mapping: setLength() " + size);
        int result = FilesRegistry.getInstance(context).CreateMappingFile(this.contentId, contentPath, size);
        if(result == 0)
            Save(context);

        return result;
    }

    public int CheckAndUpdateData(Context context, DescriptorData data) {
        // A descriptor with no size or no checksum cannot be mapped, so its content file is
        // deleted and -7 is returned.
        if(data.Size <= 0 || data.Checksum == null) {
            FilesRegistry.getInstance(context).DeleteContentFile(data.ContentId, data.ContentPath);
            return -7;
        }

        // A change in size, checksum or configured block size resets every block to FREE, in the
        // configured block size. It also deletes the content file, because its bytes no longer
        // match the map.
        if(this.totalSize != data.Size || !data.Checksum.equals(this.checksum) || this.blockSize != DownloadService.params.blockSize) {
            this.checksum = data.Checksum;
            this.blockSize = DownloadService.params.blockSize;
            SetTotalSize(data.Size);
            CreateBlocks();

            Save(context);

            //file parameters do not match saved info data, so delete the content file
            FilesRegistry.getInstance(context).DeleteContentFile(data.ContentId, data.ContentPath);
        }

        // The mapping file is opened only for state WORK.
        if(Task.State.WORK == data.State)
            return FilesRegistry.getInstance(context).CreateMappingFile(contentId, data.ContentPath, totalSize);

        return 0;
    }

    // takes the first free block that may be tried now and marks it as in work
    public Block GetFreeBlock(){
        if(this.blocks == null)
            return null;

        //get first free
        for(int i = 0; i < this.blocks.size(); i++) {
            Block bl = this.blocks.get(i);
            // A nextTryTime of 0 means the block was never taken. Otherwise the block waits until
            // its retry time has passed.
            if (Block.State.FREE == bl.state && (0 == bl.nextTryTime || System.currentTimeMillis() >= bl.nextTryTime)) {
                bl.state = Block.State.WORK;
                bl.tries++;
                // Sets the earliest next try. With triesPause 5000, a block taken at time T and
                // then released can be taken again only from T + 5000 ms.
                bl.nextTryTime = System.currentTimeMillis() + DownloadService.params.triesPause;
                LOG.A("getBlock() return " + bl + " state = " + this.blocks.get(i).state);
                LOG.A("Freeblocks getblock " + GetBlocksCountByState(Block.State.FREE));
                return bl;
            }
        }

        LOG.A("getBlock() return null ");
        return null;
    }

    // we check that all blocks have loaded
    public boolean IsCompleted() {
        // A null list gives false. A list with zero blocks, as built from a saved size of 0, gives
        // true, because 0 equals 0.
        if(this.blocks == null)
            return false;

        return this.GetBlocksCount() == this.GetBlocksCountByState(Block.State.COMPLETED);
    }
    // we mark blocks to remove them
    public void MarkBlocksBeforeRemove() {
        if(this.blocks != null)
            for (int i = 0; i < this.blocks.size(); i++)
                this.blocks.get(i).markedForRemove = true;
    }
    public int GetBlocksCountByState(Block.State state) {
        int i = 0;
        if(this.blocks != null)
            for (Block item: this.blocks){
                if(item.state == state)
                    i++;
            }

        return i;
    }
    public float GetProgress() {
        float total = GetBlocksCount();
        // Fraction of completed blocks, for example 3 of 4 gives 0.75. With no blocks the result
        // is 0.
        return total > 0 ? GetBlocksCountByState(Block.State.COMPLETED) / total : 0;
    }

    private int GetBlocksCount() {
        return this.blocks == null ? 0 : this.blocks.size();
    }

    public Block GetBlockById(int index){
        if(this.blocks != null && index < this.blocks.size()){
            return this.blocks.get(index);
        }

        return null;
    }

    public int CompleteBlock(Context context, int index) {
        // Returns -3 for an index outside the list or the block count, -8 when the block has no
        // data, a nonzero code from the mapping-file write, or else the result of Save.
        if(this.blocks == null || index >= this.blocks.size() || index >= totalBlocksCount)
            return -3;

        Block bl = this.blocks.get(index);
        if(null == bl)
            return -3;

        if(bl.data == null || bl.data.length == 0) {
            return -8;
        }

        LOG.A("copyBlock()" + index + " length " + bl.data.length);

        // The byte offset is index times blockSize, so block 2 with blockSize 4 is written at byte
        // 8.
        int result = FilesRegistry.getInstance(context).WriteToMappingFile(this.contentId, index * blockSize, bl.data);
        if(result != 0)
            return result;

        // Frees the buffer and marks the block done only after a successful write, so a failed
        // write leaves the block in WORK with its data.
        bl.data = null;
        bl.state = Block.State.COMPLETED;

        return Save(context);
    }

    public int ReleaseBlock(Context context, int index) {
        if(this.blocks == null || index >= this.blocks.size())
            return -3;

        Block block = this.blocks.get(index);
        if(null == block)
            return -3;

        // Nothing is saved, since WORK and FREE blocks both load back as FREE.
        block.state = Block.State.FREE;

        LOG.A("Freeblocks release() " + GetBlocksCountByState(Block.State.FREE));

        return 0;
    }

    /**
     * Requires a nonzero blockSize, or the division throws ArithmeticException. With size 10 and
     * blockSize 4: 10 % 4 is 2, not 0, so the count is 10 / 4 + 1 = 3.
     */
    private void SetTotalSize(int size) {
        this.totalSize = size;

        // The flag is true when the size divides evenly, in which case no extra partial block is
        // added.
        boolean remainder = (this.totalSize % this.blockSize) == 0;

        this.totalBlocksCount =  this.totalSize / this.blockSize + (remainder ? 0 : 1);
    }
    private int GetBlockSize(int index) {
        int remainder = (this.totalSize % this.blockSize);

        // Only the last block is shorter. For size 10 and blockSize 4, block 2 is 2 bytes and the
        // ranges are 0-3, 4-7 and 8-9.
        return index == totalBlocksCount - 1 && remainder != 0 ? remainder : this.blockSize;
    }

    private int Save(Context context) {
        File blockInfoFile = new File(TasksUtils.GetFilePath(context, contentId, ".blocksData"));
        try {
            JSONObject data = new JSONObject();
            data.put("contentId", this.contentId);
            data.put("size", this.totalSize);
            data.put("checksum", this.checksum);
            data.put("blockSize", this.blockSize);

            JSONObject blocks = new JSONObject();
            if (this.blocks != null)
                for (int i = 0; i < this.blocks.size(); i++) {
                    Block bl = this.blocks.get(i);
                    // Stores the enum ordinal keyed by block id, so reordering Block.State would
                    // change how saved files are read.
                    if (bl.state == Block.State.COMPLETED)
                        blocks.put(Integer.toString(bl.getId()), bl.state.ordinal());
                }
            data.put("blocks", blocks);

            // Overwrites the whole file each time. An IOException or JSONException returns -7
            // instead of throwing.
            try (FileOutputStream fos = new FileOutputStream(blockInfoFile)) {
                fos.write(data.toString().getBytes());
            }
        } catch (JSONException | IOException e) {
            return -7;
        }

        return 0;
    }

    private void FromJson(JSONObject json) throws JSONException {
        this.contentId = json.getString("contentId");
        this.checksum = json.getString("checksum");
        this.blockSize = json.getInt("blockSize");

        // Must run after blockSize is read, since SetTotalSize divides by it.
        SetTotalSize(json.getInt("size"));

        JSONObject jsonBlocks = json.getJSONObject("blocks");
        this.blocks = new ArrayList<Block>(totalBlocksCount);
        for(int i = 0; i < this.totalBlocksCount; i++){
            Block.State blState = Block.State.FREE;
            int offset = i * this.blockSize;
            Range range = new Range(offset, offset + GetBlockSize(i) - 1);
            String key = Integer.toString(i);
            // Ids missing from "blocks" stay FREE; a present id is turned back into a state from
            // its stored ordinal.
            if(jsonBlocks.has(key))
                blState = Block.State.getEnum(jsonBlocks.getInt(key));

            Block bl = new Block(i, contentId, range, blState);
            this.blocks.add(bl);
        }
    }

    private void CreateBlocks() throws NumberFormatException {
        this.blocks = new ArrayList<Block>(totalBlocksCount);
        for(int i = 0; i < totalBlocksCount; i++) {
            int offset = i * this.blockSize;
            Range range = new Range(offset, offset + GetBlockSize(i) - 1);
            Block bl = new Block(i, this.contentId, range, Block.State.FREE);
            this.blocks.add(bl);
        }
    }
}
