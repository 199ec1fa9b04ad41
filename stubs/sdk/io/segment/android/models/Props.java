/* Stand-in for the old Segment.io Props (not served): event properties, a JSONObject whose put does not throw. */
package io.segment.android.models;

import org.json.JSONException;
import org.json.JSONObject;

public class Props extends JSONObject {

    public Props() {
    }

    /** Alternating keys and values, e.g. new Props("id", 42). */
    public Props(Object... kvs) {
        for (int i = 0; i + 1 < kvs.length; i += 2) {
            put(String.valueOf(kvs[i]), kvs[i + 1]);
        }
    }

    @Override
    public JSONObject put(String name, Object value) {
        try {
            return super.put(name, value);
        } catch (JSONException e) {
            return this;
        }
    }

    @Override
    public JSONObject put(String name, boolean value) {
        return put(name, (Object) value);
    }

    @Override
    public JSONObject put(String name, int value) {
        return put(name, (Object) value);
    }

    @Override
    public JSONObject put(String name, long value) {
        return put(name, (Object) value);
    }

    @Override
    public JSONObject put(String name, double value) {
        return put(name, (Object) value);
    }
}
