/*
 * Sends and fetches settings data by HTTP POST to a share server. The base address comes from a
 * system property, with a built-in default. share and load each start an AsyncTask and block on
 * get(), so they return only when the request has finished. The tasks report their outcome as
 * codes or sentinel strings, which the public methods turn into exceptions. Both tasks open their
 * request through createConnection, which has already written the POST body, and both disconnect
 * in finally.
 */
package mh.knoedelbart.metronomerous.util;

import android.os.AsyncTask;
import android.util.Base64;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.InvalidParameterException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Calendar;
import java.util.concurrent.ExecutionException;

public class ShareHelper {
	/**
	 * Base URL of the share server. The system property metronomerous.shareUrl points it
	 * elsewhere, e.g. at a local stand-in (stubs/ShareServer.java).
	 */
	public static String getBaseUrl() {
		return System.getProperty("metronomerous.shareUrl", "https://settings-share.example/sharing/");
	}

	/**
	 * Builds a five-character key from an MD5 digest of customKey plus the current time in
	 * milliseconds. The same customKey therefore gives different keys in different milliseconds.
	 */
	public static String generateKey(String customKey){
		String key = null;
		MessageDigest md = null;
		try {
		   md = MessageDigest.getInstance("MD5");
		}
		catch (NoSuchAlgorithmException e) { }
		String text = customKey + Calendar.getInstance().getTimeInMillis();
		byte[] digest = md.digest(text.getBytes());
		// A 16-byte digest encodes to 24 Base64 characters plus a trailing newline with the
		// default flag, so taking five characters is always in range and drops the newline.
		key = Base64.encodeToString(digest, 0);
		// key contains characters that are not allowed in URL, therfore we replace:
		key = key.substring(0, 5)
				.replace('0','a')
				.replace('O','b')
				.replace('l','c')
				.replace('I','d')
				.replace('=','e')
				.replace('+','f')
				.replace('-','g')
				.replace('/','h')
				.replace('!','i')
				.replace('_','j')
				.replace(':','k')
				;
		// Reversing the string means the key can no longer begin with "demo". For example, "demoX"
		// becomes "Xomed".
		if (key.startsWith("demo")) {
			key = new StringBuilder(key).reverse().toString(); //since "Demo" has a special meaning as key
		}
		return key;
	}	
	
	public static int share(String url, String data) throws IOException, ExecutionException, InterruptedException{
		AsyncTask<String, Void, Integer> shareTask = new ShareTask();
		shareTask.execute(new String[]{url, data});
		// get() waits for the background task, so this call blocks the caller until the request
		// ends. Because code 2 becomes an IOException, callers only ever receive 0 or 1.
		int res = shareTask.get();
		//0 = success
		//1 = didn't get OK
		//2 = IOException
		if (res == 2)
			throw new IOException();
		return res;
	}
	
	public static String load(String url, String data, int timeout) throws IOException, ExecutionException, InterruptedException{
		AsyncTask<String, Void, String> loadTask = new LoadTask();
		// The timeout travels as a string because every task parameter is a String, and LoadTask
		// parses it back.
		loadTask.execute(new String[]{url, data, timeout+""});
		String res = loadTask.get();
		// The task reports failures as these sentinel strings. They become exceptions here, so any
		// other value returned is data or an empty string.
		if(res.equals("IOException"))
			throw new IOException();
		else if (res.equals("InvalidParameterException"))
			throw new InvalidParameterException();
		//String is the loaded data, or empty if nothing was returned.
		return res;
	}
	
	
	private static class ShareTask extends AsyncTask<String, Void, Integer> {
		@Override
		protected Integer doInBackground(String... params) {
	        HttpURLConnection con = null;
	        try {
	            String url = params[0];
				con = ShareHelper.createConnection(url, params[1], 2000);
				
		        con.setConnectTimeout(2000);
		        con.setReadTimeout(2000);
				int responseCode = con.getResponseCode();
				
				int result = 1; //Start with didn't get OK
				
				// Success requires both status 200 and a first body line of exactly "OK". Every
				// other response keeps code 1.
				if(responseCode == 200){
					try (BufferedReader read = new BufferedReader( new InputStreamReader(con.getInputStream()))) {
						String line = read.readLine();
						if (line !=null && line.equals("OK")) {
							result = 0; //success
						}
					}
				}
				return result;
			} catch (IOException e) {
				// Any I/O failure while connecting, sending or reading becomes code 2.
				return 2;
			} finally {
				if (con != null) con.disconnect();
			}
		}
	}
	
	private static class LoadTask extends AsyncTask<String,Void, String> {
		protected String doInBackground(String... params) {
			HttpURLConnection con = null;
			try {
				int timeout = Integer.parseInt(params[2]);
				con = ShareHelper.createConnection(params[0], params[1], timeout);
				int responseCode = con.getResponseCode();
				String result="";
				if(responseCode == 200){
					try (BufferedReader read = new BufferedReader(new InputStreamReader(con.getInputStream(),"UTF8"))) {
						String line = read.readLine();
						if (line !=null) {
							// Data follows only when the first line is 3 characters long and
							// contains "OK". The lines after it are joined with their line breaks
							// removed.
							if ((line.length() == 3) && line.contains("OK")){
								//response is multi line, since may be one of
								//"OK","<null>","OK<LF>{SETTINGS-XML}"
								StringBuffer buffer = new StringBuffer();
								while ((line = read.readLine()) != null) {
									buffer.append(line);
								}
								line = buffer.toString();
								// An empty body after the status line leaves the result as the
								// empty string.
								if(line!=null && line.length()>0){
									result = line;
								}
							}
							else if (line.contains("FAIL")){
								result = "InvalidParameterException";
							}
						}
					}
				}
				// A non-200 status, or a first line matching neither case, returns the empty
				// string.
				return result;
			} catch(IOException e){return "IOException";}
			finally { if (con != null) con.disconnect(); }
		}
	}

	
	/**
	 * Opens a POST connection with the given connect and read timeout and writes data as the body,
	 * encoded with the platform default charset. The request is already sent when this returns.
	 * The caller reads the response and must disconnect.
	 */
	private static HttpURLConnection createConnection( String url, String data, int timeout) throws IOException {
		URL obj = new URL(url);
        HttpURLConnection con = (HttpURLConnection) obj.openConnection();
 
        con.setConnectTimeout(timeout);
        con.setReadTimeout(timeout);

        //add request header
        con.setRequestMethod("POST");
        con.setRequestProperty("User-Agent", "Mozilla/5.0");
        con.setRequestProperty("Accept-Language", "en-US,en;q=0.5");
 
        // Send post request
        con.setDoOutput(true);
        DataOutputStream wr = new DataOutputStream(con.getOutputStream());
        wr.write(data.getBytes());
        wr.flush();
        wr.close();
        return con;
	}
}
