/*
 * Stand-in for the Kuaishou ad SDK, which is not available here: the settings AdSdkInitializer
 * gives KsAdSDK.init, with the callback that start answers.
 */
package com.kwad.sdk.api;

public class SdkConfig {
    final String appId;
    final String appName;
    final KsInitCallback startCallback;

    private SdkConfig(Builder builder) {
        this.appId = builder.appId;
        this.appName = builder.appName;
        this.startCallback = builder.startCallback;
    }

    public static class Builder {
        private String appId;
        private String appName;
        private KsInitCallback startCallback;

        public Builder appId(String appId) {
            this.appId = appId;
            return this;
        }

        public Builder appName(String appName) {
            this.appName = appName;
            return this;
        }

        /**
         * showNotification and debug drop their argument here, unlike Kuaishou's builder, which
         * keeps both in the config.
         */
        public Builder showNotification(boolean showNotification) {
            return this;
        }

        public Builder debug(boolean debug) {
            return this;
        }

        public Builder setStartCallback(KsInitCallback callback) {
            this.startCallback = callback;
            return this;
        }

        public SdkConfig build() {
            return new SdkConfig(this);
        }
    }
}
