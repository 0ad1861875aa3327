/*
 * Checks that globals.initializeConfig fills the static key fields of globals, indexs and
 * indexs_list with distinct values that differ from their bare numbers, yields the expected sample
 * values, and leaves every value unchanged on a second call.
 */
package kr.co.cyvaria.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GlobalsTest {

    private static Map<String, String> keys() throws IllegalAccessException {
        Map<String, String> values = new HashMap<>();
        for (Class<?> c : new Class<?>[]{globals.class, indexs.class, indexs_list.class}) {
            for (Field f : c.getDeclaredFields()) {
                // Reads only fields named keyCode or lookupKey plus digits, through get(null), so
                // they must be static Strings; the map key carries the class name so equal field
                // names in different classes stay apart.
                if (f.getName().matches("(keyCode|lookupKey)\\d+")) {
                    values.put(c.getSimpleName() + "." + f.getName(), (String) f.get(null));
                }
            }
        }
        return values;
    }

    @Test
    public void initializeConfigDecodesEveryKeyOnce() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        globals.initializeConfig(context);
        Map<String, String> first = keys();

        for (Map.Entry<String, String> e : first.entrySet()) {
            // For globals.keyCode10 the digits are 10, and the value must differ from that bare
            // number.
            assertNotEquals(e.getKey(), e.getKey().replaceAll("\\D", ""), e.getValue());
        }
        assertEquals("every key has its own value", first.size(), first.values().stream().distinct().count());
        // the startup address is the chat server's, through the app's own decrypt path
        assertEquals(System.getProperty("chat.server.url") + "k10", globals.keyCode10);
        assertTrue(globals.keyCode3.startsWith(context.getPackageName() + "."));
        assertEquals("k101.php", indexs.keyCode101);

        // A second call must leave the map equal to the first.
        globals.initializeConfig(context);
        assertEquals(first, keys());
    }
}
