/*
 * Part of the kiosk server replacement: the magazine documents (/mobile/minf.php, /mobile/search.php)
 * and the file host (/files/<owner>/<magId>/...): the content files as they lie in stubs/content/files,
 * and thumbs.zip, the index zip and the PDF page tiles computed from them.
 */
package kiosk;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import kiosk.Content.Magazine;
import kiosk.KioskServer.Request;

final class FileHost
{
	private static final String MAGAZINE_FILES = "/files/(\\d+)/(\\d+)/";

	private final Content mContent;

	FileHost(final KioskServer server, final Content content)
	{
		mContent = content;
		server.route("GET|POST|PUT", "/mobile/minf\\.php", this::magazineXml);
		server.route("GET|POST|PUT", "/mobile/search\\.php", this::searchXml);
		server.route("GET", MAGAZINE_FILES + "thumbs\\.zip", this::thumbnails);
		server.route("GET", MAGAZINE_FILES + "index/\\w+\\.zip", this::indexImages);
		server.route("GET", MAGAZINE_FILES + "tiles/(\\w+)_([01])x([01])\\.(jpg|png)", this::tile);
		server.route("GET", "/files/(.+)", request -> file(request, new File(content.files, URLDecoder.decode(request.match.group(1), "UTF-8"))));
	}

	/** POST form mag_un_id (external id), vn, d: the magazine XML, counted as a download. */
	private void magazineXml(final Request request) throws IOException
	{
		final String ext = request.form.getOrDefault("mag_un_id", request.query.get("mag_un_id"));
		final Magazine magazine = ext == null ? null : mContent.magazine(ext);
		if (magazine == null)
		{
			request.json(404, ClientApi.error("No such magazine: " + ext));
			return;
		}
		magazine.downloads.incrementAndGet();
		request.reply(200, "text/xml; charset=utf-8", magazine.xml());
	}

	/** ?mag_id=<id>: the text of each served page for the search, as plain text; with &l as HTML for the text view. */
	private void searchXml(final Request request) throws IOException
	{
		final Magazine magazine = mContent.magazine(request.query.getOrDefault("mag_id", ""));
		if (magazine == null)
		{
			request.json(404, ClientApi.error("No such magazine: " + request.query.get("mag_id")));
			return;
		}
		final Document document = Content.newDocument();
		final Element search = document.createElement("search");
		search.setAttribute("success", "true");
		document.appendChild(search);
		for (final Element page : magazine.servedPages())
		{
			final Element text = Content.child(page, "text");
			final Element entry = document.createElement("page");
			entry.setAttribute("id", page.getAttribute("id"));
			final String html = text == null ? "" : text.getTextContent();
			entry.setTextContent(request.query.containsKey("l") ? html : html.replaceAll("<[^>]*>", " ").replaceAll("\\s+", " ").trim());
			search.appendChild(entry);
		}
		request.reply(200, "text/xml; charset=utf-8", Content.serialize(document));
	}

	/** page_<n>.jpg: the image of each served page. */
	private void thumbnails(final Request request) throws IOException
	{
		final Magazine magazine = magazine(request);
		if (magazine == null)
		{
			return;
		}
		final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(bytes))
		{
			for (final Element page : magazine.servedPages())
			{
				final Element object = Content.child(Content.child(page, "objects"), "object");
				zip.putNextEntry(new ZipEntry("page_" + page.getAttribute("id") + ".jpg"));
				zip.write(Files.readAllBytes(new File(magazine.folder, object.getAttribute("file2")).toPath()));
			}
		}
		request.reply(200, "application/zip", bytes.toByteArray());
	}

	/** The images that the index entries name, from the magazine's index folder (those it holds). */
	private void indexImages(final Request request) throws IOException
	{
		final Magazine magazine = magazine(request);
		if (magazine == null)
		{
			return;
		}
		final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(bytes))
		{
			for (final Element entry : Content.descendants(magazine.root, "entry", false))
			{
				final File image = new File(magazine.folder, "index/" + entry.getAttribute("image"));
				if (image.isFile())
				{
					zip.putNextEntry(new ZipEntry(entry.getAttribute("image")));
					zip.write(Files.readAllBytes(image.toPath()));
				}
			}
		}
		request.reply(200, "application/zip", bytes.toByteArray());
	}

	/** <page>_<x>x<y>.jpg|png: a quarter of the page image <page>.jpg. */
	private void tile(final Request request) throws IOException
	{
		final Magazine magazine = magazine(request);
		if (magazine == null)
		{
			return;
		}
		final File page = new File(magazine.folder, request.match.group(3) + ".jpg");
		if (!page.isFile())
		{
			request.json(404, ClientApi.error("no such page"));
			return;
		}
		final BufferedImage image = ImageIO.read(page);
		final int width = image.getWidth() / 2;
		final int height = image.getHeight() / 2;
		final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ImageIO.write(image.getSubimage(Integer.parseInt(request.match.group(4)) * width, Integer.parseInt(request.match.group(5)) * height, width, height), request.match.group(6), bytes);
		request.reply(200, "image/" + request.match.group(6).replace("jpg", "jpeg"), bytes.toByteArray());
	}

	/** The magazine of /files/<owner>/<magId>/, or null after answering 404. */
	private Magazine magazine(final Request request) throws IOException
	{
		final Magazine magazine = mContent.magazine(request.match.group(2));
		if (magazine == null || magazine.owner != Integer.parseInt(request.match.group(1)))
		{
			request.json(404, ClientApi.error("No such magazine: " + request.match.group(1) + "/" + request.match.group(2)));
			return null;
		}
		return magazine;
	}

	private static void file(final Request request, final File file) throws IOException
	{
		if (!file.isFile())
		{
			request.json(404, ClientApi.error("no such file"));
			return;
		}
		request.reply(200, Files.probeContentType(file.toPath()), Files.readAllBytes(file.toPath()));
	}
}
