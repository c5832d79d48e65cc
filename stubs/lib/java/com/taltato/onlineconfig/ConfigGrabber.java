/*
 * Stand-in for the vendor's online config SDK (not available here). It serves the config of a
 * module from a local file instead of the vendor's config server: <dir>/<moduleId>.json, holding
 * the JSON array that the SDK hands to the app. <dir> is the system property "onlineconfig.dir"
 * (default "onlineconfig" in the working directory).
 */
package com.taltato.onlineconfig;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONException;

public class ConfigGrabber {
    private final String moduleId;

    public ConfigGrabber(Context context, String moduleId) {
        this.moduleId = moduleId;
    }

    static File configFile(String moduleId) {
        return new File(System.getProperty("onlineconfig.dir", "onlineconfig"), moduleId + ".json");
    }

    static JSONArray read(File file) {
        if (!file.isFile()) {
            return null;
        }
        try {
            return new JSONArray(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        } catch (IOException | JSONException e) {
            return null;
        }
    }

    /** The module's config array, or null when the server (here: the file) has none. */
    public JSONArray grabConfig() {
        return read(configFile(moduleId));
    }
}
