/*
 * Holds the two settings ResourceCache reads on every call: the cache folder and whether the
 * privacy policy is accepted. Both are final, and the package-private constructor leaves creation
 * to CacheConfigBuilder.
 */
package lib.common.kit.loader.config.cache;

import java.io.File;

/**
 * ResourceCache's settings, made by CacheConfigBuilder.
 */
public class CacheConfig {

    final File cacheDir;
    final boolean policyAccepted;

    CacheConfig(File cacheDir, boolean policyAccepted) {
        this.cacheDir = cacheDir;
        this.policyAccepted = policyAccepted;
    }

    /**
     * The folder the cached files live in.
     */
    public File getCacheDir() {
        return cacheDir;
    }

    /**
     * Downloads are allowed only once the user has accepted the privacy policy.
     */
    public boolean isPolicyAccepted() {
        return policyAccepted;
    }
}
