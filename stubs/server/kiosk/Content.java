/*
 * Part of the kiosk server replacement: the sample content of stubs/content (kiosk.xml: categories,
 * groups, print subscription, showroom; magazines/<id>.xml: one magazine each; files/<owner>/<id>/: its
 * files) and what the server computes from it: cover JSON and the magazine XML that it serves.
 */
package kiosk;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Stream;
import java.util.zip.CRC32;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

final class Content
{
	/** Attributes of a magazine file's root that belong to the catalog, not to the served magazine XML. */
	private static final List<String> CATALOG = Arrays.asList("owner", "ext", "group", "categories", "published", "rating", "ratings", "forSale", "preview", "product", "price", "description");

	static final class Magazine
	{
		final String id;
		final String ext;
		final int owner;
		final Element group;
		final Element root;
		final boolean forSale;
		final File folder;
		final AtomicInteger downloads = new AtomicInteger();

		Magazine(final String id, final Element root, final Element group, final File files)
		{
			this.id = id;
			this.root = root;
			this.group = group;
			this.ext = root.getAttribute("ext");
			this.owner = Integer.parseInt(root.getAttribute("owner"));
			this.forSale = "1".equals(root.getAttribute("forSale"));
			this.folder = new File(files, owner + File.separator + id);
		}

		String title()
		{
			return child(child(root, "settings"), "title").getTextContent();
		}

		boolean inCategory(final Element category)
		{
			for (final Element each : descendants(category, "category", true))
			{
				if (Arrays.asList(root.getAttribute("categories").split(" ")).contains(each.getAttribute("id")))
				{
					return true;
				}
			}
			return false;
		}

		/** The pages that the server hands out: all of them, or the preview of a magazine for sale (none is ever bought). */
		List<Element> servedPages()
		{
			final List<Element> pages = children(child(root, "pages"), "page");
			return forSale ? pages.subList(0, Math.min(pages.size(), Integer.parseInt(root.getAttribute("preview")))) : pages;
		}

		/** The magazine XML as minf.php answers it (MagazineContent, IndexListWrapper). */
		byte[] xml()
		{
			final Document document = newDocument();
			final Element mag = (Element) document.importNode(root, true);
			document.appendChild(mag);
			for (final String name : CATALOG)
			{
				mag.removeAttribute(name);
			}
			final List<Element> pages = children(child(mag, "pages"), "page");
			final int served = servedPages().size();
			for (final Element page : pages.subList(served, pages.size()))
			{
				page.getParentNode().removeChild(page);
			}
			for (final Element text : descendants(mag, "text", false))
			{
				text.getParentNode().removeChild(text);
			}
			mag.setAttribute("id", id);
			mag.setAttribute("o", String.valueOf(owner));
			mag.setAttribute("g", group.getAttribute("id"));
			mag.setAttribute("npt", String.valueOf(served));
			mag.setAttribute("thumbs", "1");
			final CRC32 crc = new CRC32();
			crc.update(serialize(document));
			mag.setAttribute("crc", String.valueOf(crc.getValue()));
			return serialize(document);
		}

		/** The cover as the overview calls list it (Gson field names of CoverItem). */
		Map<String, Object> cover(final Content content, final String host)
		{
			final String coverUrl = "https://" + host + "/files/" + owner + "/" + id + "/cover.png";
			final List<Element> objects = descendants(root, "object", false);
			final Map<String, Object> cover = new LinkedHashMap<String, Object>();
			cover.put("magazine_id", id);
			cover.put("owner_id", owner);
			cover.put("magazine_title", title());
			if (root.hasAttribute("description"))
			{
				cover.put("description", root.getAttribute("description"));
			}
			cover.put("page_count", children(child(root, "pages"), "page").size());
			cover.put("content_size", size(folder));
			cover.put("publish_timestamp", LocalDate.parse(root.getAttribute("published")).atStartOfDay(ZoneOffset.UTC).toEpochSecond());
			for (final String size : new String[] { "xsmall", "small", "medium", "large", "xlarge" })
			{
				cover.put(size + "_cover_img_url", coverUrl);
			}
			cover.put("for_sale", forSale);
			cover.put("magazine_external_id", ext);
			cover.put("group_external_id", group.getAttribute("ext"));
			cover.put("group_title", group.getAttribute("title"));
			cover.put("group_id", Integer.parseInt(group.getAttribute("id")));
			final int articles = descendants(root, "entry", false).size();
			cover.put("article_count", articles);
			cover.put("articles_enabled", articles > 0);
			cover.put("rating", Integer.parseInt(root.getAttribute("rating")));
			cover.put("rating_count", Integer.parseInt(root.getAttribute("ratings")));
			cover.put("audio_count", objects.stream().filter(o -> "audio".equals(o.getAttribute("type"))).count());
			cover.put("video_count", objects.stream().filter(o -> "video".equals(o.getAttribute("type"))).count());
			cover.put("gallery_count", objects.stream().filter(o -> "1".equals(o.getAttribute("gallery"))).count());
			cover.put("link_count", objects.stream().filter(o -> o.hasAttribute("link")).count());
			cover.put("download_count", downloads.get());
			cover.put("has_index", articles > 0);
			cover.put("has_other_issues", content.magazines(m -> m.group == group).size() > 1);
			return cover;
		}
	}

	final Element kiosk;
	final List<Magazine> magazines = new ArrayList<Magazine>();
	final File files;

	Content(final File folder)
	{
		files = new File(folder, "files");
		kiosk = read(new File(folder, "kiosk.xml"));
		for (final File file : new File(folder, "magazines").listFiles((dir, name) -> name.endsWith(".xml")))
		{
			final Element root = read(file);
			final Element group = find("group", "id", root.getAttribute("group"));
			magazines.add(new Magazine(file.getName().replace(".xml", ""), root, group, files));
		}
		magazines.sort(Comparator.comparing((Magazine m) -> m.root.getAttribute("published")).reversed());
	}

	/** The newest first. */
	List<Magazine> magazines(final java.util.function.Predicate<Magazine> filter)
	{
		final List<Magazine> result = new ArrayList<Magazine>();
		for (final Magazine magazine : magazines)
		{
			if (filter.test(magazine))
			{
				result.add(magazine);
			}
		}
		return result;
	}

	Magazine magazine(final String idOrExt)
	{
		final List<Magazine> found = magazines(m -> m.id.equals(idOrExt) || m.ext.equals(idOrExt));
		return found.isEmpty() ? null : found.get(0);
	}

	/** The first element of kiosk.xml with that name whose attribute has that value, or null. */
	Element find(final String name, final String attribute, final String value)
	{
		for (final Element each : descendants(kiosk, name, false))
		{
			if (each.getAttribute(attribute).equals(value))
			{
				return each;
			}
		}
		return null;
	}

	static Element child(final Element parent, final String name)
	{
		final List<Element> found = children(parent, name);
		return found.isEmpty() ? null : found.get(0);
	}

	static List<Element> children(final Element parent, final String name)
	{
		final List<Element> result = new ArrayList<Element>();
		for (Node node = parent == null ? null : parent.getFirstChild(); node != null; node = node.getNextSibling())
		{
			if (node instanceof Element && node.getNodeName().equals(name))
			{
				result.add((Element) node);
			}
		}
		return result;
	}

	static List<Element> descendants(final Element parent, final String name, final boolean withSelf)
	{
		final List<Element> result = new ArrayList<Element>();
		if (withSelf)
		{
			result.add(parent);
		}
		final NodeList nodes = parent.getElementsByTagName(name);
		for (int i = 0; i < nodes.getLength(); i++)
		{
			result.add((Element) nodes.item(i));
		}
		return result;
	}

	static Document newDocument()
	{
		try
		{
			return DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
		}
		catch (final Exception e)
		{
			throw new IllegalStateException(e);
		}
	}

	static byte[] serialize(final Document document)
	{
		try
		{
			final ByteArrayOutputStream out = new ByteArrayOutputStream();
			TransformerFactory.newInstance().newTransformer().transform(new DOMSource(document), new StreamResult(out));
			return out.toByteArray();
		}
		catch (final Exception e)
		{
			throw new IllegalStateException(e);
		}
	}

	private static Element read(final File file)
	{
		try
		{
			return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file).getDocumentElement();
		}
		catch (final Exception e)
		{
			throw new IllegalStateException(file.toString(), e);
		}
	}

	private static long size(final File folder)
	{
		if (!folder.isDirectory())
		{
			return 0;
		}
		try (Stream<java.nio.file.Path> paths = Files.walk(folder.toPath()))
		{
			return paths.filter(Files::isRegularFile).mapToLong(path -> path.toFile().length()).sum();
		}
		catch (final IOException e)
		{
			throw new UncheckedIOException(e);
		}
	}
}
