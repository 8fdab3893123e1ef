/*
 * Immutable record of one migration event, holding an Action, a count and a datetime string, and
 * converting to and from the JSONObject form that OTPDatabaseHelper writes as a JSON array in the
 * migration record file.
 */
package com.zendavel.qnapauthenticator.OTP.Data;

import org.json.JSONException;
import org.json.JSONObject;

public class OTPMigrateRecordEntry {
    public enum Action {NONE, EXPORT, IMPORT};

    public static final String JSON_IMPORT_LIST = "import_list";
    public static final String JSON_ACTION = "action";
    public static final String JSON_COUNT = "count";
    private static final String JSON_DATE_TIME = "datetime";

    private  final Action action;
    private  final int  count;
    private  final String datetime;

    public OTPMigrateRecordEntry(Action action, int count, String datetime){
        this.action = action;
        this.count = count;
        this.datetime = datetime;
    }

    public OTPMigrateRecordEntry(JSONObject json) throws Exception {
        // The action is stored as its enum ordinal (NONE 0, EXPORT 1, IMPORT 2), so reordering
        // Action changes how saved records read back. An index outside 0..2 throws from the array
        // lookup, and a missing key throws from the getters.
        this.action = Action.values()[json.getInt(JSON_ACTION)];
        this.count = json.getInt(JSON_COUNT);
        this.datetime = json.getString(JSON_DATE_TIME);
    }

    public JSONObject toJSON() throws JSONException {
        JSONObject json = new JSONObject();
        json.put(JSON_ACTION, this.action.ordinal());
        json.put(JSON_COUNT, this.count);
        json.put(JSON_DATE_TIME, this.datetime);

        return json;
    }

    public Action getAction() {
        return action;
    }

    public int getCount() {
        return count;
    }

    public String getDatetime() {
        return datetime;
    }

}
