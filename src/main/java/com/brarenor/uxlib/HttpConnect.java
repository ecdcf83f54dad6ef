/*
 * Sends JSON requests over HttpURLConnection to a base URL given at construction, with the
 * endpoint appended on each call. syncRequest does the whole exchange on the calling thread and
 * returns the parsed reply, or null for a non-200 status. asyncRequest wraps the same call in an
 * AsyncTask, whose worker thread reports through an AsyncRequestCallback. Both paths share only
 * baseURL and the two timeout fields, and every request carries JSON content-type and accept
 * headers.
 */
package com.brarenor.uxlib;

import android.os.AsyncTask;
import android.os.StrictMode;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class HttpConnect {
	
	private static volatile HttpConnect uniqueInstance = null;
	
	String baseURL;
	
	public static final String RMETHOD_GET = "GET";
	public static final String RMETHOD_PUT = "PUT";
	public static final String RMETHOD_POST = "POST";
	public static final String RMETHOD_DELETE = "DELETE";
	
	/**
	 * Seconds, multiplied by 1000 in syncRequest, so 5 gives a 5000 ms connect timeout and a 5000
	 * ms read timeout.
	 */
	int connectTimeoutSec = 5;
	int readTimeoutSec = 5;
	
	
	public interface AsyncRequestCallback {
		void onSuccess(JSONObject json);
		void onError(String message);
	}
	
  /**
   * Worker used by asyncRequest; doInBackground reads its three execute arguments by index, so
   * they must come in the order endpoint, method, body.
   */
  @SuppressWarnings("unused")
private class AsyncRequestTask extends AsyncTask<String, Void, JSONObject> {
	private AsyncRequestCallback resultCallback ; 
    public AsyncRequestTask(AsyncRequestCallback callback) {
       super();
       resultCallback = callback;
    }

    @Override
    protected JSONObject doInBackground(String... params) {
  	  //params[0] :endPoint
      //params[1] :method
      //params[2] :sendData
    	JSONObject sendJson = null;
        // A body that is missing or not valid JSON is only logged; the request still goes out,
        // without a body.
        try {
			if (params[2] != null) sendJson = new JSONObject(params[2]);
		} catch (JSONException e) {
			e.printStackTrace();
		}
  	  JSONObject json = null;
  	  
  	  try
  	  {
  		 json = syncRequest(params[0], params[1], sendJson);
  	  }
  	  catch(Exception e)
  	  {
  		  e.printStackTrace();
  		  // An exception from the request goes to onError with its message and skips onSuccess;
  		  // every callback runs here on the background thread, not in onPostExecute.
  		  resultCallback.onError(e.getMessage()); 
  		  return null;
  	  }
  	  // syncRequest answers a non-200 reply with null.
  	  if (json == null) resultCallback.onError("Connection Error");
  	  else resultCallback.onSuccess(json); 
  	  return (json);	  
    }

    @Override
    protected void onPostExecute(JSONObject result) {
 		
    }
  }
 public HttpConnect(String url) {
	 
	 this.baseURL = url;
	 
 }

	/**
	 * The reply reaches only the callback; this method always returns null right after queuing the
	 * task.
	 */
	public JSONObject asyncRequest(String endPoint, String method, String sendData, AsyncRequestCallback requestCallback) throws Exception {
		
		AsyncRequestTask task = new AsyncRequestTask(requestCallback);
		task.execute(endPoint, method, sendData);
		
        return null;
  }
	
	public JSONObject syncRequest(String endPoint, String method, JSONObject sendJson) throws Exception {

	    // Relaxes StrictMode for the calling thread so that the blocking network calls below are
	    // not rejected when this runs on the main thread.
	    StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
	    StrictMode.setThreadPolicy(policy);
	    
 	  	String urlString = baseURL+endPoint;
	  	HttpURLConnection conn = null;
	    
	    Log.d("GB", "url:"  + urlString);
      // create URL 
	    URL url = new URL(urlString);
	    
      // open http connection
	    conn = (HttpURLConnection) url.openConnection();
	    
	    conn.setRequestMethod(method);
	    conn.setConnectTimeout(connectTimeoutSec*1000);
	    conn.setReadTimeout(readTimeoutSec*1000);
	    conn.setRequestProperty("Cache-Control", "no-cache");
	    conn.setRequestProperty("Content-Type", "application/json");
	    conn.setRequestProperty("Accept", "application/json");
	    conn.setDoInput(true);
      // write JSON request body
	    if(sendJson != null)
	    {
	    	Log.d("GB", "JSON:"  + sendJson.toString());
		    // Output must be enabled before getOutputStream is called; no body is written when
		    // sendJson is null.
		    conn.setDoOutput(true);
	
		    OutputStream os = conn.getOutputStream();
		    os.write(sendJson.toString().getBytes());
		    os.flush();    
	    }
	    
      // get response http header status code
	    
	    int responseCode = conn.getResponseCode();
	    // Any status other than 200, including other 2xx codes, ends with null, and the body is
	    // not read.
	    if (responseCode != HttpURLConnection.HTTP_OK) { 
	    	Log.e("GB", "Connection Error:" + responseCode +"/" + conn.getResponseMessage());
	        return null;
	    }      
		
	    InputStream is = conn.getInputStream();
	    if( is == null )
	    {
	    	Log.e("GB", "Error: InputStream.");
	        return null;
	   	}
		
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		byte[] byteBuffer = new byte[1024];  
		byte[] byteData = null;
		int nLength = 0;
		
	    String response;
	    
		// Reads the whole body in 1024-byte chunks; the bytes are decoded with the platform
		// default charset and must form a JSON object, or the JSONObject constructor throws to the
		// caller.
		while((nLength = is.read(byteBuffer, 0, byteBuffer.length)) != -1) {  
			baos.write(byteBuffer, 0, nLength);  
		}  
		byteData = baos.toByteArray();  
		response = new String(byteData);

	   	return new JSONObject(response);
	
  }
}
