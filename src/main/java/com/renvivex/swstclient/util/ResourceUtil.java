package com.renvivex.swstclient.util;

import android.app.Application;
import android.content.Context;

import com.renvivex.log.loglib.XLog;
import com.renvivex.swstclient.model.FunctionInfo;

import org.json.JSONArray;
import org.json.JSONException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Resources looked up by name, and the menu's function list that ships with the app.
 */
public class ResourceUtil {

    private static final String TAG = "ResourceUtil";

    /**
     * One JSON object per function: name (string resource), drawable, platform (bit n set: offered
     * on receiver type n), action (screen class), id and commandType.
     */
    private static final String FUNCTION_LIST = "functions.json";

    public static int getStringId(Context context, String name) {
        return getId(context, name, "string");
    }

    public static int getDrawableId(Context context, String name) {
        return getId(context, name, "drawable");
    }

    public static int getIdentifierId(Context context, String name) {
        return getId(context, name, "id");
    }

    /**
     * A drawable's id, or 0 when there is none of that name.
     */
    public static int getResourceId(Context context, String name) {
        return getDrawableId(context, name);
    }

    private static int getId(Context context, String name, String type) {
        // Returns 0 when no resource of that name and type exists in this package.
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }

    /**
     * The functions offered on the given receiver type, in the list's order; entries of other
     * types, or whose screen is not in this build, are left out. The grid's span count does not
     * change the list.
     */
    public static List<FunctionInfo> loadFunctionInfos(Application app, int receiverType, int spanCount)
            throws IOException, JSONException {
        // Malformed JSON throws JSONException, and no list is returned at all.
        JSONArray entries = new JSONArray(readAsset(app, FUNCTION_LIST));
        // One bit per receiver type. For example, receiverType 2 gives 1 << 2 = 4 (binary 100).
        // Java masks the shift to 5 bits, so type 32 gives 1 again.
        int platform = 1 << receiverType;
        List<FunctionInfo> functionInfos = new ArrayList<>();
        for (int i = 0; i < entries.length(); i++) {
            try {
                // Only PlatFormNotSupportException skips an entry. Any other exception from an
                // entry aborts the whole load.
                functionInfos.add(new FunctionInfo(entries.getJSONObject(i), platform));
            } catch (FunctionInfo.PlatFormNotSupportException e) {
                XLog.debug(TAG, "skip function " + entries.getJSONObject(i).optString("id") + ": " + e);
            }
        }
        return functionInfos;
    }

    private static String readAsset(Context context, String name) throws IOException {
        try (InputStream in = context.getAssets().open(name)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            // read returns -1 at the end of the stream. With a non-empty buffer it never returns
            // 0, so the loop ends only there.
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            // The asset is decoded as UTF-8.
            return out.toString(StandardCharsets.UTF_8.name());
        }
    }
}
