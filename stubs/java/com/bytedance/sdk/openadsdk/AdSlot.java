/*
 * Stand-in for the Pangle (ByteDance) ad SDK, which is not available here: the request for one ad
 * placement (code id, extra data, orientation, load type).
 */
package com.bytedance.sdk.openadsdk;

public class AdSlot {
    final String codeId;
    final String mediaExtra;
    final int orientation;
    final TTAdLoadType loadType;

    private AdSlot(Builder builder) {
        this.codeId = builder.codeId;
        this.mediaExtra = builder.mediaExtra;
        this.orientation = builder.orientation;
        this.loadType = builder.loadType;
    }

    public static class Builder {
        private String codeId;
        private String mediaExtra;
        private int orientation;
        private TTAdLoadType loadType;

        public Builder setCodeId(String codeId) {
            this.codeId = codeId;
            return this;
        }

        public Builder setMediaExtra(String mediaExtra) {
            this.mediaExtra = mediaExtra;
            return this;
        }

        public Builder setOrientation(int orientation) {
            this.orientation = orientation;
            return this;
        }

        public Builder setAdLoadType(TTAdLoadType loadType) {
            this.loadType = loadType;
            return this;
        }

        public AdSlot build() {
            return new AdSlot(this);
        }
    }
}
