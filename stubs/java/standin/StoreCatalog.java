/*
 * Part of the app-store stand-ins (Google Play billing, Amazon In-App Purchasing), no library of
 * its own: the products that the stores sell, as a publisher lists them in the store's console.
 * They are the product ids and prices in stubs/content (system property stubs.content).
 */
package standin;

import java.io.File;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public final class StoreCatalog
{
	private static Map<String, String> sPrices;
	private static final Set<String> sSubscriptions = new HashSet<String>();

	private StoreCatalog()
	{
	}

	/** The price that the store shows for a product, or null when it sells no such product. */
	public static synchronized String price(final String productId)
	{
		if (sPrices == null)
		{
			sPrices = new HashMap<String, String>();
			final File content = new File(System.getProperty("stubs.content", "stubs/content"));
			final File[] magazines = new File(content, "magazines").listFiles();
			read(new File(content, "kiosk.xml"));
			for (int i = 0; magazines != null && i < magazines.length; i++)
			{
				read(magazines[i]);
			}
		}
		return sPrices.get(productId);
	}

	public static synchronized boolean isSubscription(final String productId)
	{
		return price(productId) != null && sSubscriptions.contains(productId);
	}

	private static void read(final File file)
	{
		try
		{
			final NodeList elements = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file).getElementsByTagName("*");
			for (int i = 0; i < elements.getLength(); i++)
			{
				final Element element = (Element) elements.item(i);
				if (element.hasAttribute("product") && element.hasAttribute("price"))
				{
					sPrices.put(element.getAttribute("product"), element.getAttribute("price") + " €");
					if (element.getTagName().equals("subscription"))
					{
						sSubscriptions.add(element.getAttribute("product"));
					}
				}
			}
		}
		catch (final Exception e)
		{
			// a file that cannot be read lists no products
		}
	}
}
