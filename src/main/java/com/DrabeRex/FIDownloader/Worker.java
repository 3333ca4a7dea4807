/*
 * Downloads one block of a task over HTTP, running the request on a reusable background thread.
 * startDownload passes the task's URI, headers, timeouts, credentials and cookie map to getBlock.
 * getBlock builds a SyncHttpClient with Range, Cookie, auth and custom headers, then hands it to
 * RequestThread, which polls for work and runs the blocking GET. The response handler fills the
 * current Resource and the block's data, merges Set-Cookie values back into the task's map, and
 * tracks percent progress. Callers poll isFinished, isError, isTimeOut and getProgress. Results
 * from stale requests are dropped twice, once by the thread's request counter and once by identity
 * checks on resource and block.
 */
package com.DrabeRex.FIDownloader;

import android.content.Context;
import android.os.Looper;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.SyncHttpClient;

import cz.msebera.android.httpclient.Header;

import java.net.HttpCookie;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

public class Worker {

	/**
	 * Must be set through setBlock before startDownload, because both startDownload and getBlock
	 * dereference it.
	 */
	private Block block = null;
	/**
	 * Percent from 0 to 100, written from the HTTP callback and read by polling callers; cancel
	 * resets it to 0.
	 */
	private volatile int progress = 0;
	/**
	 * Absolute deadline in milliseconds; 0 means none was set, so isTimeOut stays false.
	 */
	private long endTime = 0;
    /**
     * Replaced by a fresh Resource on each getBlock, and the handlers compare against it to drop
     * results of earlier requests.
     */
    public Resource resource = null;
	RequestThread requestThread = null;
    private static final int HTTP_ERROR_UNAUTHORIZED = 401;
    private static final int HTTP_ERROR_FORBIDDEN = 403;
	
	public enum State {
	    FREE,
	    WORK,
	}
	
	public State state = State.FREE;

	public Block getBlock() {
		return block;
	}

	public int setBlock(Block block) {
		this.block = block;
		return 0;
	}

	/**
	 * While true, onFailure sends no error callback and leaves resource.isError and the block data
	 * untouched.
	 */
	private volatile boolean lostConnection = false;

	public void setConnectionLostStatus(boolean lost)
	{
		// Will be called from other thread - need to be atomic
		lostConnection = lost;
	}

	/**
	 * Returns false only for a null task. True means the request was queued, and the result
	 * arrives later through the handler.
	 */
	public boolean startDownload(final Context context, final Task task)
	{
		LOG.A("startDownload() " + block.getContentId());

		if (task != null){
			getBlock(context, task.URI, task.headers, task.parameters.netTimeout,
                    task.parameters.blockTimeout, task.parameters.user, task.parameters.password, task.getCookies());
		} else {
			LOG.E("Failed to start new task: " + block.getContentId());
			return false;
		}

		return true;
	}

	/**
	 * Returns -1 when no block is assigned, otherwise the registry's result.
	 */
	public int ReleaseBlock(final Context context)
	{
		if (block == null)
			return -1;
			
		return DownloadInfoRegistry.getInstance(context).ReleaseBlock(block.getContentId(), block.getId());
	}
	/**
	 * Returns -1 when no block is assigned, otherwise the registry's result.
	 */
	public int CompleteBlock(final Context context)
	{
		if (block == null)
			return -1;
			
		return DownloadInfoRegistry.getInstance(context).CompleteBlock(block.getContentId(), block.getId());
	}
	/**
	 * Reads the field once so a concurrent cancel cannot null it between the check and the call;
	 * an idle but live thread counts as finished.
	 */
	public boolean isFinished(){
		RequestThread thread = requestThread;
		return  thread == null || !thread.isBusy();
	}
	
	public int getProgress(){
		return progress;
	}

    /**
     * Copies the field to a local so the null check and the read see the same object.
     */
    public boolean isError(){
        Resource current = resource;
        if (current != null)
            return current.isError;
        else
            return false;
    }

	public boolean isTimeOut(){
		if(endTime > 0 && endTime < System.currentTimeMillis())
			return true;
		else
			return false;
	}

	/**
	 * Having no block counts as removed.
	 */
	public boolean isTaskRemoved(){
		Block current = block;
		if(current != null)
			return current.markedForRemove;
		else
			return true;
	}


    /**
     * One thread is kept per worker and reused across blocks. beginTask publishes the request
     * fields and sets the volatile isWorking last, so the polling loop sees them complete. Both
     * beginTask and interrupt bump requestsCounter, which makes callbacks carrying an older
     * captured id stale.
     */
    public class RequestThread extends Thread
    {
        private static final int IDLE_SLEEP = 100;
        /**
         * After 10000 sleeps of 100 ms, about 1000 seconds, the counter resets and polling
         * continues, so idleness alone never ends the thread.
         */
        private static final int IDLE_COUNTER = 10000;
        private static final String ThreadNameMask = "FIDwnldr-";

        private Context context = null;
        private SyncHttpClient httpClient = null;
        private String URI = null;
        private AsyncHttpResponseHandler handler = null;
        private volatile boolean isWorking = false;
        private final AtomicLong requestsCounter = new AtomicLong(0);

        RequestThread(Context ctx)
        {
            this.context = ctx;
        }

        @Override
        public void interrupt()
        {
            // The counter is bumped before interrupting so callbacks of the in-flight request are
            // already stale when the interrupt lands.
            requestsCounter.incrementAndGet();
            super.interrupt();
        }

        private long GetRequestsCounter()
        {
            return requestsCounter.get();
        }

        public void beginTask(final SyncHttpClient httpClient_, final String URI_, final AsyncHttpResponseHandler handler_)
        {
            LOG.A("RequestThread: beginTask " + getId());
            requestsCounter.incrementAndGet();
            httpClient = httpClient_;
            URI = URI_;
            handler = handler_;
            // Written last, after the fields the run loop reads.
            isWorking = true;
        }

        public boolean isBusy()
        {
            return isWorking;
        }

        @Override
        public void run()
        {
            LOG.A("RequestThread: started " + getId());

            Looper.prepare();

            try
            {
                setName(ThreadNameMask + getId());

                int sleepCounter = IDLE_COUNTER;
                while (true)
                {
                    // Poll until a task arrives.
                    while (sleepCounter > 0 && !isWorking)
                    {
                        Thread.sleep(IDLE_SLEEP);
                        --sleepCounter;
                    }

                    sleepCounter = IDLE_COUNTER;

                    // The idle period ended without work, so polling starts again.
                    if (!isWorking)
                    {
                        continue;
                    }

                    // isInterrupted does not clear the flag, so the next Thread.sleep in the
                    // polling loop throws and ends the thread.
                    if (Thread.currentThread().isInterrupted())
                    {
                        isWorking = false;
                        continue;
                    }

                    // Buffer all fields to avoid resetting fields before real callback.
                    final SyncHttpClient httpClient_ = httpClient;
                    final String URI_ = URI;
                    final AsyncHttpResponseHandler aHandler = handler;

                    if (httpClient_ == null || URI_ == null || aHandler == null)
                    {
                        LOG.E("RequestThread: missing task fields; skipping");
                        isWorking = false;
                        continue;
                    }

                    // We need to protect from the delayed callbacks from old requests.
                    // So, we count requests and ignore those, which became outdated at the callback time.
                    final long currentRequestId = GetRequestsCounter();

                    AsyncHttpResponseHandler responseHandler = new AsyncHttpResponseHandler(true)
                    {
                        @Override
                        public void onSuccess(int statusCode, Header[] headers, byte[] binaryData)
                        {
                            if (currentRequestId == GetRequestsCounter() && !Thread.currentThread().isInterrupted())
                            {
                                aHandler.onSuccess(statusCode, headers, binaryData);
                            }
                            else
                            {
                                LOG.A("RequestThread: Ignoring response for outdated request: " + currentRequestId);
                            }
                        }

                        @Override
                        public void onProgress(long bytesWritten, long totalSize)
                        {
                            if (currentRequestId == GetRequestsCounter() && !Thread.currentThread().isInterrupted())
                            {
                                aHandler.onProgress(bytesWritten, totalSize);
                            }
                            else
                            {
                                LOG.A("RequestThread: Ignoring response for outdated request: " + currentRequestId);
                            }
                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error)
                        {
                            if (currentRequestId == GetRequestsCounter() && !Thread.currentThread().isInterrupted())
                            {
                                aHandler.onFailure(statusCode, headers, responseBody, error);
                            }
                            else
                            {
                                LOG.A("RequestThread: Ignoring error for outdated request: " + currentRequestId);
                            }
                        }
                    };

                    LOG.A("RequestThread: get " + getId() + " requestId: " + currentRequestId);

                    try
                    {
                        // SyncHttpClient runs the request on this thread and calls the handler
                        // before returning, so isWorking is cleared only after the callbacks.
                        httpClient_.get(context, URI_, responseHandler);
                        LOG.A("RequestThread: finished " + getId());
                    }
                    catch (RuntimeException ex)
                    {
                        LOG.A("RequestThread: threw an exception " + getId());
                    }
                    finally
                    {
                        isWorking = false;
                    }
                }
            }
            catch (InterruptedException ex)
            {
                LOG.A("RequestThread: interrupted " + getId());
                Thread.currentThread().interrupt();
            }
            finally
            {
                isWorking = false;
            }
        }
    }

    /**
     * Matches names case-insensitively and returns every matching value in header order.
     */
    private static ArrayList<String> fetchHeaderFields(Header[] headers, String fieldName)
    {
        fieldName = fieldName.toLowerCase();
        ArrayList<String> ret = new ArrayList<String>();

        for (Header header : headers)
        {
            if (header.getName().toLowerCase().equals(fieldName))
            {
                ret.add(header.getValue());
            }
        }

        return ret;
    }

    private static String fetchSingleField(Header[] headers, String fieldName)
    {
        ArrayList<String> headerFields = fetchHeaderFields(headers, fieldName);
        // Returns the first match, or an empty string when the header is absent.
        return headerFields.size() > 0 ? headerFields.get(0) : "";
    }

    private static void addHeaders(AsyncHttpClient asyncClient, String headers)
    {
        if(headers == null || headers.equals(""))
            return;

        LOG.A("Custom headers: [" + headers + "]");

        // Lines split on LF or CRLF, and each is split on a colon followed by whitespace. "X-A: b"
        // adds X-A with value b, while "X-A:b" has no match and is skipped. "X-A: b: c" keeps only
        // b.
        String[] headersList = headers.split("\\r?\\n");

        for (String combined : headersList)
        {
            String headerInfo[] = combined.split(":\\s+");
            if (headerInfo.length > 1)
                asyncClient.addHeader(headerInfo[0], headerInfo[1]);
        }
    }

    /**
     * Each Set-Cookie value may hold several cookies. A later cookie with the same name overwrites
     * the stored value, and values HttpCookie cannot parse are skipped.
     */
    private static void fetchCookies(Header[] headers, HashMap<String, String> cookies)
    {
        ArrayList<String> headerFields = fetchHeaderFields(headers, "Set-Cookie");
        LOG.A("Cookies fetched size() " + headerFields.size());

        for (String field : headerFields)
        {
            // Cookie values are session secrets and are kept out of the log.
            LOG.A("Parsing cookie");
            try {
                for (HttpCookie cookie : HttpCookie.parse(field)) {
                    LOG.A("Adding cookie: [" + cookie.getName() + "]");
                    cookies.put(cookie.getName(), cookie.getValue());
                }
            }
            catch(IllegalArgumentException ex) {
                LOG.A("Failed to parse cookie");
            }
        }
    }
	/**
	 * user and password must be non-null. The stored cookies are sent in one Cookie header.
	 */
	private void getBlock(final Context context, final String URI,
					String headers, int timeOut, int blockTimeOut, String user, String password, final HashMap<String, String> cookies)
	{
		// cookies must be non-null; Task.getCookies guarantees that.
		LOG.A("Worker:get() " + URI + " " + block.getRange() + " cookies_store size = " + cookies.size());

		// Clean memory
		block.data = null;

        SyncHttpClient client = new SyncHttpClient();
        client.setTimeout(timeOut);
		// For example, a blockTimeOut of 30000 sets the deadline 30 seconds from now.
		endTime = System.currentTimeMillis() + blockTimeOut;

        // Set basic authorization
        if (user.length() > 0 && password.length() > 0)
        	client.setBasicAuth(user,password);

		// Set range headers to request.
        if (block.getRange() != null) {
            client.addHeader("Range", block.getRange().toString());
        }

		// Add cookies from store, all in one header: the client keeps one value per header name
        StringBuilder cookieHeader = new StringBuilder();
        for (Map.Entry<String, String> entry : cookies.entrySet()) {
            // For example, a map holding a=1 and b=2 gives "a=1; b=2", in whatever order the
            // HashMap iterates.
            cookieHeader.append(cookieHeader.length() > 0 ? "; " : "").append(entry.getKey() + "=" + entry.getValue());
        }
        if (cookieHeader.length() > 0)
            client.addHeader("Cookie", cookieHeader.toString());

        addHeaders(client, headers);

        // Stored in the field and captured here, so a later getBlock that replaces resource or
        // block makes this handler ignore its own results.
        final Resource targetResource = resource = new Resource();
        final Block targetBlock = block;

        AsyncHttpResponseHandler responseHandler = new AsyncHttpResponseHandler(true)
        {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody)
            {
				if (targetResource == resource && targetBlock == block)
				{
					LOG.A("Thread " + Thread.currentThread().getId() + " Success!!! = " +
							responseBody.length);

					// Remember cookies in store
					fetchCookies(headers, cookies);
					LOG.A("get:cookie_store success size = " + cookies.size());

					// Parse out headers fields
					targetResource.eTag = Worker.fetchSingleField(headers, "etag");
					targetResource.lastModified = Worker.fetchSingleField(headers, "last-modified");
					targetResource.lastCode = statusCode;

					if (targetBlock != null)
						targetBlock.data = responseBody;
					else
					{
						LOG.E("Can't write data because block is null!");
						targetResource.isError = true;
					}
				}
            }

            @Override
            public void onProgress(long bytesWritten, long totalSize)
            {
                // Example: 512 of 2048 bytes gives 25. An unknown total (0 or -1) gives 0.
                progress = totalSize > 0 ? (int) (bytesWritten * 100.0f / totalSize) : 0;
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error)
            {
            	// A failure for an outdated request changes nothing.
            	if (targetResource != resource || targetBlock != block)
				{
					return;
				}

				if (!lostConnection)
				{
					if (targetBlock != null)
					{
						// Release memory
						targetBlock.data = null;
					}

					LOG.E("Thread " + Thread.currentThread().getId() +
							" Failure " + statusCode + " length " + (responseBody != null ? responseBody.length : -1));

					if (headers != null)
					{
						for (Header header : headers)
						{
							LOG.E(header.getName() + ": " + header.getValue());
						}
					}

					targetResource.lastCode = statusCode;
					targetResource.isError = true;

                    // A 401 or 403 status is reported as -5 and any other failure as -10.
                    int err = Worker.isBasicAuthError(targetResource.lastCode) ? -5 : -10;

					TableValue msg = new TableValue();
					TableValuePair tvp = new TableValuePair("content_id", targetBlock != null ? targetBlock.getContentId() : "");
					msg.Table.add(tvp);
					tvp = new TableValuePair("code", Integer.toString(targetResource.lastCode));
					msg.Table.add(tvp);

					DownloadService.callback(CallBackType.ERROR, err, msg);
				}

            }
        };

		// A busy thread is interrupted and dropped, and a replacement is started below. An idle
		// live thread makes cancel return early, so it is reused. A dead thread is dropped.
		cancel();

		if (requestThread == null)
        {
            requestThread = new RequestThread(context);
            requestThread.start();
        }

        requestThread.beginTask(client, URI, responseHandler);
	}

	public void cancel()
	{
		progress = 0;
		if (requestThread != null)
		{
	        if (requestThread.isBusy())
	        {
	            requestThread.interrupt();
	        }
	        else if (requestThread.isAlive())
	        {
	            // Keeps the idle thread so the next beginTask reuses it.
	            return;
	        }

            requestThread = null;
        }
	}

    public static boolean isBasicAuthError(int status)
    {
        return (HTTP_ERROR_UNAUTHORIZED == status || HTTP_ERROR_FORBIDDEN == status);
    }
}
