/*
 * Uploads one JSON report in the background. doInBackground posts it as a form with a CRC32
 * checksum and reads the reply body. If the reply is JSON whose msg is "ok", it deletes the
 * uploaded page view and event rows using the ids it was given. The arguments are the JSON, the
 * last page view id and the last event id, in that order. Every failure is printed and swallowed,
 * and the task always returns null. compress and decompress are standalone static zlib helpers.
 */
package com.dalvavel.tracker;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.SocketTimeoutException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.InflaterInputStream;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONObject;

public class SendReport extends AsyncTask<String, Integer, byte[]> {
	private Context mContext;
	private boolean debugMode;

    public SendReport(Context mContext,boolean debugMode) {
        this.mContext = mContext;
        this.debugMode = debugMode;
    }

	@Override
    protected byte[] doInBackground(String... arg) {
		// A null report makes the task do nothing and return null.
		if (arg[0] != null) {


        // The checksum covers the JSON's bytes in the platform charset. getValue returns an
        // unsigned 32-bit value in a long, from 0 to 4294967295, and it is sent as decimal digits,
        // which URL encoding leaves unchanged.
        CRC32 checksum = new CRC32();
        checksum.update(arg[0].getBytes(), 0, arg[0].getBytes().length);
        long checksumValue = checksum.getValue();
        String data = arg[0];
		String crcChecksum = String.valueOf(checksumValue);

		try {
			crcChecksum = URLEncoder.encode(crcChecksum, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		
		if (debugMode) {
			Log.i("DalvavelAgent", "Data json lenght after encoding: " + String.valueOf(data.length()));
		}

		final HttpParams httpParameters = new BasicHttpParams();

		// The connection must open within 10 seconds, and each socket read may wait up to 15
		// seconds.
		int timeoutConnection = 10000;
		HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection); // timeout  for conn to establish

		int timeoutSocket = 15000; 
		HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket); // time elapsed to complete the operation

		HttpClient httpclient = new DefaultHttpClient(httpParameters);
		final HttpPost httppost = new HttpPost("http://mob.example/sd/k.html");
        
        try {
            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(3);
            nameValuePairs.add(new BasicNameValuePair("data", data));
            nameValuePairs.add(new BasicNameValuePair("compressed", "zlib"));
            nameValuePairs.add(new BasicNameValuePair("crc", crcChecksum));
            httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

            HttpResponse response = null;
            // A timeout or I/O failure leaves response null. The reply handling is then skipped,
            // but the connection manager is still shut down below.
            try {
				response = httpclient.execute(httppost);
			} catch (SocketTimeoutException e) {
				e.printStackTrace();
			} catch (ConnectTimeoutException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			if (response != null) {
				// The reply body is read in full and logged in either mode; only the log prefix
				// changes.
				String error = this.inputStreamToString(response.getEntity().getContent()).toString();
				if (debugMode) {
					Log.i("DalvavelAgent", "Response status: " + String.valueOf(response.getStatusLine()));
					Log.i("DalvavelAgent", "Error status: " + error);
				} else {
					Log.i("DalvavelAgent", "Not in debug mode: Response status: " + String.valueOf(response.getStatusLine()));
					Log.i("DalvavelAgent", "Not in debug mode: Error status: " + error);
				}
				
				// Rows are cleared only when the body parses as JSON with msg equal to "ok". A
				// non-JSON body or a missing msg throws here and is printed, which leaves the rows
				// for the next report.
				try {
					JSONObject errorStatus = new JSONObject(error);	
					String status = errorStatus.getString("msg");		
					if (status.equals("ok")) {
						DalvavelSQLiteHelper dbHelper = new DalvavelSQLiteHelper(mContext);
						// Only the rows this report held; rows added while it was under way stay.
						dbHelper.clearPageViewsTable(arg[1]);
						dbHelper.clearEventsTable(arg[2]);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}

				
			}
			httpclient.getConnectionManager().shutdown();

        } catch (ClientProtocolException e) {		
        	e.printStackTrace();
        } catch (IOException e) {
        	e.printStackTrace();
        }
		}
        return null;
    }
    /**
     * readLine drops line breaks, so a multi-line body is joined into one string. If reading
     * fails, whatever was read so far is returned. Bytes are decoded with the platform charset.
     */
    private StringBuilder inputStreamToString(InputStream is) {
        String line = "";
        StringBuilder total = new StringBuilder();
        BufferedReader rd = new BufferedReader(new InputStreamReader(is));
        try {
            while ((line = rd.readLine()) != null) { 
                total.append(line); 
            }
            rd.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return total;
    }

	@Override
    protected void onPostExecute(byte[] result) {
        super.onPostExecute(result);
    }
	
	/**
	 * Produces zlib-format bytes from the string's platform-charset bytes. Closing the deflater
	 * writes the final block, so toByteArray must come after close.
	 */
	public static byte[] compress(String string) throws IOException {
		ByteArrayOutputStream os = new ByteArrayOutputStream(string.length());
		DeflaterOutputStream gos = new DeflaterOutputStream(os);
		gos.write(string.getBytes());
		gos.close();
		byte[] compressed = os.toByteArray();
		os.close();
		return compressed;
	}

	/**
	 * Inflates zlib data in 32-byte reads and turns each chunk into text with the platform
	 * charset. read returns -1 at end of stream, which ends the loop.
	 */
	public static String decompress(byte[] compressed) throws IOException {
		final int BUFFER_SIZE = 32;
		ByteArrayInputStream is = new ByteArrayInputStream(compressed);
		InflaterInputStream gis = new InflaterInputStream(is);
		StringBuilder string = new StringBuilder();
		byte[] data = new byte[BUFFER_SIZE];
		int bytesRead = -1;
		while (true) {
			bytesRead = gis.read(data);
			if ( bytesRead == -1 ) {
				break;
			} else {
				string.append(new String(data, 0, bytesRead));
			}
		}
		gis.close();
		is.close();
		return string.toString();
	}
}
