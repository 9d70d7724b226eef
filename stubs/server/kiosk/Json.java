/*
 * Part of the kiosk server replacement: writes maps, lists, strings, numbers and booleans as JSON and
 * reads JSON back into the same types (the JDK has no JSON library).
 */
package kiosk;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class Json
{
	private final String mText;
	private int mPos;

	private Json(final String text)
	{
		mText = text;
	}

	static String write(final Object value)
	{
		if (value == null || value instanceof Number || value instanceof Boolean)
		{
			return String.valueOf(value);
		}
		final StringBuilder out = new StringBuilder();
		if (value instanceof Map)
		{
			for (final Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet())
			{
				out.append(out.length() == 0 ? "{" : ",").append(write(String.valueOf(entry.getKey()))).append(':').append(write(entry.getValue()));
			}
			return out.length() == 0 ? "{}" : out.append('}').toString();
		}
		if (value instanceof List)
		{
			for (final Object each : (List<?>) value)
			{
				out.append(out.length() == 0 ? "[" : ",").append(write(each));
			}
			return out.length() == 0 ? "[]" : out.append(']').toString();
		}
		out.append('"');
		for (final char c : value.toString().toCharArray())
		{
			out.append(c == '"' || c == '\\' ? "\\" + c : c < 0x20 ? String.format("\\u%04x", (int) c) : String.valueOf(c));
		}
		return out.append('"').toString();
	}

	static Object parse(final String text)
	{
		return new Json(text).value();
	}

	private Object value()
	{
		skipSpace();
		final char c = mText.charAt(mPos);
		if (c == '{')
		{
			final Map<String, Object> map = new LinkedHashMap<String, Object>();
			mPos++;
			while (next() != '}')
			{
				final String key = (String) value();
				next();
				map.put(key, value());
			}
			return map;
		}
		if (c == '[')
		{
			final List<Object> list = new ArrayList<Object>();
			mPos++;
			while (next() != ']')
			{
				list.add(value());
			}
			return list;
		}
		if (c == '"')
		{
			final StringBuilder out = new StringBuilder();
			for (char d = mText.charAt(++mPos); d != '"'; d = mText.charAt(++mPos))
			{
				if (d == '\\')
				{
					d = mText.charAt(++mPos);
					if (d == 'u')
					{
						d = (char) Integer.parseInt(mText.substring(mPos + 1, mPos + 5), 16);
						mPos += 4;
					}
					else
					{
						d = "\"\\/bfnrt".indexOf(d) < 3 ? d : "\"\\/\b\f\n\r\t".charAt("\"\\/bfnrt".indexOf(d));
					}
				}
				out.append(d);
			}
			mPos++;
			return out.toString();
		}
		final int start = mPos;
		while (mPos < mText.length() && ",}] \t\r\n".indexOf(mText.charAt(mPos)) < 0)
		{
			mPos++;
		}
		final String word = mText.substring(start, mPos);
		return word.equals("null") ? null : word.equals("true") || word.equals("false") ? Boolean.valueOf(word) : (Object) Double.valueOf(word);
	}

	/** Skips blanks and one separator (',' or ':'), then returns the next character without taking a closing bracket. */
	private char next()
	{
		skipSpace();
		if (mText.charAt(mPos) == ',' || mText.charAt(mPos) == ':')
		{
			mPos++;
			skipSpace();
		}
		final char c = mText.charAt(mPos);
		if (c == '}' || c == ']')
		{
			mPos++;
		}
		return c;
	}

	private void skipSpace()
	{
		while (mPos < mText.length() && Character.isWhitespace(mText.charAt(mPos)))
		{
			mPos++;
		}
	}
}
