/*
 * Checks JsonCodec's request envelope and its reply parsing, reading the results with Gson's
 * JsonParser. A request is an object with customer.name, uid, mac and a two-entry cmd array: first
 * an id entry naming the command, then the payload. Replies are read the other way: the result
 * code is the first cmd_result in cmd, and the payload is the first cmd entry without an id.
 */
package app.net.json;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;

/** The device request envelope and reply parsing that every device job goes through. */
public class JsonCodecTest {

    @Test
    public void requestEnvelopePutsIdEntryBeforePayload() {
        DeviceFeatures features = new DeviceFeatures();
        String json = JsonCodec.toRequestJson("GARMETRA", "uid-1", "001122334455", "set", features);
        JsonObject root = JsonParser.parseString(json).getAsJsonObject();
        assertEquals("GARMETRA", root.get("customer.name").getAsString());
        assertEquals("uid-1", root.get("uid").getAsString());
        assertEquals("001122334455", root.get("mac").getAsString());
        JsonArray cmd = root.getAsJsonArray("cmd");
        assertEquals(2, cmd.size());
        assertEquals("set", cmd.get(0).getAsJsonObject().get("id").getAsString());
        // the payload entry has no "id", so the reply parser skips the id entry and finds it
        assertNull(cmd.get(1).getAsJsonObject().get("id"));
    }

    @Test
    public void nullsAreWrittenOnlyByTheDefaultEnvelope() {
        // Both calls pass a null uid: the default envelope writes it as a JSON null, so the key
        // exists, while the skip-nulls variant leaves the key out.
        String withNulls = JsonCodec.toRequestJson("V", null, "m", "get", new DeviceFeatures());
        String skipped = JsonCodec.toRequestJsonSkipNulls("V", null, "m", "get", new DeviceFeatures());
        assertEquals(true, JsonParser.parseString(withNulls).getAsJsonObject().has("uid"));
        assertEquals(false, JsonParser.parseString(skipped).getAsJsonObject().has("uid"));
    }

    @Test
    public void resultCodeIsTheFirstCmdResultAndMinus99Otherwise() {
        // With cmd_result 0 then 3, the first one wins and gives 0.
        assertEquals(0, JsonCodec.parseCommandResultCode(
                "{\"cmd\":[{\"id\":\"set\"},{\"cmd_result\":0},{\"cmd_result\":3}]}"));
        // -99 covers each unusable reply here: no cmd_result entry, no cmd array, a top-level
        // array, empty text and truncated JSON; none of these throws.
        assertEquals(-99, JsonCodec.parseCommandResultCode("{\"cmd\":[{\"id\":\"set\"}]}"));
        assertEquals(-99, JsonCodec.parseCommandResultCode("{\"status\":1}"));
        assertEquals(-99, JsonCodec.parseCommandResultCode("[1,2]"));
        assertEquals(-99, JsonCodec.parseCommandResultCode(""));
        assertEquals(-99, JsonCodec.parseCommandResultCode("{\"cmd\":"));
    }

    @Test
    public void commandObjectIsTheFirstEntryWithoutId() {
        String reply = "{\"cmd\":[{\"id\":\"get\"},{\"feature\":{\"power.switch\":1}}]}";
        // The second entry has no id, so it is decoded into DeviceFeatures, with power.switch
        // landing in feature.powerSwitch; the result comes back as Object and needs the cast.
        DeviceFeatures parsed = (DeviceFeatures) JsonCodec.parseCommandObject(reply, DeviceFeatures.class);
        assertEquals(1, parsed.feature.powerSwitch);
        // null both when every entry has an id and when the text is not JSON.
        assertNull(JsonCodec.parseCommandObject("{\"cmd\":[{\"id\":\"get\"}]}", DeviceFeatures.class));
        assertNull(JsonCodec.parseCommandObject("not json {", DeviceFeatures.class));
    }
}
