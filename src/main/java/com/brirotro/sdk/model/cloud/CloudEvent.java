/*
 * Represents a cloud event as an insertion-ordered map whose entries form the JSON payload, plus a
 * type tag and a local id kept in transient fields outside the map. Factories and chained setters
 * fill the known keys. toRoom writes the map as JSON into a CloudEventRoom row and keeps id, type
 * and sensorId in their own columns, and fromRoom reverses it. Parsing uses
 * CloudEventExtrasMapDeserializer, registered on the shared sGson, which gives each known key a
 * fixed Java type so the casts in the unboxing getters hold.
 */
package com.brirotro.sdk.model.cloud;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;
import com.brirotro.sdk.data.DataJsonConverter;
import com.brirotro.sdk.model.common.IDataDeserializer;
import com.brirotro.sdk.model.common.IMapParser;
import com.brirotro.sdk.repository.local.database.room.CloudEventRoom;

import java.lang.reflect.Type;
import java.util.LinkedHashMap;
import java.util.Map;

public class CloudEvent extends LinkedHashMap<String, Object> {
    /**
     * Static initializers run in textual order, so this is built before the static block below.
     * That block registers the deserializer against this exact type, so only conversions requested
     * with sMapType go through it.
     */
    public static Type sMapType = new TypeToken<Map<String, Object>>() {
    }.getType();

    public interface Keys {
        String projectId = "projectId";
        String sensorId = "sensorId";
        String subjectId = "subjectId";
        String start = "start";
        String end = "end";
        String time = "time";
        String description = "description";
        String subtype = "subtype";
        String extension = "extension";
        String recordTime = "recordTime";
        String manual = "manual";
        String timezone = "timezone";
    }

    public interface SubTypes {
        String FlashClear = "FlashClear";
        String LeadOff = "LeadOff";
        String BatteryLow = "BatteryLow";
        String Connect = "Connect";
        String Disconnect = "Disconnect";
    }

    public static final String tag_userEvent = "userEvent";

    /**
     * The userEvent tag goes into the transient type field, not the map, so it stays out of the
     * JSON and reaches storage only through the type column in toRoom.
     */
    public static CloudEvent userEvent(String sensorId, long start, long end, String description) {
        return new CloudEvent()
                .setType(tag_userEvent)
                .setSensorId(sensorId)
                .setStart(start)
                .setEnd(end)
                .setDescription(description);
    }

    public static final String tag_sensorEvent = "sensorEvent";

    public static CloudEvent sensorEvent(String sensorId, long time) {
        return new CloudEvent()
                .setType(tag_sensorEvent)
                .setSensorId(sensorId)
                .setTime(time);
    }

    /**
     * Gson writes a Map subclass as its entries alone, so neither this field nor id ever appears
     * in toJson output.
     */
    private transient String type;

    public String getType() {
        return type;
    }

    public CloudEvent setType(String type) {
        this.type = type;
        return this;
    }

    private transient long id;

    public long getId() {
        return id;
    }

    public CloudEvent setId(long id) {
        this.id = id;
        return this;
    }

    /**
     * Returns null both when the key is absent and when it maps to null. The cast is unchecked, so
     * a wrong T surfaces as a ClassCastException where the caller uses the result, not here.
     */
    public <T> T getValue(String key) {
        if (containsKey(key)) {
            return (T) get(key);
        }
        return null;
    }

    public String getProjectId() {
        return getValue(Keys.projectId);
    }

    public CloudEvent setProjectId(String projectId) {
        put(Keys.projectId, projectId);
        return this;
    }

    public String getSensorId() {
        return getValue(Keys.sensorId);
    }

    public CloudEvent setSensorId(String sensorId) {
        put(Keys.sensorId, sensorId);
        return this;
    }

    public String getSubjectId() {
        return getValue(Keys.subjectId);
    }

    public CloudEvent setSubjectId(String subjectId) {
        put(Keys.subjectId, subjectId);
        return this;
    }

    /**
     * Unboxes the stored value, so it throws NullPointerException when start was never set and
     * ClassCastException unless the value is a Long. setStart and the deserializer both store
     * Long.
     */
    public long getStartTime() {
        return (long) getValue(Keys.start);
    }

    public CloudEvent setStart(long startTime) {
        put(Keys.start, startTime);
        return this;
    }

    public long getEndTime() {
        return (long) getValue(Keys.end);
    }

    public CloudEvent setEnd(long endTime) {
        put(Keys.end, endTime);
        return this;
    }

    /**
     * Same unboxing rule. sensorEvent always sets time but userEvent does not, so calling this on
     * a user event throws NullPointerException.
     */
    public long getTime() {
        return (long) getValue(Keys.time);
    }

    public CloudEvent setTime(long time) {
        put(Keys.time, time);
        return this;
    }

    public String getDescription() {
        return getValue(Keys.description);
    }

    public CloudEvent setDescription(String description) {
        put(Keys.description, description);
        return this;
    }

    public String getSubtype() {
        return getValue(Keys.subtype);
    }

    public CloudEvent setSubtype(String subtype) {
        put(Keys.subtype, subtype);
        return this;
    }

    /**
     * A JsonObject, which is what the deserializer leaves under extension, is converted with sGson
     * to a LinkedHashMap. LinkedHashMap.class is not the registered sMapType, so that conversion
     * uses Gson's default map handling rather than CloudEventExtrasMapDeserializer.
     */
    public Map<String, Object> getExtension() {
        Object extension = getValue(Keys.extension);
        // Read back from JSON, the extension is kept as the JsonObject that was stored.
        return extension instanceof JsonObject ? sGson.fromJson((JsonObject) extension, LinkedHashMap.class) : (Map<String, Object>) extension;
    }

    public CloudEvent setExtension(Map<String, Object> extension) {
        put(Keys.extension, extension);
        return this;
    }

    public long getRecordTime() {
        return (long) getValue(Keys.recordTime);
    }

    public CloudEvent setRecordTime(long recordTime) {
        put(Keys.recordTime, recordTime);
        return this;
    }

    public int getManual() {
        return (int) getValue(Keys.manual);
    }

    public CloudEvent setManual(int manual) {
        put(Keys.manual, manual);
        return this;
    }

    public String toJson() {
        return sGson.toJson(this);
    }

    /**
     * Restores id and type from the row's columns, then merges the parsed event JSON. Parsing with
     * sMapType routes through CloudEventExtrasMapDeserializer, so known keys come back as Long,
     * Integer, String or JsonObject. A null event string makes fromJson return null, and putAll
     * then throws.
     */
    public static CloudEvent fromRoom(CloudEventRoom cloudEventRoom) {
        CloudEvent cloudEvent = new CloudEvent();
        cloudEvent.setId(cloudEventRoom.id);
        cloudEvent.setType(cloudEventRoom.type);
        cloudEvent.putAll((Map<? extends String, ?>) sGson.fromJson(cloudEventRoom.event, sMapType));
        return cloudEvent;
    }

    /**
     * sensorId is copied into its own column and also stays inside the JSON event text, so the row
     * holds it in both places.
     */
    public static CloudEventRoom toRoom(CloudEvent cloudEvent) {
        CloudEventRoom cloudEventRoom = new CloudEventRoom();
        cloudEventRoom.id = cloudEvent.getId();
        cloudEventRoom.type = cloudEvent.getType();
        cloudEventRoom.sensorId = cloudEvent.getSensorId();
        cloudEventRoom.event = sGson.toJson(cloudEvent);
        return cloudEventRoom;
    }

    /**
     * Returns a plain Map, not a CloudEvent, so there is no type or id. Known keys are typed the
     * same way as in fromRoom.
     */
    public static Map<String, Object> fromJson(String json) {
        return sGson.fromJson(json, sMapType);
    }


    public static Gson sGson;
    /**
     * Java type for each payload key, handed to IDataDeserializer through
     * CloudEventExtrasMapDeserializer.getDataType.
     */
    public static Map<String, Class> sDataTypeMap;

    static {
        GsonBuilder gsonBuilder = new GsonBuilder();
        DataJsonConverter.BooleanSerializer booleanSerializer = new DataJsonConverter.BooleanSerializer();
        gsonBuilder.registerTypeAdapter(Boolean.class, booleanSerializer);
        gsonBuilder.registerTypeAdapter(Boolean.TYPE, booleanSerializer);
        gsonBuilder.registerTypeAdapter(sMapType, new CloudEventExtrasMapDeserializer());
        sGson = gsonBuilder.create();
        sDataTypeMap = new LinkedHashMap<>();
        sDataTypeMap.put(Keys.projectId, String.class);
        sDataTypeMap.put(Keys.sensorId, String.class);
        sDataTypeMap.put(Keys.subjectId, String.class);
        sDataTypeMap.put(Keys.start, Long.class);
        sDataTypeMap.put(Keys.end, Long.class);
        sDataTypeMap.put(Keys.time, Long.class);
        sDataTypeMap.put(Keys.description, String.class);
        sDataTypeMap.put(Keys.subtype, String.class);
        sDataTypeMap.put(Keys.extension, JsonObject.class);
        sDataTypeMap.put(Keys.recordTime, Long.class);
        sDataTypeMap.put(Keys.manual, Integer.class);
        // timezone is typed here and parsed by the deserializer, although CloudEvent has no
        // accessor for it. It is reachable only through the raw map methods.
        sDataTypeMap.put(Keys.timezone, String.class);
    }

    public static class CloudEventExtrasMapDeserializer implements JsonDeserializer<Map<String, Object>>, IMapParser {
        @Override
        public Map<String, Object> deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
            if (json == null || json.isJsonNull()) {
                return null;
            }

            JsonObject o = json.getAsJsonObject();
            // Generic pass first. The explicit puts below then overwrite each known key with a
            // value of its fixed type, while any other key keeps what this call produced.
            Map<String, Object> map = IDataDeserializer.deserializeMapPrimitive(o, this);

            // A known key present with a JSON null value reaches getAsString on a JsonNull, which
            // throws UnsupportedOperationException and fails the whole parse.
            if (o.has(Keys.projectId)) {
                map.put(Keys.projectId, o.get(Keys.projectId).getAsString());
            }
            if (o.has(Keys.sensorId)) {
                map.put(Keys.sensorId, o.get(Keys.sensorId).getAsString());
            }
            if (o.has(Keys.subjectId)) {
                map.put(Keys.subjectId, o.get(Keys.subjectId).getAsString());
            }
            if (o.has(Keys.start)) {
                // Stored as Long so the long casts in the time getters succeed. getAsLong also
                // accepts a numeric string, so "1700" becomes 1700L.
                map.put(Keys.start, o.get(Keys.start).getAsLong());
            }
            if (o.has(Keys.end)) {
                map.put(Keys.end, o.get(Keys.end).getAsLong());
            }
            if (o.has(Keys.time)) {
                map.put(Keys.time, o.get(Keys.time).getAsLong());
            }
            if (o.has(Keys.description)) {
                map.put(Keys.description, o.get(Keys.description).getAsString());
            }
            if (o.has(Keys.subtype)) {
                map.put(Keys.subtype, o.get(Keys.subtype).getAsString());
            }
            if (o.has(Keys.extension)) {
                map.put(Keys.extension, o.get(Keys.extension).getAsJsonObject());
            }
            if (o.has(Keys.recordTime)) {
                map.put(Keys.recordTime, o.get(Keys.recordTime).getAsLong());
            }
            if (o.has(Keys.manual)) {
                map.put(Keys.manual, o.get(Keys.manual).getAsInt());
            }
            if (o.has(Keys.timezone)) {
                map.put(Keys.timezone, o.get(Keys.timezone).getAsString());
            }
            return map;
        }

        @Override
        public Class getDataType(String key) {
            return sDataTypeMap.get(key);
        }
    }

    /**
     * Maps a device name to a type label by case-sensitive prefix, tested in order. For example,
     * "BP5S-01" gives "Bp", "ECGRec_7" gives "Ecg", and "o2ring" falls through to "Unknow" because
     * the O2 check is case-sensitive. A null name throws NullPointerException.
     */
    public static String getConnectEventDeviceType(String deviceName) {
        if (deviceName.startsWith("O2")) {
            return "SpO2";
        } else if (deviceName.startsWith("BP5S") || deviceName.startsWith("BP5C") || deviceName.startsWith("BP_")) {
            return "Bp";
        } else if (deviceName.startsWith("GL_")) {
            return "Gl";
        } else if (deviceName.startsWith("Vitalscout_")) {
            return "Ecg";
        } else if (deviceName.startsWith("ECGRec_")) {
            return "Ecg";
        } else {
            return "Unknow";
        }
    }
}
