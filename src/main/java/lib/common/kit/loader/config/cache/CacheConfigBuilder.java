/*
 * Builds a CacheConfig whose folder is the resource subfolder of the context's cache directory;
 * policyAccepted stays false unless set.
 */
package lib.common.kit.loader.config.cache;

import android.content.Context;

import java.io.File;

/**
 * Builds the ResourceCache settings: the cache folder is the app's cacheDir/resource.
 */
public class CacheConfigBuilder {

    private final Context context;
    private boolean policyAccepted;

    public CacheConfigBuilder(Context context) {
        // The application context is kept when there is one, so a builder made from an activity
        // does not hold on to that activity.
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public CacheConfigBuilder setPolicyAccepted(boolean policyAccepted) {
        this.policyAccepted = policyAccepted;
        return this;
    }

    public CacheConfig build() {
        return new CacheConfig(new File(context.getCacheDir(), "resource"), policyAccepted);
    }
}
