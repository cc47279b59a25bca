/*
 * Runs one HTTP request off the UI thread and hands the status code and body back through the
 * native receivedResponse call. The constructor stores every argument and starts the task at once.
 * doInBackground picks the body (multipart upload, raw string, or form fields), signs the request
 * with OAuth when a consumer key is given, sends it, and reads the answer into statusCode and
 * responseData. It also saves the answer to a file when one is named. onPostExecute then reads
 * those two fields on the UI thread.
 */
package fuel.fy_libraries.fy_network;

import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import oauth.signpost.OAuthConsumer;
import oauth.signpost.basic.DefaultOAuthConsumer;
import oauth.signpost.http.HttpParameters;

/**
 * One request made for the engine. It starts itself when it is created, which must be on the UI
 * thread, and hands the engine the status and body there when it ends. A cancelled task hands on
 * nothing.
 */
public class FY_Network_Android_ConnectionTask extends AsyncTask<Void, Void, Void>
{
	/**
	 * The status handed to the engine when no HTTP answer came, as when nothing listens.
	 */
	public static final int STATUS_FAILED = -1;

	private int connectionID;
	private String urlString;
	private int timeout;
	private String postString;
	private String consumerKey;
	private String consumerSecret;
	private String accessToken;
	private String tokenSecret;
	private String filename;
	private byte[] fileDataToAttach;
	private String fileToAttachName;
	private String fileToAttachContentType;
	private HashMap<String,String> postParameters;
	/**
	 * Random per task, so the delimiter between multipart fields is unlikely to appear inside the
	 * attached bytes.
	 */
	private String boundary = "FY_Network_" + UUID.randomUUID();
	/**
	 * Stays STATUS_FAILED unless getResponseCode returns, and the catch block sets it back there
	 * after any exception.
	 */
	private int statusCode = STATUS_FAILED;
	/**
	 * Starts empty, so a request that fails before reading still hands the engine a zero-length
	 * array rather than null.
	 */
	private byte[] responseData = new byte[0];

	public FY_Network_Android_ConnectionTask(int connectionID, String urlString, int timeout, String postString, String consumerKey, String consumerSecret, String accessToken, String tokenSecret, String filename, byte[] fileDataToAttach, String fileToAttachName, String fileToAttachContentType, HashMap<String,String> postParameters)
	{
		this.connectionID = connectionID;
		this.urlString = urlString;
		this.timeout = timeout;
		this.postString = postString;
		this.consumerKey = consumerKey;
		this.consumerSecret = consumerSecret;
		this.accessToken = accessToken;
		this.tokenSecret = tokenSecret;
		this.filename = filename;
		this.fileDataToAttach = fileDataToAttach;
		this.fileToAttachName = fileToAttachName;
		this.fileToAttachContentType = fileToAttachContentType;
		this.postParameters = postParameters;
		// Starting here means that creating the object is enough to send the request; AsyncTask's
		// execute must be called on the UI thread.
		execute();
	}

	@Override
	protected Void doInBackground(Void... unused)
	{
		try
		{
			// The same timeout, in milliseconds, limits both connecting and each read, so a slow
			// server can take longer than this in total.
			HttpURLConnection connection = (HttpURLConnection) new URL(urlString).openConnection();
			connection.setConnectTimeout(timeout);
			connection.setReadTimeout(timeout);

			// Only url-encoded body parameters take part in the OAuth signature. They are handed to the
			// signer directly, and the Content-Type is set after signing, since the signer can't read
			// the body of an HttpURLConnection.
			HttpParameters signedParameters = new HttpParameters();
			String contentType = null;
			byte[] body = null;
			// Only one body kind is used, in this order. With an attachment, the post parameters
			// become multipart fields. Without one, postString wins over postParameters, so
			// parameters given alongside a postString are neither sent nor signed.
			if (fileDataToAttach != null)
			{
				contentType = "multipart/form-data; boundary=" + boundary;
				body = multipartBody();
			}
			else if (postString != null)
			{
				// No Content-Type is set by this code for a raw string body.
				body = postString.getBytes("UTF-8");
			}
			else if (postParameters != null)
			{
				contentType = "application/x-www-form-urlencoded";
				StringBuilder form = new StringBuilder();
				for (Map.Entry<String, String> parameter : postParameters.entrySet())
				{
					// Keys and values are form-encoded with '&' between pairs, so a value "a b" is
					// sent as "a+b". HashMap order decides the order of the pairs.
					form.append(form.length() > 0 ? "&" : "").append(URLEncoder.encode(parameter.getKey(), "UTF-8")).append('=')
							.append(URLEncoder.encode(parameter.getValue(), "UTF-8"));
					// The signer gets the raw key and value rather than the form-encoded text, and
					// applies its own encoding when it builds the signature.
					signedParameters.put(parameter.getKey(), parameter.getValue(), true);
				}
				body = form.toString().getBytes("UTF-8");
			}
			// Any body makes the request a POST; with no body it stays a GET.
			if (body != null)
			{
				connection.setRequestMethod("POST");
				connection.setDoOutput(true);
			}

			// Signing has to happen before getOutputStream or getResponseCode, because once the
			// connection has been made its headers can no longer change.
			if (consumerKey != null)
			{
				OAuthConsumer consumer = new DefaultOAuthConsumer(consumerKey, consumerSecret);
				consumer.setTokenWithSecret(accessToken, tokenSecret);
				consumer.setAdditionalParameters(signedParameters);
				consumer.sign(connection);
			}
			if (contentType != null)
			{
				connection.setRequestProperty("Content-Type", contentType);
			}

			if (body != null)
			{
				// Opening the output stream sends the request line and headers, including the
				// Authorization header added above.
				OutputStream out = connection.getOutputStream();
				out.write(body);
				out.close();
			}

			statusCode = connection.getResponseCode();
			// Any status below 400 counts as success, redirects included; for example, 404 is read
			// from the error stream.
			boolean succeeded = statusCode < HttpURLConnection.HTTP_BAD_REQUEST;
			// getErrorStream may return null when there is no error body, and readAll turns that
			// into an empty array.
			responseData = readAll(succeeded ? connection.getInputStream() : connection.getErrorStream());
			connection.disconnect();

			// The file is written only for successful answers, so a 404 page never overwrites it.
			// The engine is still handed the same bytes.
			if (filename != null && succeeded)
			{
				FileOutputStream file = new FileOutputStream(filename);
				file.write(responseData);
				file.close();
			}
		}
		catch (Exception e)
		{
			// Any failure (bad URL, refused connection, timeout, file write) is reported only as
			// STATUS_FAILED. responseData keeps whatever was read before the failure.
			System.out.println("[not FY_Log] [FY_Network_Android_ConnectionTask.java] connection " + connectionID + " failed: " + e);
			statusCode = STATUS_FAILED;
		}
		return null;
	}

	@Override
	protected void onPostExecute(Void unused)
	{
		// AsyncTask calls this on the UI thread and does not call it for a cancelled task, so
		// cancelling is how a request is dropped without a reply.
		receivedResponse(connectionID, statusCode, responseData);
	}

	/**
	 * One field for each post parameter, then the file.
	 */
	private byte[] multipartBody() throws IOException
	{
		// Each part is "--boundary", its headers, a blank line and its content. The final
		// "--boundary--" line ends the body, and a CRLF before each later delimiter separates it
		// from the content before it.
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		if (postParameters != null)
		{
			for (Map.Entry<String, String> parameter : postParameters.entrySet())
			{
				body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + parameter.getKey() + "\"\r\n\r\n"
						+ parameter.getValue() + "\r\n").getBytes("UTF-8"));
			}
		}
		body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + fileToAttachName + "\"; filename=\"" + fileToAttachName
				+ "\"\r\nContent-Type: " + fileToAttachContentType + "\r\n\r\n").getBytes("UTF-8"));
		body.write(fileDataToAttach);
		// The leading CRLF ends the file's content, so the attachment bytes themselves are written
		// unchanged.
		body.write(("\r\n--" + boundary + "--\r\n").getBytes("UTF-8"));
		return body.toByteArray();
	}

	private static byte[] readAll(InputStream in) throws IOException
	{
		ByteArrayOutputStream data = new ByteArrayOutputStream();
		// A null stream yields an empty array. Otherwise the stream is read in 8 KB chunks until
		// end of stream and then closed.
		if (in != null)
		{
			byte[] buffer = new byte[8192];
			for (int read = in.read(buffer); read != -1; read = in.read(buffer))
			{
				data.write(buffer, 0, read);
			}
			in.close();
		}
		return data.toByteArray();
	}

	/**
	 * Implemented in the engine's native library.
	 */
	private native void receivedResponse(int connectionID, int statusCode, byte[] data);
}
