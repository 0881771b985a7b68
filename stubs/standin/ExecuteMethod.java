/*
 * Stand-in for the API server's "execute" method (part of ApiServer): it runs the short scripts
 * the app sends in "code". Only what those scripts use is understood: statements "var x=VALUE"
 * and "return VALUE", where a VALUE is an API.method({...}) call, a variable or an object literal
 * {key:VALUE,...}, followed by any .key and [n] steps. Each call goes through the method registry.
 */
package standin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

class ExecuteMethod {
	static void register(final ApiServer s) {
		s.add("execute", (p, uid) -> {
			Map<String, Object> vars = new HashMap<String, Object>();
			for (String st : split(p.get("code"), ';')) {
				st = st.trim();
				if (st.startsWith("var ")) {
					int eq = st.indexOf('=');
					vars.put(st.substring(4, eq).trim(), value(s, st.substring(eq + 1).trim(), vars, uid));
				} else if (st.startsWith("return "))
					return value(s, st.substring(7).trim(), vars, uid);
			}
			return null;
		});
	}

	static Object value(ApiServer s, String e, Map<String, Object> vars, int uid) throws Exception {
		if (e.startsWith("{")) {
			JSONObject o = new JSONObject();
			for (String kv : split(e.substring(1, e.length() - 1), ',')) {
				int colon = kv.indexOf(':');
				o.put(kv.substring(0, colon).trim(), value(s, kv.substring(colon + 1).trim(), vars, uid));
			}
			return o;
		}
		Object v;
		int i;
		if (e.startsWith("API.")) {
			int open = e.indexOf('(');
			i = close(e, open);
			JSONObject args = new JSONObject(e.substring(open + 1, i - 1));
			Map<String, String> params = new HashMap<String, String>();
			for (Iterator<String> k = args.keys(); k.hasNext();) {
				String key = k.next();
				params.put(key, args.getString(key));
			}
			v = s.call(e.substring(4, open), params, uid);
		} else {
			for (i = 0; i < e.length() && Character.isJavaIdentifierPart(e.charAt(i)); i++)
				;
			v = vars.get(e.substring(0, i));
		}
		while (i < e.length()) {
			if (e.charAt(i) == '[') {
				int end = e.indexOf(']', i);
				v = ((JSONArray) v).get(Integer.parseInt(e.substring(i + 1, end)));
				i = end + 1;
			} else {
				int end = i + 1;
				while (end < e.length() && Character.isJavaIdentifierPart(e.charAt(end)))
					end++;
				v = ((JSONObject) v).get(e.substring(i + 1, end));
				i = end;
			}
		}
		return v;
	}

	/** The index after the bracket that closes the one at open. */
	static int close(String e, int open) {
		int depth = 0;
		boolean quoted = false;
		for (int i = open; i < e.length(); i++) {
			char c = e.charAt(i);
			if (c == '"')
				quoted = !quoted;
			else if (!quoted && (c == '(' || c == '{' || c == '['))
				depth++;
			else if (!quoted && (c == ')' || c == '}' || c == ']') && --depth == 0)
				return i + 1;
		}
		return e.length();
	}

	/** Splits at the separators that stand outside brackets and quotes. */
	static List<String> split(String e, char sep) {
		List<String> r = new ArrayList<String>();
		int start = 0;
		for (int i = 0; i < e.length(); i++) {
			char c = e.charAt(i);
			if (c == '(' || c == '{' || c == '[' || c == '"')
				i = c == '"' ? e.indexOf('"', i + 1) : close(e, i) - 1;
			else if (c == sep) {
				r.add(e.substring(start, i));
				start = i + 1;
			}
		}
		r.add(e.substring(start));
		return r;
	}
}
