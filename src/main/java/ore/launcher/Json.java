/*
 * A small JSON reader and writer, so the launcher runs from one jar with no runtime dependency.
 * object parses a document whose root is an object; objects keep their document order. The
 * typed getters never throw: a value of another type, or null, gives the caller's fallback.
 */
package ore.launcher;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Hand-written JSON for manifests, settings, the install ledger and Prism's files. */
public final class Json {

    /**
     * The text being parsed. i is the cursor that value, string, number, space and peek all
     * advance.
     */
    private final String s;
    private int i;

    private Json(String s) {
        this.s = s;
    }

    /** Parses text whose root is an object; malformed text or another root throws. */
    @SuppressWarnings("unchecked")
    public static Map<String, Object> object(String text) {
        // Parses one value, then skips trailing white space. Any text left over is an error:
        // "{\"a\":1} x" fails with "trailing text".
        Json p = new Json(text);
        Object v = p.value();
        p.space();
        if (p.i < p.s.length()) throw p.error("trailing text");
        // A well-formed document with another root, such as "[1]", parses but is refused here.
        if (!(v instanceof Map)) throw new IllegalArgumentException("JSON root is not an object");
        return (Map<String, Object>) v;
    }

    @SuppressWarnings("unchecked")
    public static Map<String, Object> map(Object o) {
        // Collections.emptyMap is immutable. It lets chained lookups such as
        // map(f.get("env")).get("client") give null rather than throw.
        return o instanceof Map ? (Map<String, Object>) o : Collections.emptyMap();
    }

    @SuppressWarnings("unchecked")
    public static List<Object> list(Object o) {
        return o instanceof List ? (List<Object>) o : Collections.emptyList();
    }

    public static String str(Object o, String fallback) {
        return o instanceof String ? (String) o : fallback;
    }

    public static long num(Object o, long fallback) {
        // A fractional number is cut down by longValue: -2.5 gives -2.
        return o instanceof Number ? ((Number) o).longValue() : fallback;
    }

    public static boolean bool(Object o, boolean fallback) {
        return o instanceof Boolean ? (Boolean) o : fallback;
    }

    /** JSON text for maps, lists, strings, numbers, booleans and null. */
    public static String write(Object o) {
        StringBuilder b = new StringBuilder();
        write(o, b);
        return b.toString();
    }

    private static void write(Object o, StringBuilder b) {
        if (o == null || o instanceof Number || o instanceof Boolean) {
            // StringBuilder.append writes null as "null". A Long 1 becomes "1" and a Double -2.5
            // becomes "-2.5".
            b.append(o);
        } else if (o instanceof Map) {
            b.append('{');
            String sep = "";
            for (Map.Entry<?, ?> e : ((Map<?, ?>) o).entrySet()) {
                b.append(sep);
                // Keys pass through String.valueOf, so a key that is not a String is written as
                // its text.
                quote(String.valueOf(e.getKey()), b);
                b.append(':');
                write(e.getValue(), b);
                // The separator is empty before the first entry and a comma after it, so no
                // trailing comma is written.
                sep = ",";
            }
            b.append('}');
        } else if (o instanceof Collection) {
            b.append('[');
            String sep = "";
            for (Object v : (Collection<?>) o) {
                b.append(sep);
                write(v, b);
                sep = ",";
            }
            b.append(']');
        } else {
            // Any other object is written as its quoted toString.
            quote(o.toString(), b);
        }
    }

    private static void quote(String t, StringBuilder b) {
        b.append('"');
        for (char c : t.toCharArray()) {
            if (c == '"' || c == '\\') {
                b.append('\\').append(c);
            } else if (c == '\n') {
                b.append("\\n");
            } else if (c < 0x20) {
                b.append(String.format("\\u%04x", (int) c));
            } else {
                b.append(c);
            }
        }
        b.append('"');
    }

    // ---- reading ----

    private Object value() {
        // Every value may be preceded by white space, which is why callers need not skip it first.
        space();
        if (i >= s.length()) throw error("unexpected end");
        char c = s.charAt(i);
        if (c == '{') {
            i++;
            Map<String, Object> m = new LinkedHashMap<>();
            // peek also skips white space, so "{ }" is read as an empty object.
            if (peek('}')) return m;
            do {
                space();
                // Keys must be quoted strings. "{a:1}" fails here.
                if (i >= s.length() || s.charAt(i) != '"') throw error("expected a key");
                String key = string();
                expect(':');
                // A repeated key replaces the earlier value. LinkedHashMap keeps the key at its
                // first position.
                m.put(key, value());
            } while (peek(','));
            expect('}');
            return m;
        }
        if (c == '[') {
            i++;
            List<Object> l = new ArrayList<>();
            if (peek(']')) return l;
            do {
                l.add(value());
            } while (peek(','));
            expect(']');
            return l;
        }
        if (c == '"') return string();
        // Literals are matched by prefix. "tru" matches none and falls through to number.
        if (s.startsWith("true", i)) return word("true", Boolean.TRUE);
        if (s.startsWith("false", i)) return word("false", Boolean.FALSE);
        if (s.startsWith("null", i)) return word("null", null);
        return number();
    }

    private Object word(String w, Object v) {
        i += w.length();
        return v;
    }

    /**
     * Scans a run of number characters, then parses it as a Long for a plain integer or as a
     * Double otherwise. "7" gives Long 7 and "-2.5" gives Double -2.5.
     */
    private Object number() {
        int start = i;
        while (i < s.length() && "+-0123456789.eE".indexOf(s.charAt(i)) >= 0) i++;
        String n = s.substring(start, i);
        try {
            // An integer too large for a long matches this pattern, but parseLong throws. It is
            // then reported as "bad value".
            if (n.matches("-?\\d+")) return Long.parseLong(n);
            return Double.parseDouble(n);
        } catch (NumberFormatException e) {
            // i goes back to the start of the value, so the error's position points at it. For
            // "tru" the run is empty and parseDouble("") fails.
            i = start;
            throw error("bad value");
        }
    }

    private String string() {
        StringBuilder b = new StringBuilder();
        // Steps over the opening quote, which the caller has already checked.
        i++;
        while (true) {
            if (i >= s.length()) throw error("unterminated string");
            char c = s.charAt(i++);
            if (c == '"') return b.toString();
            if (c != '\\') {
                b.append(c);
                continue;
            }
            if (i >= s.length()) throw error("unterminated string");
            char e = s.charAt(i++);
            switch (e) {
                case 'b': b.append('\b'); break;
                case 'f': b.append('\f'); break;
                case 'n': b.append('\n'); break;
                case 'r': b.append('\r'); break;
                case 't': b.append('\t'); break;
                case 'u':
                    if (i + 4 > s.length()) throw error("bad escape");
                    try {
                        b.append((char) Integer.parseInt(s.substring(i, i + 4), 16));
                    } catch (NumberFormatException x) {
                        throw error("bad escape");
                    }
                    i += 4;
                    break;
                // Any other escaped character is kept as it is. This covers \", \\ and \/.
                default: b.append(e);
            }
        }
    }

    private void space() {
        while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++;
    }

    /** Skips white space and consumes c when it comes next. */
    private boolean peek(char c) {
        space();
        if (i < s.length() && s.charAt(i) == c) {
            i++;
            return true;
        }
        return false;
    }

    private void expect(char c) {
        if (!peek(c)) throw error("expected '" + c + "'");
    }

    /**
     * The message carries the cursor offset, e.g. "Bad JSON at 5: expected a key".
     */
    private IllegalArgumentException error(String what) {
        return new IllegalArgumentException("Bad JSON at " + i + ": " + what);
    }
}
