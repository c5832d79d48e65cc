package app.onlineconfig.api;

import android.content.Context;
import android.net.Uri;

import java.util.List;

import kotlin.Pair;
import kotlin.coroutines.Continuation;

public interface ConfigRepository {

    List<Uri> queryConfigs(int path, int type);

    void updateStatus(int path, int status);

    void removeConfig(int path);

    List<Uri> getConfigs(int type);
    int getStatus(int type);

    void setStatus(int type, int status);

    void clearCache(int status);

    /**
     * Kotlin suspend function seen from Java: returns the result or the suspension marker, then
     * resumes $completion later.
     */
    Object fetchConfig(Context context, int path, int channel, Continuation<? super Pair<String, String>> $completion);

    Object fetchLatest(Context context, int path, Continuation<? super List<Pair<String, String>>> $completion);
}
