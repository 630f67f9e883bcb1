package com.galdelia.android.utils.adnetwork;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Helper for CloudX
 */
public class CloudXHelper extends BaseAdNetworkHelper {
    public static final String KEY_AD_UNIT = "ad_unit_id";
    public static final String KEY_AD_NETWORK = "network_name";
    public static final String KEY_REVENUE = "revenue";
    public static final String KEY_CURRENCY = "currency";
    public static final String KEY_FORMAT = "format";
    public static final String KEY_PLACEMENT = "placement";
    public static final String KEY_NETWORK_PLACEMENT = "network_placement";

    private static final String METHOD_AD_UNIT_ID = "adUnitId";
    private static final String METHOD_AD_NETWORK = "networkName";
    private static final String METHOD_REVENUE = "revenue";
    private static final String METHOD_FORMAT = "adFormat";
    private static final String METHOD_PLACEMENT = "placement";
    private static final String METHOD_NETWORK_PLACEMENT = "networkPlacement";

    private static final String DEFAULT_CURRENCY = "USD";

    static {
        // These inherited statics are assigned once, at class initialization, which happens before
        // convertToJsonObject can run. They supply the log tag and name used in the error message
        // below.
        logTag = CloudXHelper.class.getSimpleName();
        helperObjectName = "CloudX";
        useFields = true;

    }

    /**
     * Generates a JSONObject containing CloudX Ad Data
     *
     * @return JSONObject value, possibly incomplete if a field could not be added
     */
    public static JSONObject convertToJsonObject(Object data) {
        JSONObject json = new JSONObject();
        try {
            // The put order matters: on the first JSONException the remaining keys are skipped,
            // not retried. A null string value leaves its key out, because JSONObject.put removes
            // the name instead of storing null.
            json.put(KEY_AD_UNIT, getAdUnitId(data));
            json.put(KEY_AD_NETWORK, getAdNetwork(data));
            // JSONObject rejects a NaN or infinite double with JSONException, so a bad revenue
            // drops this key and every key put after it. Earlier keys stay in the returned object.
            json.put(KEY_REVENUE, getRevenue(data));
            // Currency is never read from the data; every payload reports revenue as USD.
            json.put(KEY_CURRENCY, DEFAULT_CURRENCY);
            json.put(KEY_FORMAT, getFormat(data));
            json.put(KEY_PLACEMENT, getPlacement(data));
            json.put(KEY_NETWORK_PLACEMENT, getNetworkPlacement(data));

        } catch (JSONException jse) {
            Log.d(logTag, "Error while creating JSON object from " + helperObjectName + " data", jse);
        }

        return json;
    }

    /**
     * Parses the CloudX Ad Data to extract the Ad Unit ID
     */
    private static String getAdUnitId(Object data) {
        // Each lookup pairs the source member name with the output key, so the two can differ,
        // e.g. "adUnitId" becomes "ad_unit_id".
        return getString(data, METHOD_AD_UNIT_ID, KEY_AD_UNIT);
    }

    /**
     * Parses the CloudX Ad Data to extract the Ad Network
     */
    private static String getAdNetwork(Object data) {
        return getString(data, METHOD_AD_NETWORK, KEY_AD_NETWORK);
    }

    /**
     * Parses the CloudX Ad Data to extract the Revenue
     */
    private static double getRevenue(Object data) {
        return getDouble(data, METHOD_REVENUE, KEY_REVENUE);
    }

    /**
     * Parses the CloudX Ad Data to extract the Format
     */
    private static String getFormat(Object data) {
        return getString(data, METHOD_FORMAT, KEY_FORMAT);
    }

    /**
     * Parses the CloudX Ad Data to extract the Placement
     */
    private static String getPlacement(Object data) {
        return getString(data, METHOD_PLACEMENT, KEY_PLACEMENT);
    }

    /**
     * Parses the CloudX Ad Data to extract the Network Placement
     */
    private static String getNetworkPlacement(Object data) {
        return getString(data, METHOD_NETWORK_PLACEMENT, KEY_NETWORK_PLACEMENT);
    }
}
