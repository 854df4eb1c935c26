/*
 * Converts between Java objects and JSON with Gson, and reads command replies with org.json.
 * Outgoing commands are wrapped in a CommandRequest whose commands list holds the payload; replies
 * are read from their cmd array, where parseCommand and decode take the first entry without an id,
 * getUpgradeStatus the first with status and getCmdResult the first with cmd_result. Many Gson
 * instances here handle only @Expose fields; toJsonWithOptions and fromJsonWithOptions build
 * theirs through createGson, which also drops protected fields. Gson instances are created per
 * call and not cached.
 */
package app.util2;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.google.gson.JsonSyntaxException;
import com.google.gson.TypeAdapter;

import java.lang.reflect.Modifier;
import java.lang.reflect.Type;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.data.AppLog;
import app.net.json.CommandRequest;

public class JsonUtil {
    /**
     * Pairs a type with the adapter that createGson registers for it when an instance is passed
     * instead of null.
     */
    private static final class TypeAdapterOptions {
        private Class type;
        private TypeAdapter adapter;
    }

    public static String buildCommandJson(String strVendor, String strUID, String strMacAddr, String strCMD, Object objSrc) {

        CommandRequest data = new CommandRequest(strVendor, strUID, strMacAddr, strCMD);
        data.commands.add(objSrc);
        Gson gson = new GsonBuilder()
                .excludeFieldsWithoutExposeAnnotation()
                .serializeNulls().create();
        return gson.toJson(data);
    }

    /**
     * Same as buildCommandJson except null fields are left out of the JSON entirely.
     */
    public static String buildCommandJsonNoNulls(String strVendor, String strUID, String strMacAddr, String strCMD, Object objSrc) {

        CommandRequest data = new CommandRequest(strVendor, strUID, strMacAddr, strCMD);
        data.commands.add(objSrc);
        Gson gson = new GsonBuilder()
                .excludeFieldsWithoutExposeAnnotation()
                .create();
        return gson.toJson(data);
    }


    /**
     * Parse json to commands
     *
     * @return the first command without an "id", or null if there is none
     */
    public static <T> T parseCommand(String strJSON, Class<T> cls) {
        if (strJSON == null || strJSON.length() == 0)
            return null;
        try {
            JSONObject obj = new JSONObject(strJSON);
            if (obj.has("cmd")) {
                JSONArray cmds = obj.getJSONArray("cmd");
                int n;
                for (n = 0; n < cmds.length(); n++) {
                    // Entries carrying an id are skipped and the first one without it is decoded,
                    // so later entries are never read; a missing cmd key or any parse error gives
                    // null.
                    if (cmds.getJSONObject(n).has("id")) {
                        continue;
                    } else {
                        GsonBuilder gsonBuilder = new GsonBuilder()
                                .excludeFieldsWithoutExposeAnnotation();
                        // serializeNulls affects only writing, so it does not change this fromJson
                        // call.
                        gsonBuilder.serializeNulls();
                        Gson gson = gsonBuilder.create();

                        return gson.fromJson(cmds.getJSONObject(n).toString(), cls);
                    }
                }
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }

    /**
     * Reads the integer under the literal key upgrade.status inside the status object of the first
     * cmd entry that has a status key; for {"cmd":[{"id":1},{"status":{"upgrade.status":2}}]} it
     * returns 2. Empty input, a missing cmd array, a status that is not an object or one lacking
     * that key all end in -1.
     */
    public static int getUpgradeStatus(String strJSON) {
        if (strJSON == null || strJSON.length() == 0)
            return -1;
        try {
            JSONObject obj = new JSONObject(strJSON);
            JSONArray cmds = obj.getJSONArray("cmd");
            int n;
            for (n = 0; n < cmds.length(); n++) {
                if (cmds.getJSONObject(n).has("status")) {
                    AppLog.log("status =" + cmds.getJSONObject(n).get("status"));

                    return cmds.getJSONObject(n).getJSONObject("status").getInt("upgrade.status");
                }
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return -1;
    }


    /**
     * Returns the integer cmd_result of the first cmd entry that has one; -99 stands for empty
     * input, no cmd key, no such entry and parse errors alike, and also matches a reply whose
     * result is itself -99.
     */
    public static int getCmdResult(String strJSON) {
        if (strJSON == null || strJSON.length() == 0)
            return -99;
        try {
            JSONObject obj = new JSONObject(strJSON);
            if (obj.has("cmd")) {
                JSONArray cmds = obj.getJSONArray("cmd");
                int n;
                for (n = 0; n < cmds.length(); n++) {
                    JSONObject json = cmds.getJSONObject(n);
                    if (json.has("cmd_result")) {
                        return json.getInt("cmd_result");
                    }
                }
            }

        } catch (Exception td) {
            td.printStackTrace();
        }
        return -99;
    }


    /**
     * Convert object to Json string with all fields annotated with @Expose
     * included, everything else excluded
     */
    @NonNull
    public static String toJson2(@NonNull Object object) {
        return toJsonWithOptions(true, true, object);
    }

    /**
     * Routes through createGson with no adapter, so besides the two flags, protected fields are
     * always left out.
     */
    @NonNull
    public static String toJsonWithOptions(boolean excludeFieldsWithoutExposeAnnotation,
                                           boolean serializeNulls, @NonNull Object object) {
        final Gson gson = createGson(excludeFieldsWithoutExposeAnnotation, serializeNulls, null);
        return gson.toJson(object);
    }

    public static String toJsonPlain(Object objSrc) {
        Gson gson = new GsonBuilder()
                .excludeFieldsWithoutExposeAnnotation()
                .serializeNulls().create();
        return gson.toJson(objSrc);
    }

    /**
     * Only JsonSyntaxException is caught and turned into null; other runtime exceptions from Gson
     * reach the caller.
     */
    public static <T> T fromJsonExposed(final String strJSON, Class<T> cls) {
        if (strJSON == null || strJSON.length() == 0)
            return null;
        GsonBuilder gsonBuilder = new GsonBuilder()
                .excludeFieldsWithoutExposeAnnotation();
        gsonBuilder.serializeNulls();
        Gson gson = gsonBuilder.create();
        try {
            return gson.fromJson(strJSON, cls);
        } catch (JsonSyntaxException ex) {
            ex.printStackTrace();
        }
        return null;
    }

    /**
     * Reads any JSON primitive as a string, so the number 42 becomes "42" and true becomes "true";
     * an object or array fails in getAsJsonPrimitive.
     */
    public static class StringAdapter implements JsonSerializer<String>, JsonDeserializer<String> {

        @Override
        public JsonElement serialize(String src, Type typeOfSrc,
                                     JsonSerializationContext context) {
            if (src == null)
                return new JsonPrimitive("");
            else
                return new JsonPrimitive(src.toString());
        }

        @Override
        public String deserialize(JsonElement json, Type typeOfT,
                                  JsonDeserializationContext context) throws JsonParseException {

            return json.getAsJsonPrimitive().getAsString();
        }

    }

    @Nullable
    public static <T> T fromJsonWithStringAdapter(@Nullable final String json, @NonNull final Type aClass) throws JsonSyntaxException {

        if (json == null || json.isEmpty()) return null;

        final Gson gson = new GsonBuilder()
                .registerTypeAdapter(String.class, new StringAdapter())
                .serializeNulls().create();

        return gson.fromJson(json, aClass);
    }

    /**
     * Reads every field, @Expose or not. Null for empty or unparseable input.
     */
    @Nullable
    public static <T> T fromJson(@Nullable final String json, @NonNull final Type type) {
        if (json == null || json.isEmpty()) return null;
        try {
            // A default Gson, so static and transient fields are skipped as usual.
            return new Gson().fromJson(json, type);
        } catch (JsonParseException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * The payload of a command reply, the first "cmd" entry without an "id" (as parseCommand),
     * with every field read. Unlike parseCommand, a reply without one throws.
     */
    public static <T> T decode(String strJSON, Class<T> cls) throws JSONException {
        JSONArray cmds = new JSONObject(strJSON).getJSONArray("cmd");
        for (int n = 0; n < cmds.length(); n++) {
            if (!cmds.getJSONObject(n).has("id")) {
                // Uses a default Gson, so @Expose is ignored; a cmd element that is not an object
                // makes getJSONObject throw JSONException.
                return new Gson().fromJson(cmds.getJSONObject(n).toString(), cls);
            }
        }
        throw new JSONException("no payload in " + strJSON);
    }

    /**
     * Convert Json string to object where all fields annotated with @Expose
     * included, everything else excluded
     *
     * @param json  the json to parse
     * @param aClass the runtime type which the json converts to
     * @return null if parse error
     */
    @Nullable
    public static <T> T fromJson2(@Nullable final String json, @NonNull final Class<T> aClass) throws JsonSyntaxException {
        // Delegates with both flags on, so createGson also skips protected fields here.
        return fromJsonWithOptions(true, true, json, aClass);
    }

    @Nullable
    public static <T> T fromJsonWithOptions(boolean excludeFieldsWithoutExposeAnnotation,
                                            boolean serializeNulls,
                                            @Nullable final String json, @NonNull final Class<T> aClass) throws JsonSyntaxException {
        // Any exception during parsing, including a type mismatch, is printed and turned into
        // null.
        if (json == null || json.isEmpty()) return null;
        try {
            return createGson(excludeFieldsWithoutExposeAnnotation, serializeNulls, null).fromJson(json, aClass);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public static Gson createGson(boolean excludeFieldsWithoutExposeAnnotation,
                                  boolean serializeNulls,
                                  TypeAdapterOptions typeAdapterOptions) {
        final GsonBuilder gsonBuilder = new GsonBuilder();
        if (excludeFieldsWithoutExposeAnnotation) {
            gsonBuilder.excludeFieldsWithoutExposeAnnotation();
        }
        if (serializeNulls) {
            gsonBuilder.serializeNulls();
        }
        if (typeAdapterOptions != null) {
            gsonBuilder.registerTypeAdapter(typeAdapterOptions.type, typeAdapterOptions.adapter);
        }
        // excludeFieldsWithModifiers replaces Gson's default exclusion of static and transient
        // fields, so Gson objects built here skip protected fields instead and include static or
        // transient fields that otherwise qualify.
        gsonBuilder.excludeFieldsWithModifiers(Modifier.PROTECTED);

        return gsonBuilder.create();
    }
}
