package com.zenratra.keosklib.util;

import com.zenratra.keosklib.XmlModel;

import org.simpleframework.xml.transform.Matcher;
import org.simpleframework.xml.transform.Transform;

/**
 * A type matcher taking {@link Boolean} and {@link Boolean} compatible elements and matching them to specific values in an XML
 *
 */
public class CustomBooleanMatcher implements Matcher, XmlModel
{
	private static class CustomBooleanTransform implements Transform<Boolean>
	{
		@Override
		public Boolean read(final String value) throws Exception
		{
			// "1" and "true" in any case read as true. Everything else, including null, "0" and
			// "yes", reads as false.
			return "1".equals(value) || "true".equalsIgnoreCase(value);
		}

		@Override
		public String write(final Boolean value) throws Exception
		{
			return (value.toString());
		}
	}

	@SuppressWarnings("rawtypes")
	@Override
	public Transform<?> match(final Class type) throws Exception
	{
		// Returning null for other types leaves them to the serializer's default transforms.
		return type == Boolean.class ? new CustomBooleanTransform() : null;
	}
}
