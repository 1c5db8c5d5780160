/*
 * Sends HTTP GET, form-encoded POST and JSON POST requests and returns the reply body as text.
 * Each method builds a fresh client from the timeout constants, runs the request, reads the whole
 * body and then shuts the client's connection manager down. The two POST methods share
 * convertStreamToString for reading. Failures are logged and traced rather than thrown, so callers
 * see them only in the return value: an empty string from httpGet, null from the POST methods.
 */
package cn.garbevan.common;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.ByteArrayBuffer;
import org.apache.http.util.EncodingUtils;
import org.json.JSONObject;

/**
 * Static HTTP helpers. Each call builds its own client with a 5000 ms connect timeout and a 10000
 * ms read timeout, so no connections are shared between calls, and shuts it down once the reply
 * is read.
 */
public class WebUtil {
	public static final String TAG="acme";
	public static final String URL_PREFIX="http://acme.example";
	public static final int HTTP_CONNECTION_TIMEOUT=5000;
	public static final int HTTP_SOCKET_TIMEOUT=10000;
	
	public WebUtil(){
		
	}
	/**
	 * send http get, get return json string
	 */
	public static String httpGet(String geturl){
		// Stays empty unless a 200 reply is fully read, so a non-200 status and any exception both
		// yield an empty string, never null.
		String responseText = "";
		try {
			Util.trace("url:"+geturl);
			Log.d(TAG, geturl);
			HttpGet httpGetRequest = new HttpGet(geturl);
			HttpParams httpParameters = new BasicHttpParams();
			HttpConnectionParams.setConnectionTimeout(httpParameters, HTTP_CONNECTION_TIMEOUT);
			HttpConnectionParams.setSoTimeout(httpParameters, HTTP_SOCKET_TIMEOUT);
			DefaultHttpClient httpClient=new DefaultHttpClient(httpParameters);
			HttpResponse httpResponse = httpClient.execute(httpGetRequest);
			int rc=httpResponse.getStatusLine().getStatusCode();
			Log.d(TAG,"http get status code:"+rc);
			Util.trace("return:"+"http get status code:"+rc);
			// Only status 200 reads the body; any other code, including other 2xx codes such as
			// 201 or 204, leaves responseText empty.
			if (rc == 200){
				HttpEntity entity = httpResponse.getEntity();
				InputStream is = entity.getContent();
				BufferedInputStream bis = new BufferedInputStream(is);
				// Bytes are collected one at a time into a buffer that starts at 32 and grows, and
				// the body is decoded only after all of it is read, so multi-byte UTF-8 characters
				// are never split.
				ByteArrayBuffer baf = new ByteArrayBuffer(32);
				int current = 0;
				while ((current = bis.read()) != -1) {
					baf.append((byte) current);
				}
				responseText = EncodingUtils.getString(baf.toByteArray(), "UTF-8");
				Util.trace("result:"+responseText);
				bis.close();
				is.close();
				Log.i(TAG,responseText);
			}
			httpClient.getConnectionManager().shutdown();
		} catch (Exception ex) {
			ex.printStackTrace();
			Log.e(TAG,ex.toString());
			Util.trace("exception:"+ex);
		}
		return responseText;
	}
	/**
	 * Sends data as a UTF-8 form-encoded body and returns the reply body for any status code, so
	 * an error page also comes back as text. Any exception, including one from a null data map, is
	 * logged and becomes null.
	 */
	public static String httpPost(String posturl,Map<String, String> data){
		try{
			HttpParams httpParameters = new BasicHttpParams();
			HttpConnectionParams.setConnectionTimeout(httpParameters, HTTP_CONNECTION_TIMEOUT);
			HttpConnectionParams.setSoTimeout(httpParameters, HTTP_SOCKET_TIMEOUT);
			DefaultHttpClient httpClient=new DefaultHttpClient(httpParameters);
			HttpPost httpPost=new HttpPost(posturl);
			ArrayList<BasicNameValuePair> postData=new ArrayList<BasicNameValuePair>();
			for(Map.Entry<String, String> p:data.entrySet()){
				postData.add(new BasicNameValuePair(p.getKey(),p.getValue()));
			}
			UrlEncodedFormEntity entity=new UrlEncodedFormEntity(postData,HTTP.UTF_8);
			httpPost.setEntity(entity);
			HttpResponse httpResponse = httpClient.execute(httpPost);
			Log.d(TAG,"http post status code:"+httpResponse.getStatusLine().getStatusCode());
			Util.trace("return:"+"http post status code:"+httpResponse.getStatusLine().getStatusCode());
			HttpEntity httpEntity = httpResponse.getEntity(); 
			InputStream is = httpEntity.getContent();
			// The body is read before shutdown because shutting down the connection manager would
			// end the stream.
			String res=convertStreamToString(is);
			httpClient.getConnectionManager().shutdown();
			Log.i(TAG,res);
			Util.trace("response:"+res);
			return res;
		}
		catch (Exception ex) {
			ex.printStackTrace();
			Log.e(TAG,ex.toString());
			Util.trace("exception:"+ex);
		}
		return null;
	}
	/**
	 * post with json
	 */
	public static String httpPostJSON(String posturl,JSONObject data){
		try{
			HttpParams httpParameters = new BasicHttpParams();
			HttpConnectionParams.setConnectionTimeout(httpParameters, HTTP_CONNECTION_TIMEOUT);
			HttpConnectionParams.setSoTimeout(httpParameters, HTTP_SOCKET_TIMEOUT);
			DefaultHttpClient httpClient=new DefaultHttpClient(httpParameters);
			HttpPost httpPost=new HttpPost(posturl);
			StringEntity se=new StringEntity(data.toString(),HTTP.UTF_8);
			se.setContentType("application/json");
			httpPost.setEntity(se);
			HttpResponse httpResponse = httpClient.execute(httpPost);
			Log.d(TAG,"http post status code:"+httpResponse.getStatusLine().getStatusCode());
			Util.trace("return:"+"http post status code:"+httpResponse.getStatusLine().getStatusCode());
			HttpEntity httpEntity = httpResponse.getEntity(); 
			InputStream is = httpEntity.getContent();
			String res=convertStreamToString(is);
			httpClient.getConnectionManager().shutdown();
			Log.i(TAG,res);
			Util.trace("response:"+res);
			return res;
		}
		catch (Exception ex) {
			ex.printStackTrace();
			Log.e(TAG,ex.toString());
			Util.trace("exception:"+ex);
		}
		return null;
	}
	
	/**
	 * Reads line by line and joins the lines with \n, so \r\n endings become \n and non-empty text
	 * always ends with a newline; for example "a\r\nb" becomes "a\nb\n". The reader uses the
	 * platform default charset, not the UTF-8 that httpGet uses. If reading fails midway, the text
	 * read so far is returned, and the stream is closed in every case.
	 */
	private static String convertStreamToString(InputStream is) {
		BufferedReader reader = new BufferedReader(new InputStreamReader(is), 1024);
		StringBuilder sb = new StringBuilder();
		String line = null;
		try {
			while ((line = reader.readLine()) != null) {
				sb.append(line + "\n");
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				is.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return sb.toString();
	}
}
