/*
 * Part of the kiosk server replacement: the statistics server (/1.0/api/...). It opens a session for each
 * visit of a magazine of the content, keeps its events, keep-alives and close, and imports the offline
 * events that the app uploads when their "cs" checksum holds.
 */
package kiosk;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import kiosk.KioskServer.Request;

final class StatisticsApi
{
	/** Event type codes 1..18, as the app's Statistics.StatisticsEventType numbers them. */
	private static final String[] TYPES = { "page_view", "video_play", "comment", "rating", "recommendation", "click", "timer_start", "timer_stop", "video_stop", "link_click", "request", "search_intern", "search_extern", "exit", "video_startfrom", "mag_download", "buy", "mag_start" };

	private final Content mContent;
	private final AtomicInteger mSessionCount = new AtomicInteger();
	private final Map<String, Map<String, Object>> mSessions = new ConcurrentHashMap<String, Map<String, Object>>();
	private final List<Object> mImported = Collections.synchronizedList(new ArrayList<Object>());

	StatisticsApi(final KioskServer server, final Content content)
	{
		mContent = content;
		server.state.put("statistics_sessions", mSessions);
		server.state.put("statistics_imported", mImported);
		server.route("POST", "/1.0/api/track_visit\\.php", this::visit);
		server.route("POST", "/1.0/api/track_event\\.php", request -> session(request, "event"));
		server.route("POST", "/1.0/api/track_keepalive\\.php", request -> session(request, "alive"));
		server.route("POST", "/1.0/api/track_close\\.php", request -> session(request, "close"));
		server.route("POST", "/1.0/api/track_import\\.php", this::importCsv);
	}

	/** Form uid (owner id), magid and the client's description: a new session id, and the event types. */
	private void visit(final Request request) throws IOException
	{
		final Content.Magazine magazine = mContent.magazine(request.form.getOrDefault("magid", ""));
		if (magazine == null || !String.valueOf(magazine.owner).equals(request.form.get("uid")))
		{
			request.text(404, "text/xml", "<tracking success=\"false\" id=\"\"/>");
			return;
		}
		final String id = "s" + mSessionCount.incrementAndGet();
		final Map<String, Object> session = new LinkedHashMap<String, Object>(request.form);
		session.put("events", Collections.synchronizedList(new ArrayList<Object>()));
		session.put("last_seen", System.currentTimeMillis());
		mSessions.put(id, session);
		final StringBuilder xml = new StringBuilder("<tracking success=\"true\" id=\"" + id + "\">");
		for (int i = 0; i < TYPES.length; i++)
		{
			xml.append("<type id=\"").append(i + 1).append("\">").append(TYPES[i]).append("</type>");
		}
		request.text(200, "text/xml", xml.append("</tracking>").toString());
	}

	/** Form s (session id); an event also t (type code) and c (content). A closed session takes nothing more. */
	@SuppressWarnings("unchecked")
	private void session(final Request request, final String what) throws IOException
	{
		final String id = request.form.getOrDefault("s", "");
		final Map<String, Object> session = mSessions.get(id);
		if (session == null || session.containsKey("closed"))
		{
			request.text(404, "text/xml", "<tracking success=\"false\" id=\"" + id + "\"/>");
			return;
		}
		session.put("last_seen", System.currentTimeMillis());
		if (what.equals("close"))
		{
			session.put("closed", System.currentTimeMillis());
		}
		else if (what.equals("event"))
		{
			final Map<String, Object> event = new LinkedHashMap<String, Object>();
			event.put("type", TYPES[Integer.parseInt(request.form.get("t")) - 1]);
			event.put("content", request.form.get("c"));
			((List<Object>) session.get("events")).add(event);
		}
		request.text(200, "text/xml", "<tracking success=\"true\" id=\"" + id + "\"/>");
	}

	/**
	 * Multipart vn (app version), cs = MD5 hex of vn + CSV + "3DZ", offtrackfile (a zip of offtrackfile.txt, lines
	 * ownerId|magId|type|unixSeconds|content).
	 */
	private void importCsv(final Request request) throws IOException
	{
		final Map<String, String> parts = multipart(request);
		String csv = null;
		try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(parts.getOrDefault("offtrackfile", "").getBytes(StandardCharsets.ISO_8859_1))))
		{
			for (ZipEntry entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry())
			{
				csv = entry.getName().equals("offtrackfile.txt") ? new String(KioskServer.readAll(zip), StandardCharsets.UTF_8) : csv;
			}
		}
		final String version = new String(parts.getOrDefault("vn", "").getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
		if (csv == null || !md5(version + csv + "3DZ").equals(parts.get("cs")))
		{
			request.text(400, "text/xml", "<tracking success=\"false\"/>");
			return;
		}
		for (final String line : csv.split("\r\n"))
		{
			if (!line.isEmpty())
			{
				final String[] fields = line.split("\\|", 5);
				final Map<String, Object> event = new LinkedHashMap<String, Object>();
				event.put("owner", fields[0]);
				event.put("magazine", fields[1]);
				event.put("type", fields[2].matches("\\d+") ? TYPES[Integer.parseInt(fields[2]) - 1] : fields[2]); // the app queues its visits as "mag_start"
				event.put("time", Long.parseLong(fields[3]));
				event.put("content", fields[4]);
				mImported.add(event);
			}
		}
		request.text(200, "text/xml", "<tracking success=\"true\" imported=\"" + csv.split("\r\n").length + "\"/>");
	}

	/** name -> content of each part, as ISO-8859-1 text (one char per byte). */
	private static Map<String, String> multipart(final Request request)
	{
		final Map<String, String> parts = new LinkedHashMap<String, String>();
		final String type = request.exchange.getRequestHeaders().getFirst("Content-Type");
		if (type == null || !type.contains("boundary="))
		{
			return parts;
		}
		final String body = new String(request.body, StandardCharsets.ISO_8859_1);
		for (final String part : body.split("\r\n--" + java.util.regex.Pattern.quote(type.substring(type.indexOf("boundary=") + 9))))
		{
			final int headersEnd = part.indexOf("\r\n\r\n");
			final int name = part.indexOf("name=\"");
			if (headersEnd > 0 && name > 0 && name < headersEnd)
			{
				parts.put(part.substring(name + 6, part.indexOf('"', name + 6)), part.substring(headersEnd + 4));
			}
		}
		return parts;
	}

	private static String md5(final String text)
	{
		try
		{
			return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))));
		}
		catch (final NoSuchAlgorithmException e)
		{
			throw new IllegalStateException(e);
		}
	}
}
