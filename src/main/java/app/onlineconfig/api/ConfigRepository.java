package app.onlineconfig.api;

import android.content.Context;
import android.net.Uri;

import java.util.List;

import kotlin.Pair;
import kotlin.coroutines.Continuation;

public interface ConfigRepository {

    List<Uri> queryConfigs(int appWidgetId, int type);

    void updateStatus(int appWidgetId, int status);

    void removeConfig(int appWidgetId);

    List<Uri> getConfigs(int appWidgetId);
    int getStatus(int appWidgetId);

    void setStatus(int appWidgetId, int status);

    void clearCache(int appWidgetId);

    /**
     * Kotlin suspend function seen from Java: returns the result or the suspension marker, then
     * resumes continuation later.
     */
    Object fetchConfig(Context context, int appWidgetId, int index, Continuation<? super Pair<String, String>> continuation);

    Object fetchLatest(Context context, int appWidgetId, Continuation<? super List<Pair<String, String>>> continuation);
}
