/*
 * The server requests that the service's binder makes: each goes over HTTPS to the server named by
 * R.string.wsapi_domain, signed as the profile update is, and its JSON answer becomes the lists,
 * maps and numbers its callers read (JSON integers as Integer).
 */
package com.ixvirio.hotspot;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Each public call builds one GET request through request() and casts or narrows the parsed
 * answer. Any failure reaches the caller only as null, or as -1 from metaDataUpload.
 */
public class DSServerRequest {
    private final Context mContext;
    private final Hotspot mHotspot;

    public DSServerRequest(Context context, Hotspot hotspot) {
        mContext = context;
        mHotspot = hotspot;
    }

    /** Sends one request and parses its answer; null when it fails. */
    private Object request(String method, Object... params) {
        try {
            StringBuilder url = new StringBuilder("https://").append(mContext.getString(R.string.wsapi_domain))
                    .append('/').append(method).append("?uuid=").append(mHotspot.hotspotUuid());
            // A null parameter is left out; a list goes as its items, each under the parameter's name.
            for (int i = 0; i + 1 < params.length; i += 2) {
                // A non-list value is wrapped as a one-item list so both cases share the loop.
                // Numbers and booleans go through String.valueOf, so true is sent as "true" and
                // 52.5 as "52.5".
                for (Object item : params[i + 1] instanceof List ? (List<?>) params[i + 1]
                        : Collections.singletonList(params[i + 1])) {
                    if (item != null) {
                        url.append('&').append(params[i]).append('=')
                                .append(URLEncoder.encode(String.valueOf(item), "UTF-8"));
                    }
                }
            }
            HttpURLConnection conn = (HttpURLConnection) new URL(url.toString()).openConnection();
            conn.setRequestProperty("X-DS-SIGNATURE", mHotspot.hotspotGetSig());
            conn.setRequestProperty("User-Agent", mHotspot.hotspotGetUserAgent());
            // Every status other than 200 gives null, including other 2xx codes, so callers cannot
            // tell it apart from a network or parse failure.
            if (conn.getResponseCode() != 200) {
                return null;
            }
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try (InputStream in = conn.getInputStream()) {
                byte[] buf = new byte[4096];
                // InputStream.read returns -1 at the end of the stream, which ends the loop. The
                // body is kept as bytes and decoded only once it is complete.
                for (int n; (n = in.read(buf)) > 0; ) {
                    body.write(buf, 0, n);
                }
            }
            // nextValue reads the first JSON value of the body, whether it is an array, an object
            // or a bare number, and convert turns it into plain Java collections.
            return convert(new JSONTokener(body.toString("UTF-8")).nextValue());
        } catch (Exception e) {
            // Every exception in the steps above, whether I/O, JSON parsing or encoding, is logged
            // under the method name and turned into null.
            Hotspot.hotspotLog("DSServerRequest", method + ": " + e);
            return null;
        }
    }

    /**
     * convert works recursively, turning arrays into ArrayList, objects into HashMap with String
     * keys, and JSONObject.NULL into null. Other values are kept as org.json gives them. For
     * example, [1,{"a":null}] becomes a list holding 1 and a map with a mapped to null.
     */
    private static Object convert(Object json) throws Exception {
        if (json instanceof JSONArray) {
            JSONArray array = (JSONArray) json;
            List<Object> list = new ArrayList<Object>();
            for (int i = 0; i < array.length(); i++) {
                list.add(convert(array.get(i)));
            }
            return list;
        }
        if (json instanceof JSONObject) {
            JSONObject object = (JSONObject) json;
            Map<String, Object> map = new HashMap<String, Object>();
            for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
                String key = keys.next();
                map.put(key, convert(object.get(key)));
            }
            return map;
        }
        return json == JSONObject.NULL ? null : json;
    }

    public List locationSearch(double latitude, double longitude, double latitudeLowerLeft,
            double longitudeLowerLeft, double latitudeUpperRight, double longitudeUpperRight,
            int serverScoreMin, int serverPageSize, int serverPageNumber, boolean extended,
            int displayWidthPixels, int displayHeightPixels, int clusterDistance) {
        // The cast expects the answer to be a JSON array. Every numeric and boolean argument is
        // always sent, because only null values are dropped.
        return (List) request("locationSearch", "lat", latitude, "lon", longitude, "latll", latitudeLowerLeft,
                "lonll", longitudeLowerLeft, "latur", latitudeUpperRight, "lonur", longitudeUpperRight,
                "scoremin", serverScoreMin, "pagesize", serverPageSize, "page", serverPageNumber,
                "extended", extended, "width", displayWidthPixels, "height", displayHeightPixels,
                "cluster", clusterDistance);
    }

    public Map metaData(String bssid, int venueId) {
        return (Map) request("metaData", "bssid", bssid, "venue", venueId);
    }

    public float metaDataUpload(String bssid, int venueId, String name, String location, int rating,
            List tags, String comment, String reportIssue, String reportMessage, int reportCommentId) {
        // Null strings such as an empty comment are left out of the query, and each item of tags
        // goes as its own tags parameter.
        Object rated = request("metaDataUpload", "bssid", bssid, "venue", venueId, "name", name,
                "location", location, "rating", rating, "tags", tags, "comment", comment,
                "issue", reportIssue, "message", reportMessage, "commentid", reportCommentId);
        // A numeric answer such as 4 becomes 4.0f. Anything else, including a failed request,
        // gives -1.
        return rated instanceof Number ? ((Number) rated).floatValue() : -1;
    }

    public List history() {
        // Only the uuid is sent, because no further parameters are given.
        return (List) request("history");
    }

    public List credentialList() {
        return (List) request("credentialList");
    }

    public List providerList(String query) {
        return (List) request("providerList", "query", query);
    }
}
