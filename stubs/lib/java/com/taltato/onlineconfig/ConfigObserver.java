/*
 * Stand-in for the vendor's online config SDK (see ConfigGrabber): after register() it watches
 * the module's config file and hands each new version of it to the updater.
 */
package com.taltato.onlineconfig;

import android.content.Context;
import android.os.Handler;

import java.io.File;

import org.json.JSONArray;

public class ConfigObserver {
    public interface ConfigUpdater {
        void updateConfig(JSONArray config);
    }

    private static final long POLL_MILLIS = 500;

    private final Handler handler;
    private final ConfigUpdater updater;
    private final File file;
    private Thread watcher;

    public ConfigObserver(Context context, Handler handler, ConfigUpdater updater, String moduleId) {
        this.handler = handler;
        this.updater = updater;
        this.file = ConfigGrabber.configFile(moduleId);
    }

    public synchronized void register() {
        if (watcher != null) {
            return;
        }
        watcher = new Thread(this::watch, "online-config-" + file.getName());
        watcher.setDaemon(true);
        watcher.start();
    }

    private void watch() {
        long seen = file.lastModified();
        while (!Thread.currentThread().isInterrupted()) {
            try {
                Thread.sleep(POLL_MILLIS);
            } catch (InterruptedException e) {
                return;
            }
            long modified = file.lastModified();
            if (modified != seen) {
                seen = modified;
                JSONArray config = ConfigGrabber.read(file);
                if (config != null) {
                    if (handler != null) {
                        handler.post(() -> updater.updateConfig(config));
                    } else {
                        updater.updateConfig(config);
                    }
                }
            }
        }
    }
}
