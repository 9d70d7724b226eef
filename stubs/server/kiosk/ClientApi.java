/*
 * Part of the kiosk server replacement: the client API (/clientapi/...). It knows no app token, issues
 * no App ID, accepts no promo or print-subscription code and verifies no purchase. No call needs a
 * session: the refused authentication leaves the app without one.
 */
package kiosk;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;

import kiosk.Content.Magazine;
import kiosk.KioskServer.Request;

final class ClientApi
{
	private final Content mContent;
	/** "appToken/udid" -> the form of the push registration. */
	private final Map<String, Map<String, String>> mPushRegistrations = new ConcurrentHashMap<String, Map<String, String>>();
	/** group external id -> setting key -> value. */
	private final Map<String, Map<String, Boolean>> mPushSettings = new ConcurrentHashMap<String, Map<String, Boolean>>();

	ClientApi(final KioskServer server, final Content content)
	{
		mContent = content;
		for (final Element group : Content.descendants(content.kiosk, "group", false))
		{
			final Map<String, Boolean> settings = new ConcurrentHashMap<String, Boolean>();
			for (final Element push : Content.children(group, "push"))
			{
				settings.put(push.getAttribute("key"), Boolean.valueOf(push.getAttribute("value")));
			}
			mPushSettings.put(group.getAttribute("ext"), settings);
		}
		server.state.put("push_registrations", mPushRegistrations);
		server.state.put("push_settings", mPushSettings);

		server.route("POST", "/clientapi/v2/auth/app", this::authenticate);
		server.route("PUT|DELETE", "/clientapi/v1/auth/udid/([^/]+)/key/([^/]*)", request -> request.json(404, error("App ID " + request.match.group(2) + " was not issued by this server")));
		server.route("GET", "/clientapi/v1/categories/tree", this::categories);
		server.route("GET", "/clientapi/v1/magazines/keosk_app", this::categoryCovers);
		server.route("GET", "/clientapi/v1/magazines/branded_app", request -> covers(request, page(request, branded())));
		server.route("GET", "/clientapi/v1/magazines/branded_app/list_size", request -> request.text(200, "text/plain", String.valueOf(branded().size())));
		server.route("GET", "/clientapi/v1/groups/showroom/magazines", request -> showroom(request, false));
		server.route("GET", "/clientapi/v1/groups/showroom/magazines/list_size", request -> showroom(request, true));
		server.route("GET", "/clientapi/v1/groups/([^/]+)/(keosk_)?magazines", this::previousIssues);
		server.route("GET", "/clientapi/v1/magazines/([^/]+)/info", this::info);
		server.route("GET", "/clientapi/v1/magazines/([^/]+)/products", this::products);
		server.route("GET", "/clientapi/v1/purchases/magazines", request -> request.json(200, "[]"));
		server.route("PUT", "/clientapi/v1/purchases/verify", request -> request.json(200, "{\"verified\":false}"));
		server.route("PUT", "/clientapi/v1/promotion/codes/([^/]*)/magazines/([^/]+)", request -> refuseCode(request, mContent.magazine(request.match.group(2)) != null));
		server.route("PUT", "/clientapi/v1/extsub/magazines/([^/]+)/code", request -> refuseCode(request, mContent.magazine(request.match.group(1)) != null));
		server.route("PUT", "/clientapi/v1/extsub/providers/([^/]+)/code", request -> refuseCode(request, mContent.find("extsub", "provider_id", request.match.group(1)) != null));
		server.route("GET", "/clientapi/v1/extsubs/app", this::printSubscriptions);
		server.route("GET", "/clientapi/v1/google/project_number", request -> request.json(200, Json.write(map("project_number", mContent.kiosk.getAttribute("project")))));
		server.route("PUT", "/clientapi/v1/push/app/([^/]+)/udid/([^/]+)", this::registerPush);
		server.route("GET|PUT", "/clientapi/v1/push/app/config", this::pushConfig);
		server.route("GET", "/clientapi/v2/magazines/([^/]+)/libraryitems", this::libraryItems);
		server.route("GET", "/clientapi/v1/pdf/(\\d+)-(\\w+)/tiles", this::tiles);
	}

	private void authenticate(final Request request) throws IOException
	{
		if (request.form.get("app_token") == null || request.form.get("udid") == null)
		{
			request.json(400, error("app_token and udid are required"));
		}
		else
		{
			request.json(403, error("The app token " + request.form.get("app_token") + " is invalid"));
		}
	}

	private void categories(final Request request) throws IOException
	{
		final String locale = request.query.getOrDefault("_LOCALE_", "");
		request.json(200, Json.write(map("categories", categories(mContent.kiosk, 0, locale))));
	}

	private List<Object> categories(final Element parent, final int parentId, final String locale)
	{
		final List<Object> result = new ArrayList<Object>();
		for (final Element category : Content.children(parent, "category"))
		{
			final int id = Integer.parseInt(category.getAttribute("id"));
			final Map<String, Object> item = map("category_id", id);
			item.put("name", category.hasAttribute("name." + locale) ? category.getAttribute("name." + locale) : category.getAttribute("name"));
			item.put("magazine_count", mContent.magazines(m -> m.inCategory(category)).size());
			item.put("parent_categorie_id", parentId);
			item.put("sub_categories", categories(category, id, locale));
			result.add(item);
		}
		return result;
	}

	private void categoryCovers(final Request request) throws IOException
	{
		final Element category = mContent.find("category", "id", request.query.getOrDefault("category_id", ""));
		if (category == null)
		{
			request.json(404, error("No such category: " + request.query.get("category_id")));
			return;
		}
		covers(request, page(request, mContent.magazines(m -> m.inCategory(category))));
	}

	private List<Magazine> branded()
	{
		return mContent.magazines(m -> String.valueOf(m.owner).equals(mContent.kiosk.getAttribute("branded")));
	}

	/** The showroom shows a customer's magazines, and none for sale: the app makes every showroom cover free. */
	private void showroom(final Request request, final boolean size) throws IOException
	{
		final Element showroom = mContent.find("showroom", "customer", request.query.getOrDefault("customer", ""));
		if (showroom == null || !showroom.getAttribute("key").equals(request.query.get("key")))
		{
			request.json(401, error("Unknown showroom customer or key"));
			return;
		}
		final List<Magazine> magazines = mContent.magazines(m -> String.valueOf(m.owner).equals(showroom.getAttribute("owner")) && !m.forSale);
		if (size)
		{
			request.text(200, "text/plain", String.valueOf(magazines.size()));
		}
		else
		{
			covers(request, page(request, magazines));
		}
	}

	private void previousIssues(final Request request) throws IOException
	{
		final Element group = mContent.find("group", "ext", request.match.group(1));
		if (group == null)
		{
			request.json(404, error("No such group: " + request.match.group(1)));
			return;
		}
		covers(request, mContent.magazines(m -> m.group == group));
	}

	/** An unknown magazine gets no content, which the app reads as no cover (it reads no body of an error). */
	private void info(final Request request) throws IOException
	{
		final Magazine magazine = mContent.magazine(request.match.group(1));
		if (magazine == null)
		{
			request.reply(204, null, null);
			return;
		}
		request.json(200, Json.write(magazine.cover(mContent, request.host)));
	}

	private void products(final Request request) throws IOException
	{
		final Magazine magazine = mContent.magazine(request.match.group(1));
		if (magazine == null)
		{
			request.json(404, error("No such magazine: " + request.match.group(1)));
			return;
		}
		final Map<String, Object> answer = map("products", null);
		answer.put("extsub", null);
		answer.put("promo_code", null);
		if (magazine.forSale)
		{
			final List<Object> products = new ArrayList<Object>();
			final Map<String, Object> single = map("product_id", magazine.root.getAttribute("product"));
			single.put("type", "single");
			single.put("name", magazine.title());
			single.put("quantity", 1);
			single.put("price", magazine.root.getAttribute("price"));
			products.add(single);
			for (final Element subscription : Content.children(magazine.group, "subscription"))
			{
				final Map<String, Object> product = map("product_id", subscription.getAttribute("product"));
				product.put("type", subscription.getAttribute("type"));
				product.put("subscription_type", subscription.getAttribute("kind"));
				product.put("name", subscription.getAttribute("name"));
				product.put("quantity", Integer.parseInt(subscription.getAttribute("quantity")));
				product.put("subscription_id", Integer.parseInt(subscription.getAttribute("id")));
				product.put("price", subscription.getAttribute("price"));
				products.add(product);
			}
			answer.put("products", products);
			final Element extsub = mContent.find("extsub", "owner", String.valueOf(magazine.owner));
			if (extsub != null)
			{
				final Map<String, Object> print = attributes(extsub);
				print.put("name", extsub.getAttribute("provider_name"));
				answer.put("extsub", print);
			}
			final Element promo = Content.child(magazine.group, "promo");
			answer.put("promo_code", promo == null ? null : attributes(promo));
		}
		request.json(200, Json.write(answer));
	}

	/** Promo and print-subscription codes: none is valid (463 "invalid for this magazine"). */
	private void refuseCode(final Request request, final boolean known) throws IOException
	{
		if (known)
		{
			final Map<String, Object> answer = map("error", "The code is not valid for this magazine");
			answer.put("code_reassignment_allowed", false);
			request.json(463, Json.write(answer));
		}
		else
		{
			request.json(404, error("Resource not found"));
		}
	}

	private void printSubscriptions(final Request request) throws IOException
	{
		final List<Object> providers = new ArrayList<Object>();
		for (final Element extsub : Content.descendants(mContent.kiosk, "extsub", false))
		{
			providers.add(attributes(extsub));
		}
		request.json(200, Json.write(providers));
	}

	private void registerPush(final Request request) throws IOException
	{
		if (request.form.get("push_token") == null)
		{
			request.json(400, error("push_token is required"));
			return;
		}
		mPushRegistrations.put(request.match.group(1) + "/" + request.match.group(2), request.form);
		request.reply(204, null, null);
	}

	@SuppressWarnings("unchecked")
	private void pushConfig(final Request request) throws IOException
	{
		if (request.method.equals("PUT"))
		{
			for (final Object each : (List<Object>) Json.parse(new String(request.body, "UTF-8")))
			{
				final Map<String, Object> group = (Map<String, Object>) each;
				final Map<String, Boolean> settings = mPushSettings.get(String.valueOf(group.get("group_external_id")));
				for (final Object setting : (List<Object>) group.get("push_notification_settings"))
				{
					final Object key = ((Map<String, Object>) setting).get("key");
					if (settings == null || !settings.containsKey(key))
					{
						request.json(404, error("No such push setting: " + group.get("group_external_id") + " " + key));
						return;
					}
					settings.put((String) key, Boolean.TRUE.equals(((Map<String, Object>) setting).get("value")));
				}
			}
			request.reply(204, null, null);
			return;
		}
		final List<Object> groups = new ArrayList<Object>();
		for (final Element group : Content.descendants(mContent.kiosk, "group", false))
		{
			final List<Object> settings = new ArrayList<Object>();
			for (final Element push : Content.children(group, "push"))
			{
				final Map<String, Object> setting = map("key", push.getAttribute("key"));
				setting.put("value", mPushSettings.get(group.getAttribute("ext")).get(push.getAttribute("key")));
				setting.put("value_type", "bool");
				setting.put("key_translation", push.getAttribute("label"));
				settings.add(setting);
			}
			final Map<String, Object> item = map("group_external_id", group.getAttribute("ext"));
			item.put("group_title", group.getAttribute("title"));
			item.put("push_notification_settings", settings);
			groups.add(item);
		}
		request.json(200, Json.write(groups));
	}

	/** The objects of the served pages and of the back, with file item ids for the PDF pages (PdfFileItemIdList). */
	private void libraryItems(final Request request) throws IOException
	{
		final Magazine magazine = mContent.magazine(request.match.group(1));
		if (magazine == null)
		{
			request.json(404, error("No such magazine: " + request.match.group(1)));
			return;
		}
		final List<Object> pages = new ArrayList<Object>();
		for (final Element page : magazine.servedPages())
		{
			final Map<String, Object> item = map("id", pages.size());
			final Element first = Content.child(Content.child(page, "objects"), "object");
			item.put("thumbnail_url", "//" + request.host + "/files/" + magazine.owner + "/" + magazine.id + "/" + (first == null ? "cover.png" : first.getAttribute("file2")));
			item.put("items", items(magazine, Content.child(page, "objects")));
			pages.add(item);
		}
		final Map<String, Object> answer = map("pages", pages);
		answer.put("back_objects", items(magazine, Content.child(Content.child(magazine.root, "back"), "objects")));
		request.json(200, Json.write(answer));
	}

	private List<Object> items(final Magazine magazine, final Element objects)
	{
		final List<Object> items = new ArrayList<Object>();
		final Element settings = Content.child(magazine.root, "settings");
		for (final Element object : Content.children(objects, "object"))
		{
			if ("contentbox".equals(object.getAttribute("type")))
			{
				items.add(items(magazine, Content.child(object, "objects")));
				continue;
			}
			final String file = object.getAttribute("filename");
			final boolean pdf = file.endsWith(".pdf");
			final Map<String, Object> item = map("id", Integer.parseInt(object.getAttribute("id")));
			item.put("type", pdf ? "pdf" : object.getAttribute("type"));
			item.put("width", Integer.parseInt(object.hasAttribute("width") ? object.getAttribute("width") : Content.child(settings, "pageWidth").getTextContent()));
			item.put("height", Integer.parseInt(object.hasAttribute("height") ? object.getAttribute("height") : Content.child(settings, "pageHeight").getTextContent()));
			if (pdf)
			{
				item.put("file_item_id", magazine.id + "-" + file.substring(0, file.length() - 4));
			}
			items.add(item);
		}
		return items;
	}

	/** Four quarters of a served PDF page, cut by the file host (FileHost); transparent PNG ones for hideBack pages. */
	private void tiles(final Request request) throws IOException
	{
		final Magazine magazine = mContent.magazine(request.match.group(1));
		final String name = request.match.group(2);
		Element pdf = null;
		for (final Element page : magazine == null ? new ArrayList<Element>() : magazine.servedPages())
		{
			for (final Element object : Content.descendants(page, "object", false))
			{
				pdf = object.getAttribute("filename").equals(name + ".pdf") ? object : pdf;
			}
		}
		if (pdf == null)
		{
			request.json(404, error("No such file item: " + request.match.group(1) + "-" + name));
			return;
		}
		final String base = "//" + request.host + "/files/" + magazine.owner + "/" + magazine.id + "/tiles/" + name + "_";
		final Map<String, Object> tiles = new LinkedHashMap<String, Object>();
		for (final String quarter : new String[] { "0x0", "1x0", "0x1", "1x1" })
		{
			tiles.put(quarter, base + quarter + ".jpg");
			if ("1".equals(pdf.getAttribute("hideBack")))
			{
				tiles.put(quarter + "_png", base + quarter + ".png");
			}
		}
		request.json(200, Json.write(tiles));
	}

	private void covers(final Request request, final List<Magazine> magazines) throws IOException
	{
		final List<Object> covers = new ArrayList<Object>();
		for (final Magazine magazine : magazines)
		{
			covers.add(magazine.cover(mContent, request.host));
		}
		request.json(200, Json.write(covers));
	}

	/** page_start, page_length (0: to the end). */
	private static <T> List<T> page(final Request request, final List<T> list)
	{
		final int start = Math.min(list.size(), Integer.parseInt(request.query.getOrDefault("page_start", "0")));
		final int length = Integer.parseInt(request.query.getOrDefault("page_length", "0"));
		return list.subList(start, length == 0 ? list.size() : Math.min(list.size(), start + length));
	}

	private static Map<String, Object> attributes(final Element element)
	{
		final Map<String, Object> map = new LinkedHashMap<String, Object>();
		final NamedNodeMap attributes = element.getAttributes();
		for (int i = 0; i < attributes.getLength(); i++)
		{
			final Attr attribute = (Attr) attributes.item(i);
			if (!attribute.getName().equals("owner"))
			{
				map.put(attribute.getName(), attribute.getValue());
			}
		}
		return map;
	}

	static Map<String, Object> map(final String key, final Object value)
	{
		final Map<String, Object> map = new LinkedHashMap<String, Object>();
		map.put(key, value);
		return map;
	}

	static String error(final String message)
	{
		return Json.write(map("error", message));
	}
}
