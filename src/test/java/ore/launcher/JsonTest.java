/*
 * Checks the Json reader and writer. Parsing keeps document order and decodes escapes. Writing
 * reproduces compact text, with non-ASCII characters written as they are. Malformed input throws,
 * and the typed getters return the fallback for a value of the wrong type.
 */
package ore.launcher;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class JsonTest {

    @Test
    void readsInDocumentOrderAndWritesItBack() {
        String text = "{\"z\":1,\"a\":[true,null,-2.5,\"q\\\"\\\\\\n\\u00e9\"],\"m\":{}}";
        // Adds spaces around commas plus leading and trailing white space. The reader must skip
        // all of it.
        Map<String, Object> m = Json.object(" " + text.replace(",", " , ") + "\n");
        assertEquals(List.of("z", "a", "m"), List.copyOf(m.keySet()));
        assertEquals("q\"\\\n\u00e9", Json.list(m.get("a")).get(3));
        assertEquals(text.replace("\\u00e9", "\u00e9"), Json.write(m));
    }

    @Test
    void malformedTextOrAnotherRootThrows() {
        // Empty text, a list root, a missing value, an unclosed object, trailing text, an unquoted
        // key and a misspelled literal.
        for (String bad : new String[]{"", "[1]", "{\"a\":}", "{\"a\":1", "{\"a\":1} x", "{a:1}", "{\"a\":tru}"}) {
            assertThrows(RuntimeException.class, () -> Json.object(bad), bad);
        }
    }

    @Test
    void gettersFallBackOnOtherTypes() {
        Map<String, Object> m = Json.object("{\"n\":7,\"s\":\"7\",\"b\":true}");
        assertEquals(7, Json.num(m.get("n"), 0));
        assertEquals(0, Json.num(m.get("s"), 0));
        assertEquals("x", Json.str(m.get("n"), "x"));
        assertTrue(Json.bool(m.get("b"), false) && Json.bool(m.get("s"), true));
        assertTrue(Json.map(m.get("s")).isEmpty() && Json.list(null).isEmpty());
    }
}
