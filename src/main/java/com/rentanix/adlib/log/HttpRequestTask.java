/*
 * Performs one HTTP GET or POST with parameters from a Uri.Builder. The static executeSync returns
 * the body directly, while execute hands the task to TaskQueue and run later reports to an
 * optional Handler. For GET the encoded query is appended to the URL; for POST it is sent as a
 * UTF-8 body to the URL as given. When run finishes, the task removes itself from the queue's
 * running list and lets the queue start the next pending task.
 */
package com.rentanix.adlib.log;

import android.net.Uri;
import android.os.Handler;
import android.os.Message;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * HTTP Request Task
 */
public class HttpRequestTask implements Runnable {

	public static enum HttpMethod { POST, GET };

	/**
	 * Timeouts in milliseconds used by run; values of zero or below fall back to 1000 ms.
	 */
	private int connectTimeout = 0;
	private int readTimeout = 0;

	/**
	 * Set by execute before queuing and read by run, so execute must be called before the task
	 * runs.
	 */
	private String url;
	private Uri.Builder params;
	private HttpMethod method;
	private Handler handler;

    /**
     * Constructor
     */
    public HttpRequestTask() {
	}

    /**
     * Constructor
     */
    public HttpRequestTask(Handler handler) {
		this.handler = handler;
	}

    /**
     * Sync HTTP Request
     */
	public static String executeSync(String serverURL, Uri.Builder uriBuilder, final HttpMethod method) {
		
		// Returns the body lines joined without line breaks on HTTP 200 and an empty string on any
		// other status. It returns null on an exception, on an OutOfMemoryError, or when the
		// method is neither GET nor POST.
		String response = "";
		HttpURLConnection urlConnection = null;
		String queryString = null;
		String requestUrl = "";
		
		try {			
			
			// A builder without parameters yields a null query, so the URL is then used unchanged.
			if(uriBuilder != null && uriBuilder.build() != null) {
				queryString = uriBuilder.build().getEncodedQuery();
			}

			if(queryString != null && !queryString.equals("")) {
				if(serverURL.indexOf("?") > 0) {
					requestUrl = new StringBuilder().append(serverURL).append("&").append(queryString).toString();
				} else {
					requestUrl = new StringBuilder().append(serverURL).append("?").append(queryString).toString();
				}
			} else {
				requestUrl = serverURL;
			}
			
			if(method == HttpMethod.GET)
			{
				urlConnection = (HttpURLConnection) new URL(requestUrl).openConnection();
				urlConnection.setReadTimeout(1000);
				urlConnection.setConnectTimeout(1000);
				urlConnection.setRequestMethod("GET");
			}
			else if(method == HttpMethod.POST)
			{
				// POST connects to serverURL without the query; requestUrl is used here only in
				// the log lines.
				urlConnection = (HttpURLConnection) new URL(serverURL).openConnection();
				urlConnection.setReadTimeout(1000);
				urlConnection.setConnectTimeout(1000);			
				urlConnection.setRequestMethod("POST");
				urlConnection.setDoInput(true);
				urlConnection.setDoOutput(true);

				// The body must be written before getResponseCode below, which completes the
				// request; a null query sends an empty body.
				OutputStream os = urlConnection.getOutputStream();
				BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
				
				if(queryString != null) writer.write(queryString);
				writer.flush();
				writer.close();
				os.close();

			}
			else{
					// Reached for a null method; no connection was opened, so the finally block
					// has nothing to disconnect.
					return null;
			}
			
			int responseCode = urlConnection.getResponseCode();
			
			if(responseCode==HttpURLConnection.HTTP_OK){
				BufferedReader reader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
				String line="";
				while((line=reader.readLine())!=null){
					// Concatenating readLine results drops line separators, so a multi-line body
					// comes back as one line.
					response+=line;
				}
				reader.close();
				urlConnection.disconnect();
				
				AdLogger.getInstance().logDebug(HttpRequestTask.class,
						new StringBuilder("[").append(method).append("]").append("requestURL : ").append(requestUrl)
								.append("\nresponse : ").append(response).toString());
				
			} else {
				response = "";
				urlConnection.disconnect();
				AdLogger.getInstance().logDebug(HttpRequestTask.class, 
						new StringBuilder("[").append(method).append("]").append("requestURL : ").append(requestUrl)
						.append("\nresponseCode : ").append(responseCode).toString());
			}
			
		}catch(Exception e){
			AdLogger.getInstance().logError(HttpRequestTask.class, 
					new StringBuilder("[").append(method).append("]").append("requestURL : ").append(requestUrl)
					.append("\nsyncExecute exception : ").append(e.toString()).toString());
			// Null tells a failure apart from the empty string returned for a non-200 status.
			response = null;
			
		}catch(OutOfMemoryError e){	
			AdLogger.getInstance().logError(HttpRequestTask.class, 
					new StringBuilder("[").append(method).append("]").append("requestURL : ").append(requestUrl)
					.append("\nsyncExecute exception : ").append(e.toString()).toString());
			response = null;
		}finally{
			// Runs even after the explicit disconnects above, and also covers exceptions thrown
			// before them.
			if(urlConnection != null) urlConnection.disconnect();
		}
		return response;
	}

    /**
     * Async HTTP Request
     */
	public final void execute(String serverURL,	Uri.Builder uriBuilder,
			final HttpMethod method) {
		// Stores the request for run and queues it, so the request runs later on a thread started
		// by TaskQueue, not on the caller's thread.
		this.url = serverURL;
		this.params = uriBuilder;
		this.method = method;
		
		TaskQueue.getInstance().enqueue(this);
	}

	@Override
	public void run() {

		// Message what 0 tells the handler the request has started, before any network work.
		if(this.handler != null){
			Message message = Message.obtain(this.handler, 0);
			this.handler.sendMessage(message);
		}
		 
		String response = "";
		HttpURLConnection urlConnection = null;
		String queryString = null;
		String requestUrl = "";
		
		try {			
			
			if(params != null && params.build() != null) {
				queryString = params.build().getEncodedQuery();
			}

			if(queryString != null && !queryString.equals("")) {
				if(url.indexOf("?") > 0) {
					requestUrl = new StringBuilder().append(url).append("&").append(queryString).toString();
				} else {
					requestUrl = new StringBuilder().append(url).append("?").append(queryString).toString();
				}
			} else {
				requestUrl = url;
			}
			
			if(method == HttpMethod.GET)
			{
				urlConnection = (HttpURLConnection) new URL(requestUrl).openConnection();
				// Example: a readTimeout of 0 sets 1000 ms, while 5000 sets 5000 ms.
				if(readTimeout > 0) urlConnection.setReadTimeout(readTimeout);
				else urlConnection.setReadTimeout(1000);
				if(connectTimeout > 0) urlConnection.setConnectTimeout(connectTimeout);
				else urlConnection.setConnectTimeout(1000);
				urlConnection.setRequestMethod("GET");
			}
			else if(method == HttpMethod.POST)
			{
				urlConnection = (HttpURLConnection) new URL(url).openConnection();
				if(readTimeout > 0) urlConnection.setReadTimeout(readTimeout);
				else urlConnection.setReadTimeout(1000);
				if(connectTimeout > 0) urlConnection.setConnectTimeout(connectTimeout);
				else urlConnection.setConnectTimeout(1000);		
				urlConnection.setRequestMethod("POST");
				urlConnection.setDoInput(true);
				urlConnection.setDoOutput(true);

				OutputStream os = urlConnection.getOutputStream();
				BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
				
				if(queryString != null) writer.write(queryString);
				writer.flush();
				writer.close();
				os.close();

			}
			else{
					return;
			}
			
			int responseCode = urlConnection.getResponseCode();
			
			if(responseCode==HttpURLConnection.HTTP_OK){
				BufferedReader reader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
				String line="";
				while((line=reader.readLine())!=null){
					response+=line;
				}
				reader.close();
				urlConnection.disconnect();
				
				AdLogger.getInstance().logDebug(HttpRequestTask.class, 
						new StringBuilder("[").append(method).append("]").append("requestURL : ").append(requestUrl)
						.append("\nresponse : ").append(response).toString());
				
				if(this.handler != null){
					// Message what 2 carries the body; obj holds the joined response string.
					Message message = Message.obtain(this.handler, 2, response);
					this.handler.sendMessage(message);
				}
				
			} else {
				urlConnection.disconnect();
				AdLogger.getInstance().logDebug(HttpRequestTask.class, 
						new StringBuilder("[").append(method).append("]").append("requestURL : ").append(requestUrl)
						.append("\nresponseCode : ").append(responseCode).toString());
				if(this.handler != null){
					// Message what 1 carries a String here but the Throwable itself in the catch
					// blocks below, so handlers must check obj's type.
					Message message = Message.obtain(this.handler, 1, "responseCode:" + responseCode);
					this.handler.sendMessage(message);
				}
			}			
		}catch(Exception e){
			AdLogger.getInstance().logError(HttpRequestTask.class, 
				new StringBuilder("[").append(method).append("]").append("requestURL : ").append(requestUrl)
				.append("\nasyncExecute exception : ").append(e.toString()).toString());
			if(this.handler != null){
				Message message = Message.obtain(this.handler, 1, e);
				this.handler.sendMessage(message);
			}
		}catch(OutOfMemoryError e){	
			AdLogger.getInstance().logError(HttpRequestTask.class, 
				new StringBuilder("[").append(method).append("]").append("requestURL : ").append(requestUrl)
					.append("\nasyncExecute OutOfMemoryError : ").append(e.toString()).toString());
			if(this.handler != null){
				Message message = Message.obtain(this.handler, 1, e);
				this.handler.sendMessage(message);
			}
		}catch(InternalError e){	
			AdLogger.getInstance().logError(HttpRequestTask.class, 
				new StringBuilder("[").append(method).append("]").append("requestURL : ").append(requestUrl)
					.append("\nasyncExecute InternalError : ").append(e.toString()).toString());
			if(this.handler != null){
				Message message = Message.obtain(this.handler, 1, e);
				this.handler.sendMessage(message);
			}
		}finally{
			if(urlConnection != null) urlConnection.disconnect();
		}

		// Removing itself under the queue's lock frees a running slot, and runNext then starts at
		// most one pending task.
		TaskQueue taskQueue = TaskQueue.getInstance();
		synchronized (taskQueue) {
			taskQueue.running.remove(this);
		}

		taskQueue.runNext();
	}
}
