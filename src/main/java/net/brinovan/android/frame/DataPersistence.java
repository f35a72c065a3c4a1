package net.brinovan.android.frame;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps settings as JSON in the app's files folder, one file per name.
 */
public class DataPersistence {

    public static void load(Context context, String name, Data into) throws IOException {
        File file = getFile(context, name);
        if (!file.exists()) {
            return;
        }
        try {
            into.putAll(fromJson(new JSONObject(new String(new Loader().getBytes(new FileInputStream(file)), StandardCharsets.UTF_8))));
        } catch (JSONException e) {
            throw new IOException("Failed to read " + file, e);
        }
    }

    public static void save(Context context, String name, Data data) throws IOException {
        try (FileOutputStream out = new FileOutputStream(getFile(context, name))) {
            out.write(new JSONObject(data).toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    public static Data fromJson(JSONObject json) {
        Data data = new Data();
        if (json != null) {
            for (Iterator<String> names = json.keys(); names.hasNext(); ) {
                String name = names.next();
                data.put(name, json.optString(name));
            }
        }
        return data;
    }

    private static File getFile(Context context, String name) {
        return new File(context.getFilesDir(), name + ".json");
    }
}
