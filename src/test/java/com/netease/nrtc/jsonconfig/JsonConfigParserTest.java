/*
 * Feeds JsonConfigParser a single JSON document whose "default" section holds named groups, with
 * only "common" and "model-x" selected. The map parsed under "default" is then checked on several
 * points: values converted to each key's type, values outside a key's options dropped, unknown
 * keys dropped, model-x overriding common, model-y ignored, and an include/exclude object turned
 * into a MapConverter. A truncated document yields an empty map.
 */
package com.netease.nrtc.jsonconfig;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.netease.nrtc.compat.MapConverter;
import com.netease.nrtc.compat2.ConfigKeys;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class JsonConfigParserTest {

    @Test
    @SuppressWarnings("unchecked")
    public void keysAreTypedFilteredAndGroupedByDevice() throws Exception {
        JsonConfigParser parser = new JsonConfigParser(ConfigKeys.converter);
        // Only the groups named here are read. model-y is not listed, so its audio.ns.type never
        // reaches the result.
        parser.setCategories(Arrays.asList("common", "model-x"));
        Map<String, Object> parsed = parser.parseStream(stream("{\"default\": {"
                + "\"common\": {\"video.init.bitrate\": \"600\", \"audio.mode\": 7, \"no.such.key\": 1,"
                + " \"audio.hw_aec.blacklist\": \"true\", \"audio.codec\": \"amr\","
                + " \"audio.decoder.mime.blacklist\": {\"include\": [\"audio/flac\"], \"exclude\": [\"audio/mpeg\"]}},"
                + "\"model-x\": {\"video.init.bitrate\": 700},"
                + "\"model-y\": {\"audio.ns.type\": 1}}}"));
        Map<String, Object> values = (Map<String, Object>) parsed.get("default");

        // common gives the string "600" and model-x gives 700. The result is the Integer 700 from
        // model-x.
        assertEquals(700, values.get("video.init.bitrate"));      // the device's own group wins
        // The string "true" comes back as Boolean.TRUE, so string values are converted to the
        // key's type.
        assertEquals(Boolean.TRUE, values.get("audio.hw_aec.blacklist"));
        assertFalse(values.containsKey("audio.mode"));            // 7 is not among its options
        assertFalse(values.containsKey("audio.codec"));           // nor is "amr"
        assertFalse(values.containsKey("no.such.key"));
        assertFalse(values.containsKey("audio.ns.type"));         // another device's group
        // The object's "include" and "exclude" arrays land in mIncludes and mExcludes.
        MapConverter mimes = (MapConverter) values.get("audio.decoder.mime.blacklist");
        assertArrayEquals(new Object[]{"audio/flac"}, mimes.mIncludes);
        assertArrayEquals(new Object[]{"audio/mpeg"}, mimes.mExcludes);

        // A cut-off document yields an empty map; parseStream does not throw.
        assertTrue(parser.parseStream(stream("{\"default\": {\"common\": ")).isEmpty());
    }

    private static ByteArrayInputStream stream(String text) {
        return new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8));
    }
}
