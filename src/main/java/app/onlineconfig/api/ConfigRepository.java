package app.onlineconfig.api;

import android.content.Context;

import java.util.List;

import kotlin.coroutines.Continuation;

public interface ConfigRepository {

    List queryConfigs(int path, int type);

    void updateStatus(int path, int status);

    void removeConfig(int path);

    List getConfigs(int type);
    int getStatus(int type);

    void setStatus(int type, int status);

    void clearCache(int status);

    /**
     * Kotlin suspend function seen from Java: returns the result or the suspension marker, then
     * resumes $completion later.
     */
    Object fetchConfig(Context context, int path, int channel, Continuation $completion);

    Object fetchLatest(Context context, int path, Continuation $completion);
}
