/*
 * Holds one download task's data and saves it to, or reloads it from, a JSON descriptor file whose
 * path comes from the task's MutableDescriptorData. The first constructor rebuilds a task from an
 * existing file, and the second builds a fresh one that exists only in memory until save is
 * called. Both save and load return 0 on success and -7 on any I/O or JSON failure.
 */
package com.DrabeRex.FIDownloader;

import android.content.Context;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class Descriptor {
	public MutableDescriptorData Data = null;

	/**
	 * Throws FileNotFoundException when no descriptor file exists or load fails, and
	 * NullPointerException for a null context; an unparseable "state" string lets
	 * NumberFormatException escape from load.
	 */
	public Descriptor(Context context,
					   String contentId ) throws FileNotFoundException
	{
		LOG.A("Descriptor() "+contentId);

		if (context != null) {
			Data = new MutableDescriptorData(context, contentId);
			File file = new File(Data.GetView().DescriptorPath);
			if(file.exists()) {
				if(load() != 0)
					throw new FileNotFoundException("Unreadable descriptor: " + contentId);
			}
			else{
				throw new FileNotFoundException();//No such file in storage
			}
		}
		else
		{
			//Caller error
			LOG.F("Descriptor() Zero context provided: "+contentId);
			throw new NullPointerException();//Must not be here
		}
	}

	/**
	 * Arguments reach MutableDescriptorData in a different order than they are declared here, with
	 * a size of 0 placed before priority.
	 */
	public Descriptor(Context context,
					   String url,
					   String contentId,
					   String checksum,
					   String headers,
					   String params,
					   int state,
					   int priority) {
		Data = new MutableDescriptorData(context,
										 contentId,
										 checksum,
										 url,
										 headers,
										 params,
										 0,
										 priority,
										 state);
	}

	/**
	 * Replaces the whole file each time; state is written as a string, and load reads it back with
	 * Integer.parseInt.
	 */
	public int save(){
		DescriptorData data = Data.GetView();
		File f = new File(data.DescriptorPath);
		try {
			JSONObject jsonParam = new JSONObject();
			jsonParam.put("content_id", data.ContentId );
			jsonParam.put("checksum", data.Checksum );
			jsonParam.put("URI", data.Url);
			jsonParam.put("headers", data.Headers);
			jsonParam.put("params", data.Params);
			jsonParam.put("ETagDate", data.ETagDate);
			jsonParam.put("size", data.Size);
			jsonParam.put("priority", data.Priority);
			jsonParam.put("state", Integer.toString(data.State));


			byte data_buffer[] = jsonParam.toString().getBytes();
			try {
				FileOutputStream writer = new FileOutputStream(f);
				try {
					writer.write(data_buffer);
				}finally {
					writer.close();
				}
			}
			catch (IOException e) {
				return -7;//File path error
			}

		} catch (JSONException e) {
			return -7;//JSON structure error
		}

		return 0;
	}

	/**
	 * Reads the whole file into a buffer sized from its length, and applies the data only after
	 * every key has parsed, so a missing key returns -7 and leaves Data unchanged.
	 */
	public int load(){

		File f = new File(Data.GetView().DescriptorPath);
		byte[] data = new byte[(int)f.length()];

		try {
			DataInputStream reader = new DataInputStream(new FileInputStream(f));
			try {
				reader.readFully(data);//read
			}finally {
				reader.close();
			}
		}
		catch (IOException e) {
			return -7;//File io error
		}

		try {
			JSONObject jsonParam = new JSONObject(new String(data));
			DescriptorData.Builder builder = new DescriptorData.Builder()
							  .ContentId(jsonParam.getString("content_id"))
							  .Checksum(jsonParam.getString("checksum"))
							  .Url(jsonParam.getString("URI"))
							  .Headers(jsonParam.getString("headers"))
							  .Params(jsonParam.getString("params"))
							  .ETagDate(jsonParam.getString("ETagDate"))
							  .Size(jsonParam.getInt("size"))
							  .Priority(jsonParam.getInt("priority"))
							  .State(Integer.parseInt(jsonParam.getString("state")));
			Data.Apply(builder.Build());
		} catch (JSONException e) {
			return -7;//JSON structure error
		}

		return 0;
	}

	@Override
	public String toString() {
		DescriptorData data = Data.GetView();
		return String.format("Descriptor@%s:%s:%d", data.ContentId, data.Checksum, data.State);
	}
}
