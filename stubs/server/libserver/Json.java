package libserver;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Minimal JSON reader/writer: objects are LinkedHashMaps, arrays ArrayLists, numbers Long or
 * Double. The writer leaves out object keys starting with "_" (server-side fields) unless told.
 */
final class Json {

	private final String s;
	private int i;

	private Json(String s) {
		this.s = s;
	}

	static Object parse(String text) {
		Json p = new Json(text);
		Object v = p.value();
		p.ws();
		if (p.i < text.length())
			throw p.error();
		return v;
	}

	static String write(Object v) {
		StringBuilder sb = new StringBuilder();
		write(sb, v, false);
		return sb.toString();
	}

	@SuppressWarnings("unchecked")
	static <T> T copy(T v) {
		StringBuilder sb = new StringBuilder();
		write(sb, v, true);
		return (T) parse(sb.toString());
	}

	private static void write(StringBuilder sb, Object v, boolean all) {
		if (v instanceof Map) {
			sb.append('{');
			boolean first = true;
			for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
				String k = (String) e.getKey();
				if (!all && k.startsWith("_"))
					continue;
				if (!first)
					sb.append(',');
				first = false;
				string(sb, k);
				sb.append(':');
				write(sb, e.getValue(), all);
			}
			sb.append('}');
		} else if (v instanceof List) {
			sb.append('[');
			List<?> l = (List<?>) v;
			for (int j = 0; j < l.size(); j++) {
				if (j > 0)
					sb.append(',');
				write(sb, l.get(j), all);
			}
			sb.append(']');
		} else if (v instanceof String) {
			string(sb, (String) v);
		} else {
			sb.append(v);
		}
	}

	private static void string(StringBuilder sb, String v) {
		sb.append('"');
		for (char c : v.toCharArray()) {
			if (c == '"' || c == '\\')
				sb.append('\\').append(c);
			else if (c < 0x20)
				sb.append(String.format("\\u%04x", (int) c));
			else
				sb.append(c);
		}
		sb.append('"');
	}

	private Object value() {
		ws();
		char c = s.charAt(i);
		if (c == '{') {
			Map<String, Object> m = new LinkedHashMap<>();
			i++;
			ws();
			if (s.charAt(i) == '}') {
				i++;
				return m;
			}
			do {
				ws();
				String k = str();
				ws();
				expect(':');
				m.put(k, value());
				ws();
			} while (s.charAt(i++) == ',');
			if (s.charAt(i - 1) != '}')
				throw error();
			return m;
		}
		if (c == '[') {
			List<Object> l = new ArrayList<>();
			i++;
			ws();
			if (s.charAt(i) == ']') {
				i++;
				return l;
			}
			do {
				l.add(value());
				ws();
			} while (s.charAt(i++) == ',');
			if (s.charAt(i - 1) != ']')
				throw error();
			return l;
		}
		if (c == '"')
			return str();
		if (s.startsWith("true", i)) {
			i += 4;
			return Boolean.TRUE;
		}
		if (s.startsWith("false", i)) {
			i += 5;
			return Boolean.FALSE;
		}
		if (s.startsWith("null", i)) {
			i += 4;
			return null;
		}
		int start = i;
		while (i < s.length() && "+-0123456789.eE".indexOf(s.charAt(i)) >= 0)
			i++;
		String n = s.substring(start, i);
		if (n.isEmpty())
			throw error();
		return n.matches("-?\\d+") ? (Object) Long.valueOf(n) : (Object) Double.valueOf(n);
	}

	private String str() {
		expect('"');
		StringBuilder sb = new StringBuilder();
		char c;
		while ((c = s.charAt(i++)) != '"') {
			if (c == '\\') {
				c = s.charAt(i++);
				switch (c) {
				case 'n': sb.append('\n'); break;
				case 't': sb.append('\t'); break;
				case 'r': sb.append('\r'); break;
				case 'b': sb.append('\b'); break;
				case 'f': sb.append('\f'); break;
				case 'u': sb.append((char) Integer.parseInt(s.substring(i, i + 4), 16)); i += 4; break;
				default: sb.append(c);
				}
			} else
				sb.append(c);
		}
		return sb.toString();
	}

	private void expect(char c) {
		if (s.charAt(i++) != c)
			throw error();
	}

	private void ws() {
		while (i < s.length() && Character.isWhitespace(s.charAt(i)))
			i++;
	}

	private IllegalArgumentException error() {
		return new IllegalArgumentException("Bad JSON at " + i);
	}
}
