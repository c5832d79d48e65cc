/*
 * Merges repository, base and callback contracts into one type, adding nothing.
 */
package app.onlineconfig.api;

import app.photo.ConfigBase;
import app.photo.ConfigCallbacks;

public interface ConfigService extends ConfigRepository, ConfigBase, ConfigCallbacks {
}
