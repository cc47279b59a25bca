/*
 * Drives the request proxy against a local HttpServer and checks what the engine receives. That
 * covers status and body for GET, raw POST, form, multipart, OAuth-signed and download requests,
 * failure when nothing listens, and silence for cancelled requests. The server handler records the
 * last request's method, headers and body in fields that tests read after waiting for the engine's
 * reply.
 */
package fuel.fy_libraries.fy_network;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import fuel.EngineLines;
import fuel.FuelNativeActivityTest;

/**
 * Requests made through the proxy as the engine makes them, against a server on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class FY_Network_Android_ConnectionTaskTest
{
	@Rule
	public EngineLines engine = new EngineLines();
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Set on the server's thread by answer and read by the test only after response returns, when
	 * the request has already been handled.
	 */
	private HttpServer server;
	private Activity activity;
	private String method;
	private String contentType;
	private String authorization;
	private byte[] received;

	@Before
	public void startServer() throws Exception
	{
		// Port 0 lets the system pick a free port, which url reads back.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", this::answer);
		server.start();
		activity = FuelNativeActivityTest.launch().get();
	}

	@After
	public void stopServer()
	{
		server.stop(0);
	}

	private void answer(HttpExchange exchange) throws java.io.IOException
	{
		// Only the most recent request is kept.
		method = exchange.getRequestMethod();
		contentType = exchange.getRequestHeaders().getFirst("Content-Type");
		authorization = exchange.getRequestHeaders().getFirst("Authorization");
		received = exchange.getRequestBody().readAllBytes();
		boolean missing = exchange.getRequestURI().getPath().equals("/missing");
		// "/missing" answers 404 with a 12-byte body, and every other path answers 200 with the
		// 5-byte "hello".
		byte[] answer = (missing ? "no such page" : "hello").getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(missing ? 404 : 200, answer.length);
		OutputStream out = exchange.getResponseBody();
		out.write(answer);
		out.close();
	}

	private String url(String path)
	{
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	/**
	 * Every request uses a 5000 ms timeout and the same attachment name and type. The OAuth secret
	 * and token are filled in only when a consumer key is given, so a null key gives an unsigned
	 * request.
	 */
	private FY_Network_Android_ConnectionTask_Proxy request(String url, String postString, String consumerKey, String filename, byte[] file,
			HashMap<String, String> postParameters)
	{
		return new FY_Network_Android_ConnectionTask_Proxy(activity, url, 5000, postString, consumerKey, consumerKey == null ? null : "consumer secret",
				consumerKey == null ? null : "token", consumerKey == null ? null : "token secret", filename, file, "photo.png", "image/png", postParameters);
	}

	/**
	 * Waits for the engine line of this proxy's connection id and returns it, or null after ten
	 * seconds. Waiting also guarantees that the recorded request fields are set.
	 */
	private String response(FY_Network_Android_ConnectionTask_Proxy proxy) throws InterruptedException
	{
		return engine.await("receivedResponse(" + proxy.getConnectionID() + ",");
	}

	private static HashMap<String, String> parameters()
	{
		HashMap<String, String> parameters = new HashMap<String, String>();
		parameters.put("name", "Ann Lee");
		return parameters;
	}

	@Test
	public void requestsHandTheEngineTheirStatusAndBody() throws Exception
	{
		FY_Network_Android_ConnectionTask_Proxy get = request(url("/scores"), null, null, null, null, null);
		// The engine line gives the id, the status, the byte count and the body as text.
		assertEquals("receivedResponse(" + get.getConnectionID() + ", 200, 5 bytes: hello)", response(get));
		assertEquals("GET", method);

		FY_Network_Android_ConnectionTask_Proxy missing = request(url("/missing"), null, null, null, null, null);
		assertEquals("receivedResponse(" + missing.getConnectionID() + ", 404, 12 bytes: no such page)", response(missing));

		response(request(url("/scores"), "{\"score\":3}", null, null, null, null));
		assertEquals("POST", method);
		assertEquals("{\"score\":3}", new String(received, StandardCharsets.UTF_8));

		response(request(url("/scores"), null, null, null, null, parameters()));
		assertEquals("application/x-www-form-urlencoded", contentType);
		// Form encoding turns the space into '+'.
		assertEquals("name=Ann+Lee", new String(received, StandardCharsets.UTF_8));
	}

	@Test
	public void uploadsSendTheFieldsAndTheFile() throws Exception
	{
		// Reading the body as ISO-8859-1 maps every byte to one character, so the raw file bytes
		// can be compared inside a string.
		byte[] file = { (byte) 0x89, 'P', 'N', 'G' };
		response(request(url("/upload"), null, null, null, file, parameters()));
		// The boundary is random for each task, so it is taken from the header the server
		// received.
		String boundary = contentType.substring("multipart/form-data; boundary=".length());
		String body = new String(received, StandardCharsets.ISO_8859_1);
		assertEquals("--" + boundary + "\r\nContent-Disposition: form-data; name=\"name\"\r\n\r\nAnn Lee\r\n"
				+ "--" + boundary + "\r\nContent-Disposition: form-data; name=\"photo.png\"; filename=\"photo.png\"\r\nContent-Type: image/png\r\n\r\n"
				+ new String(file, StandardCharsets.ISO_8859_1) + "\r\n--" + boundary + "--\r\n", body);
	}

	private static String encode(String text) throws Exception
	{
		// URLEncoder follows form encoding; these three replacements give the percent-encoding
		// used in OAuth signatures, where a space is %20, '*' is %2A and '~' stays as it is.
		return URLEncoder.encode(text, "UTF-8").replace("+", "%20").replace("*", "%2A").replace("%7E", "~");
	}

	@Test
	public void signedRequestsCarryAnOAuthHeaderOverTheirBodyParameters() throws Exception
	{
		response(request(url("/signed"), null, "consumer key", null, null, parameters()));
		assertTrue(authorization, authorization.startsWith("OAuth "));

		TreeMap<String, String> signed = new TreeMap<String, String>();
		// Reads each key="value" pair from the header and decodes the value.
		Matcher header = Pattern.compile("(\\w+)=\"([^\"]*)\"").matcher(authorization);
		while (header.find())
		{
			signed.put(header.group(1), java.net.URLDecoder.decode(header.group(2), "UTF-8"));
		}
		assertEquals("consumer key", signed.get("oauth_consumer_key"));
		assertEquals("token", signed.get("oauth_token"));
		assertEquals("HMAC-SHA1", signed.get("oauth_signature_method"));

		// The signature itself is not signed, and the form field is added back with its raw value.
		// This checks that body parameters are part of the signature.
		String signature = signed.remove("oauth_signature");
		signed.put("name", "Ann Lee");
		// The TreeMap keeps keys sorted, which gives the sorted parameter string that the
		// signature is built over.
		StringBuilder normalized = new StringBuilder();
		for (Map.Entry<String, String> parameter : signed.entrySet())
		{
			normalized.append(normalized.length() > 0 ? "&" : "").append(encode(parameter.getKey())).append('=').append(encode(parameter.getValue()));
		}
		Mac mac = Mac.getInstance("HmacSHA1");
		// With HMAC-SHA1 the key is the encoded consumer secret and the encoded token secret
		// joined by '&'.
		mac.init(new SecretKeySpec((encode("consumer secret") + "&" + encode("token secret")).getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
		// The base string is the method, the encoded URL and the encoded parameter string, joined
		// by '&'.
		byte[] expected = mac.doFinal(("POST&" + encode(url("/signed")) + "&" + encode(normalized.toString())).getBytes(StandardCharsets.UTF_8));
		assertEquals(Base64.getEncoder().encodeToString(expected), signature);
	}

	@Test
	public void downloadsLandInTheNamedFile() throws Exception
	{
		// The file does not exist beforehand, so the task must create it.
		File file = new File(folder.getRoot(), "texture.png");
		response(request(url("/texture.png"), null, null, file.getPath(), null, null));
		assertArrayEquals("hello".getBytes(StandardCharsets.UTF_8), Files.readAllBytes(file.toPath()));
	}

	@Test
	public void failuresAreHandedOnAndCancelledRequestsAreNot() throws Exception
	{
		// Binding a free port and then closing it leaves a port where, most likely, nothing
		// listens, so the connection is refused.
		ServerSocket socket = new ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"));
		String deadUrl = "http://127.0.0.1:" + socket.getLocalPort() + "/";
		socket.close();
		FY_Network_Android_ConnectionTask_Proxy failed = request(deadUrl, null, null, null, null, null);
		// A refused connection gives STATUS_FAILED and an empty body.
		assertEquals("receivedResponse(" + failed.getConnectionID() + ", " + FY_Network_Android_ConnectionTask.STATUS_FAILED + ", 0 bytes: )",
				response(failed));

		FY_Network_Android_ConnectionTask_Proxy cancelled = request(url("/scores"), null, null, null, null, null);
		// Cancelling with interrupt allowed before the looper runs means onPostExecute is never
		// delivered.
		assertTrue(cancelled.cancel(true));
		// Tasks run one after another, so once a later one has answered, the cancelled one is over.
		response(request(url("/scores"), null, null, null, null, null));
		assertEquals(0, engine.count("receivedResponse(" + cancelled.getConnectionID() + ","));

		// The engine's thread asks for a request, and the UI thread cancels it before it has started.
		FY_Network_Android_ConnectionTask_Proxy[] early = new FY_Network_Android_ConnectionTask_Proxy[1];
		// Creating the request on a thread other than the UI thread is the engine's normal case.
		Thread engineThread = new Thread(() -> early[0] = request(url("/scores"), null, null, null, null, null));
		engineThread.start();
		engineThread.join();
		assertTrue(early[0].cancel(true));
		response(request(url("/scores"), null, null, null, null, null));
		assertEquals(0, engine.count("receivedResponse(" + early[0].getConnectionID() + ","));
	}
}
