/*
 * Replacement for the kiosk server, its file host, the statistics server and the connectivity ping
 * (none of which can be had): https on 127.0.0.1:443 and http on 127.0.0.1:80, reached through the
 * host names in stubs/hosts. Its answers are computed from stubs/content (Content) and from what it is
 * sent; the areas are ClientApi, FileHost and StatisticsApi.
 */
package kiosk;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class KioskServer
{
	/** One request, with its decoded query and form parameters. */
	public static final class Request
	{
		public final HttpExchange exchange;
		public final String method;
		public final String host;
		public final String path;
		public final Map<String, String> query;
		public final Map<String, String> form;
		public final byte[] body;
		public final Matcher match;

		Request(final HttpExchange exchange, final byte[] body, final Matcher match)
		{
			this.exchange = exchange;
			this.method = exchange.getRequestMethod();
			final String host = exchange.getRequestHeaders().getFirst("Host");
			this.host = host == null ? "" : host.replaceAll(":\\d+$", "");
			this.path = exchange.getRequestURI().getRawPath();
			this.query = parse(exchange.getRequestURI().getRawQuery());
			final String type = exchange.getRequestHeaders().getFirst("Content-Type");
			this.form = type != null && type.startsWith("application/x-www-form-urlencoded") ? parse(new String(body, StandardCharsets.UTF_8)) : new LinkedHashMap<String, String>();
			this.body = body;
			this.match = match;
		}

		public void reply(final int status, final String contentType, final byte[] data) throws IOException
		{
			if (contentType != null)
			{
				exchange.getResponseHeaders().set("Content-Type", contentType);
			}
			if (data == null || data.length == 0)
			{
				exchange.sendResponseHeaders(status, -1);
			}
			else
			{
				exchange.sendResponseHeaders(status, data.length);
				try (OutputStream out = exchange.getResponseBody())
				{
					out.write(data);
				}
			}
			exchange.close();
		}

		public void json(final int status, final String json) throws IOException
		{
			reply(status, "application/json; charset=utf-8", json.getBytes(StandardCharsets.UTF_8));
		}

		public void text(final int status, final String contentType, final String text) throws IOException
		{
			reply(status, contentType, text.getBytes(StandardCharsets.UTF_8));
		}
	}

	/** Answers the requests whose method and path match its pattern. */
	public interface Route
	{
		void handle(Request request) throws IOException;
	}

	private static final String PASSWORD = "keosk-stubs";

	/** What the server keeps from what it was sent, by name; GET /kiosk/state shows it as JSON. */
	final Map<String, Object> state = new ConcurrentHashMap<String, Object>();

	private final List<Object[]> mRoutes = new ArrayList<Object[]>();

	private KioskServer(final File content)
	{
		final Content catalog = new Content(content);
		route("GET", "/ping\\.htm", request -> request.text(200, "text/html", "<html><body>ok</body></html>"));
		route("GET", "/kiosk/state", request -> request.json(200, Json.write(state)));
		new ClientApi(this, catalog);
		new StatisticsApi(this, catalog);
		new FileHost(this, catalog);
	}

	/**
	 * Serves until the process whose id is given as -Dkiosk.parent ends (or forever without it).
	 */
	public static void main(final String[] args) throws Exception
	{
		start();
		final String parent = System.getProperty("kiosk.parent");
		while (parent == null || ProcessHandle.of(Long.parseLong(parent)).map(ProcessHandle::isAlive).orElse(false))
		{
			Thread.sleep(500);
		}
		System.exit(0);
	}

	/**
	 * Starts the server in a process of its own, tied to this one, unless one already answers on port 443.
	 * A process of its own keeps it apart from Robolectric's sandbox and its security providers.
	 */
	public static synchronized void ensureRunning() throws Exception
	{
		if (answers())
		{
			return;
		}
		final List<String> command = new ArrayList<String>();
		command.add(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java");
		command.add("-Dkiosk.parent=" + ProcessHandle.current().pid());
		for (final String property : new String[] { "stubs.keystore", "stubs.content" })
		{
			if (System.getProperty(property) != null)
			{
				command.add("-D" + property + "=" + System.getProperty(property));
			}
		}
		command.add("-cp");
		command.add(System.getProperty("stubs.classes", "target/test-classes"));
		command.add(KioskServer.class.getName());
		new ProcessBuilder(command).inheritIO().start();
		for (int i = 0; i < 200 && !answers(); i++)
		{
			Thread.sleep(50);
		}
	}

	private static boolean answers()
	{
		try (Socket socket = new Socket())
		{
			socket.connect(new InetSocketAddress("127.0.0.1", 443), 200);
			return true;
		}
		catch (final IOException e)
		{
			return false;
		}
	}

	private static void start() throws Exception
	{
		final KioskServer server = new KioskServer(new File(System.getProperty("stubs.content", "stubs/content")));

		final KeyStore keyStore = KeyStore.getInstance("JKS");
		try (InputStream in = new FileInputStream(System.getProperty("stubs.keystore", "target/stubs/server.jks")))
		{
			keyStore.load(in, PASSWORD.toCharArray());
		}
		final KeyManagerFactory keyManagers = KeyManagerFactory.getInstance("SunX509");
		keyManagers.init(keyStore, PASSWORD.toCharArray());
		final SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(keyManagers.getKeyManagers(), null, null);

		final HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 50);
		https.setHttpsConfigurator(new HttpsConfigurator(ssl));
		final HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 50);
		for (final HttpServer each : new HttpServer[] { https, http })
		{
			each.createContext("/", server::dispatch);
			each.setExecutor(Executors.newCachedThreadPool());
			each.start();
		}
	}

	/** Routes the requests whose method matches the pattern methods (e.g. "GET|POST") and whose path matches pathPattern. */
	void route(final String methods, final String pathPattern, final Route route)
	{
		mRoutes.add(new Object[] { Pattern.compile(methods), Pattern.compile(pathPattern), route });
	}

	private void dispatch(final HttpExchange exchange) throws IOException
	{
		try
		{
			final byte[] body = readAll(exchange.getRequestBody());
			final String path = exchange.getRequestURI().getRawPath();
			for (final Object[] entry : mRoutes)
			{
				final Matcher matcher = ((Pattern) entry[1]).matcher(path);
				if (((Pattern) entry[0]).matcher(exchange.getRequestMethod()).matches() && matcher.matches())
				{
					// one at a time: the content's DOM is not safe for threads
					synchronized (this)
					{
						((Route) entry[2]).handle(new Request(exchange, body, matcher));
					}
					return;
				}
			}
			new Request(exchange, body, null).json(404, "{\"error\":\"not found: " + path + "\"}");
		}
		catch (final RuntimeException | IOException e)
		{
			e.printStackTrace();
			exchange.sendResponseHeaders(500, -1);
			exchange.close();
		}
	}

	static Map<String, String> parse(final String encoded)
	{
		final Map<String, String> values = new LinkedHashMap<String, String>();
		if (encoded == null || encoded.isEmpty())
		{
			return values;
		}
		for (final String pair : encoded.split("&"))
		{
			final int equals = pair.indexOf('=');
			final String key = equals < 0 ? pair : pair.substring(0, equals);
			final String value = equals < 0 ? "" : pair.substring(equals + 1);
			try
			{
				values.put(URLDecoder.decode(key, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
			}
			catch (final IllegalArgumentException | IOException e)
			{
				values.put(key, value);
			}
		}
		return values;
	}

	static byte[] readAll(final InputStream in) throws IOException
	{
		final ByteArrayOutputStream out = new ByteArrayOutputStream();
		final byte[] buffer = new byte[8192];
		int read;
		while ((read = in.read(buffer)) != -1)
		{
			out.write(buffer, 0, read);
		}
		return out.toByteArray();
	}
}
