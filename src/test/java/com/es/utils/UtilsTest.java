/*
 * Checks small shared helpers: pooled formatters and their reuse, JSON read into plain Java
 * values, JSON parsing that never returns null, hashing, closing that swallows errors, and logging
 * filtered by level under one tag.
 */
package com.es.utils;

import static org.junit.Assert.*;

import android.util.Log;

import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.ralmedor.bingo.AppTest;

import java.io.Closeable;
import java.lang.reflect.Type;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

/** The utilities offered to the app's code. */
public class UtilsTest extends AppTest {
    @Test
    public void formatterPoolHandsOutReusesAndClears() {
        FormatterPool pool = new FormatterPool();
        FormatterWrapper first = pool.acquire();
        assertEquals("a-007", first.format("%s-%03d", "a", 7));
        assertEquals("ff", first.format("%x", 255));
        // Releasing the same wrapper twice still lets it be handed out only once; the acquire
        // after it builds a new one.
        pool.release(first);
        pool.release(first);
        assertSame(first, pool.acquire());
        assertNotSame(first, pool.acquire());
        pool.release(first);
        // clear() drops released wrappers, so acquire builds a new one.
        pool.clear();
        assertNotSame(first, pool.acquire());
    }

    @Test
    public void objectDeserializerGivesPlainValues() {
        Type type = new TypeToken<Map<String, Object>>() {}.getType();
        Map<String, Object> map = new GsonBuilder().registerTypeAdapter(type, new ObjectDeserializer()).create()
                .fromJson("{\"a\":[2.0,3000000000,2.5,1e20,true,\"s\",null],\"o\":{\"k\":{}}}", type);
        // Whole numbers become Integer when they fit and Long when not, so 2.0 gives 2 and
        // 3000000000 a Long; 2.5 and 1e20 stay Double, and the top level is a HashMap.
        assertEquals(Arrays.asList(2, 3000000000L, 2.5, 1e20, true, "s", null), map.get("a"));
        assertEquals(HashMap.class, map.getClass());
        assertEquals(new HashMap<>(), ((Map<?, ?>) map.get("o")).get("k"));
    }

    @Test
    public void parseJsonObjectIsNeverNullMd5IsHexCloseIsQuiet() {
        assertEquals(7, LangUtils.parseJsonObject("{\"status\":7}").optInt("status"));
        // null, empty, array and broken input all give an empty object rather than null or an
        // exception.
        for (String bad : new String[]{null, "", "[1]", "{bad"}) {
            assertEquals(0, LangUtils.parseJsonObject(bad).length());
        }
        assertEquals("d41d8cd98f00b204e9800998ecf8427e", IOUtils.md5(""));
        IOUtils.close(null);
        // An IOException thrown by close is swallowed, not rethrown.
        IOUtils.close((Closeable) () -> { throw new java.io.IOException("x"); });
    }

    @Test
    public void logsUnderTagFromMinimumLevel() {
        ShadowLog.clear();
        int level = BaseConfig.MIN_LOG_LEVEL;
        BaseConfig.MIN_LOG_LEVEL = Log.WARN;
        LogUtils.i("dropped");
        LogUtils.w(new IllegalStateException("boom"), "warned");
        // MIN_LOG_LEVEL is static, so it is restored before the asserts, which could otherwise
        // fail first and leave WARN for later tests.
        BaseConfig.MIN_LOG_LEVEL = level;
        assertEquals(1, ShadowLog.getLogsForTag(BaseConfig.TAG).size());
        ShadowLog.LogItem item = ShadowLog.getLogsForTag(BaseConfig.TAG).get(0);
        assertEquals(Log.WARN, item.type);
        // The message is followed by a newline and the exception's stack trace.
        assertTrue(item.msg.startsWith("warned\njava.lang.IllegalStateException: boom"));
    }
}
