/*
 * Runs HEAD requests one at a time on a single background thread and routes each result either to
 * an outside callback or to a download task. Callers queue requests with addHeadRequest and must
 * then call update repeatedly: each update hands at most one queued request to the worker thread,
 * and only when that thread is idle. The thread polls its volatile isWorking flag, runs the
 * blocking request, and clears the flag when the response handler has finished. The public state
 * field is recomputed after every enqueue and every update, so it is only as current as the last
 * of those calls.
 */
package com.DrabeRex.FIDownloader;

import android.content.Context;
import android.os.Looper;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.SyncHttpClient;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.message.BasicHeader;

import java.net.HttpCookie;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

// Performs queued HEAD requests on a worker thread
public class CommonWorker {
	/**
	 * One client built in the constructor; its timeout and basic-auth settings are shared by every
	 * worker thread that gets created.
	 */
	SyncHttpClient httpClient = null;


	public enum SourceType {
		OUTER,//Result goes directly to the outer callback
		TASK//Result goes to DownloadService.onTaskHeadResponse
	}

	/**
	 * One queued request; custom_headers is raw text with one "Name: value" per line, parsed by
	 * convertToHeaders.
	 */
	public class HeadRequestData {
		public String content_id;
		public String url;
		public String custom_headers;
		public SourceType source_type;
		HeadRequestData(final String _content_id,
							 final String _url,
							 final String _custom_headers,
							 final SourceType _source_type)
		{
			content_id = _content_id;
			url = _url;
			custom_headers = _custom_headers;
			source_type = _source_type;
		}
	}

	public class CommonWorkerThread extends Thread {
		private Context context = null;
		private SyncHttpClient httpClient = null;

		private HeadRequestData headRequestData = null;

		/**
		 * One idle pass lasts at most IDLE_COUNTER * IDLE_SLEEP = 10000 * 100 ms, about 1000 s,
		 * after which the outer loop simply starts another pass.
		 */
		private static final int IDLE_COUNTER = 10000;
		private static final int IDLE_SLEEP = 100;
		private static final String ThreadNameMask = "FIDwnldr-";

		/**
		 * Written by the dispatching thread in setHeadRequest and by this thread in run; being
		 * volatile, the headRequestData written just before it is also visible to run.
		 */
		private volatile boolean isWorking = false;

		CommonWorkerThread(Context _context, SyncHttpClient _httpClient)
		{
			context = _context;
			httpClient = _httpClient;
		}

		/**
		 * The client is synchronous, so head returns only after onSuccess or onFailure has run on
		 * this thread; run clears isWorking afterwards, which keeps the result delivered before
		 * the thread looks free.
		 */
		private void sendHeadRequest() {
			Header[] headerList = convertToHeaders(headRequestData.custom_headers);

			LOG.M("#HEAD: Send Request");
			httpClient.head(context,
					headRequestData.url,
					headerList,
					null,//RequestParams
					new AsyncHttpResponseHandler() {
						@Override
						public void onSuccess(final int lastCode, final Header[] headers, final byte[] responseBody) {
							LOG.A("#HEAD:onSuccess");
							// OUTER success reports code 0 with a table {content_id, headers:
							// {name: value, ...}}; a null header array gives an empty headers
							// sub-table.
							if(headRequestData.source_type == SourceType.OUTER) {
								TableValue tv = new TableValue();
								TableValuePair contentIdTableValuePair = new TableValuePair("content_id", headRequestData.content_id);
								tv.Table.add(contentIdTableValuePair);

								TableValue headersSubTableValue = new TableValue();
								if(headers != null) {
									for (final Header head : headers) {
										TableValuePair headerValuePair = new TableValuePair(head.getName(), head.getValue());
										headersSubTableValue.Table.add(headerValuePair);
									}
								}

								TableValuePair headersValuePair = new TableValuePair("headers", headersSubTableValue);
								tv.Table.add(headersValuePair);

								DownloadService.callback(CallBackType.HEAD, 0, tv);
							} else if(headRequestData.source_type == SourceType.TASK){
								// TASK success fills a Resource from case-insensitive header
								// lookups; a content-length that is missing or no int gives size 0.
								Resource resource = new Resource();
								HashMap<String, String> cookies = new HashMap<>();
								fetchCookies(headers, cookies);
								String size = fetchSingleField(headers, "content-length");
								try {
									resource.size = (size.length() > 0) ? Integer.parseInt(size) : 0;
								} catch (NumberFormatException e) {
									resource.size = 0;
								}
								resource.eTag = fetchSingleField(headers, "etag");
								resource.lastModified = fetchSingleField(headers, "last-modified");

								resource.lastCode = lastCode;

								DownloadService.onTaskHeadResponse(headRequestData.content_id, resource, cookies);
							}
						}

						@Override
						public void onFailure(final int statusCode, final Header[] headers, final byte[] responseBody, final Throwable error) {
							LOG.E("#HEAD:onFail "+statusCode);
							// OUTER failure reports code 1 with {content_id, code}, and no
							// response headers are passed on.
							if(headRequestData.source_type == SourceType.OUTER){
								TableValue tv = new TableValue();
								TableValuePair contentIdTableValuePair = new TableValuePair("content_id", headRequestData.content_id);
								tv.Table.add(contentIdTableValuePair);
								TableValuePair codeValuePair = new TableValuePair("code", String.valueOf(statusCode));
								tv.Table.add(codeValuePair);

								DownloadService.callback(CallBackType.HEAD, 1, tv);
							} else if(headRequestData.source_type == SourceType.TASK){
								// TASK failure always sends an empty cookie map and a Resource
								// marked as an error.
								Resource resource = new Resource();
								HashMap<String, String> cookies = new HashMap<>();

								resource.isError = true;// request failed
								resource.lastCode = statusCode;

								DownloadService.onTaskHeadResponse(headRequestData.content_id, resource, cookies);
							}
						}
					});
		}

		/**
		 * Must be the last step of a dispatch: isWorking is set after the request data so the
		 * polling loop never sees the flag without the data.
		 */
		public void setHeadRequest(HeadRequestData _headRequestData)
		{
			LOG.A("CommonWorkerThread setHeadRequest "+getId());
			headRequestData = _headRequestData;
			isWorking = true;
		}

		public boolean isBusy() { return isWorking;}

		@Override
		public void run(){
			LOG.A("CommonWorkerThread started "+getId());
			// Gives this thread a Looper, which the response handlers created in sendHeadRequest
			// can look up when they are constructed.
			Looper.prepare();

			try {
				this.setName(ThreadNameMask+getId());

				while(true)
				{
					// idle until a request is set
					for(int i=IDLE_COUNTER; (i > 0 && !isWorking); --i)
					{
						sleep(IDLE_SLEEP);
					}

					if(isWorking) {
						LOG.A("CommonWorkerThread head " + getId());
						sendHeadRequest();
						LOG.A("CommonWorkerThread finished " + getId());
						isWorking = false;
					}
				}
			}
			catch (InterruptedException e) {
				LOG.A("CommonWorkerThread finished due to InterruptedException "+getId());
			} finally {
				isWorking = false;
			}
		}
	}

	private CommonWorkerThread workerThread = null;

	public enum State {
		FREE,// worker has no running or queued request
		WORK // worker has a running or queued request
	}

	/**
	 * FREE only when no thread is busy and the queue is empty; see updateState.
	 */
	public volatile State state = State.FREE;

	private ConcurrentLinkedQueue<HeadRequestData> headRequestsData = new ConcurrentLinkedQueue<>();

	/**
	 * Basic auth is set only when both login and password are non-empty; either string being null
	 * throws here.
	 */
	CommonWorker(final int socketTimeoutMs, final String login, final String password){

		// Set up the HTTP object for head requests.
		httpClient = new SyncHttpClient();
		httpClient.setTimeout(socketTimeoutMs);
		if(login.length() > 0 && password.length() > 0)
			httpClient.setBasicAuth(login, password);
	}

	/**
	 * Lines without a colon followed by whitespace are skipped; e.g. "A: 1\nfoo\nB: 2" fills 2 of
	 * 3 slots and copyOf trims the array to 2. Null or "" input returns null, not an empty array.
	 */
	private Header[] convertToHeaders(String _headers)
	{
		if(_headers != null && !_headers.equals("")) {
			//Split string
			String[] HeaderFields = _headers.split("\\r?\\n");
			Header[] headerList = new Header[HeaderFields.length];
			int i = 0;
			for (String h : HeaderFields) {
				String[] values = h.split(":\\s+");
				if (values.length > 1) {
					headerList[i++] = new BasicHeader(values[0], values[1]);
				}
			}
			// drop the slots of lines that were not headers
			return Arrays.copyOf(headerList, i);
		}
		else
			return null;
	}

	/**
	 * Matches names case-insensitively and keeps every value in header order; a null header array
	 * gives an empty list.
	 */
	private static ArrayList<String> fetchHeaderFields(final Header[] headerList, final String field_name)
	{
		String fn = field_name.toLowerCase();
		ArrayList<String> values = new ArrayList<>();
		if(headerList != null) {
			for (Header header : headerList) {
				if (header.getName().toLowerCase().equals(fn)) {
					values.add( header.getValue());
				}
			}
		}
		return values;
	}

	/**
	 * Returns the first matching value, or "" when the header is absent.
	 */
	private static String fetchSingleField(final Header[] headerList, final String field_name)
	{
		ArrayList<String> values = fetchHeaderFields(headerList, field_name);
		if(values.size() > 0) {
			return values.get(0);
		}
		else
			return "";
	}

	/**
	 * Every Set-Cookie header may hold several cookies; a later cookie with the same name
	 * overwrites an earlier one in the map, and a header that HttpCookie cannot parse is logged
	 * and skipped.
	 */
	private static void fetchCookies(final Header[] headerList, HashMap<String,String> cookies)
	{
		ArrayList<String> set_cookie = fetchHeaderFields(headerList, "Set-Cookie");
		LOG.A("Cookies fetched size() "+ set_cookie.size());
		for(String cookie_header : set_cookie)
		{
			LOG.A("Parsing cookie");

			try{
				for(HttpCookie cookie : HttpCookie.parse(cookie_header))
				{
					LOG.A("Adding cookie: ["+cookie.getName()+"]");
					cookies.put(cookie.getName(), cookie.getValue());
				}
			}
			catch (IllegalArgumentException e) {
				LOG.A("Failed to parse cookie");
			}
		}
	}

	//Common tasks
	private boolean isThreadBusy(){
		if(workerThread == null || !workerThread.isBusy())
			return false;
		else
			return true;
	}

	private void updateState()
	{
		if(!isThreadBusy() && headRequestsData.isEmpty())
		{
			state = State.FREE;//Worker is free
			LOG.M("#HEAD: Update state: FREE");
		}
		else{
			state = State.WORK;//Worker is busy
			LOG.M("#HEAD: Update state: WORK. Thread busy: " + isThreadBusy());
		}
	}

	/**
	 * A busy thread is interrupted and dropped; an idle live thread is kept, so the early return
	 * lets it be reused; a dead thread is dropped so startThread builds a new one.
	 */
	private void cancelThread() {
		if(workerThread != null){
			//Cancel task. Stop the item.

			if (workerThread.isBusy()) {
				workerThread.interrupt();// task will be interrupted by exception
			}
			else
			{
				if(workerThread.isAlive())
					return;
			}

			workerThread = null;
		}
	}

	private void startThread(Context context ){
		if( workerThread == null )
		{
			workerThread = new CommonWorkerThread(context,
					httpClient);
			workerThread.start();//Idles until setHeadRequest() is called
		}
		//State will be updated outside
	}

	/**
	 * Called only from update when no thread is busy, so cancelThread normally keeps the idle
	 * thread and startThread does nothing.
	 */
	private void setHeadRequestToThread(Context context, HeadRequestData headRequestData){
		LOG.M("#HEAD: setHeadRequestToThread");
		cancelThread();//In case there is some old thread
		startThread(context);
		workerThread.setHeadRequest(headRequestData);
	}

	public void addHeadRequest(	String _content_id,
									  String _url,
									  String _custom_headers,
									  SourceType _source_type)
	{
		headRequestsData.offer(new HeadRequestData(_content_id, _url, _custom_headers, _source_type));
		LOG.M("#HEAD: Add data.");
		updateState();
	}

	/**
	 * Dispatches at most one request per call, so a queue of three needs at least three calls made
	 * after the thread has become free.
	 */
	public void update(Context context)
	{
		LOG.M("#HEAD: Update.");
		if(!isThreadBusy())
		{
			HeadRequestData requestData = headRequestsData.poll();//Remove and return the head of the queue
			if (requestData != null) {
				setHeadRequestToThread(context, requestData);//Will wake up thread
			}
		}
		updateState();
	}

}
