/*
 * Parses a JSON string into status, msg and any public fields registered with addFieldPath, each
 * taken from a dotted path through nested objects. Paths must be registered before parseData runs,
 * and they are applied in the order they were added. Every failure surfaces as ParseDataException.
 */
package com.tortemex.selfdriving.model.item;

import com.tortemex.selfdriving.model.ParseDataException;

import org.json.JSONException;
import org.json.JSONObject;

import java.lang.reflect.Field;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A JSON reply with its status and msg; subclasses name the fields they fill from a path in the
 * reply.
 */
public class BaseJSONItem extends AbstractRequestItem {

    private static final long serialVersionUID = 1L;

    public String msg;
    public String status;

    /**
     * Keyed by field name, so registering a field twice keeps the later path.
     */
    private final Map<String, String> mFieldPaths = new LinkedHashMap<String, String>();

    protected void addFieldPath(String fieldName, String jsonPath) {
        mFieldPaths.put(fieldName, jsonPath);
    }

    @Override
    public void parseData(Object data) throws ParseDataException {
        try {
            // data must be a String; any other type throws ClassCastException, which is wrapped
            // below.
            JSONObject json = new JSONObject((String) data);
            // optString gives an empty string when the key is absent.
            msg = json.optString("msg");
            status = json.optString("status");
            for (Map.Entry<String, String> entry : mFieldPaths.entrySet()) {
                Object value = json;
                // Example: the path "data.user.name" reads data, then user, then name. If a step
                // is missing or is not an object, the value is null and the field keeps its old
                // value.
                for (String name : entry.getValue().split("\\.")) {
                    value = value instanceof JSONObject ? ((JSONObject) value).opt(name) : null;
                }
                if (value == null) {
                    continue;
                }
                // getField finds only public fields, inherited ones included; an unknown name
                // throws and fails the whole parse.
                Field field = getClass().getField(entry.getKey());
                // A value of another type is skipped, not converted; an Integer aimed at a String
                // or an int field is dropped.
                if (field.getType().isInstance(value)) {
                    field.set(this, value);
                }
            }
        } catch (JSONException e) {
            throw new ParseDataException(e.getMessage());
        } catch (Exception e) {
            throw new ParseDataException(String.valueOf(e));
        }
    }
}
