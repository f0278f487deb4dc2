/*
 * Stand-in for the JHL ad wall SDK, which is not available here: what the wall page is asked to
 * show (user, page type, advert id, OAIDs, title and its colours).
 */
package com.renritec.wall.helper;

/**
 * Holds what JhlAdvertPage.jumpToAD reads: build copies each Builder value into a final field,
 * with no check; an unset pageType stays 0, which jumpToAD opens as the list, and unset strings
 * stay null.
 */
public class JhlPageConfig {
    final String userId;
    final int pageType;
    final String msaOAID;
    final String cnOAID;
    final String advertID;
    final String actionBarTitle;
    final String actionBarBgColor;
    final String actionBarTitleColor;

    private JhlPageConfig(Builder builder) {
        this.userId = builder.userId;
        this.pageType = builder.pageType;
        this.msaOAID = builder.msaOAID;
        this.cnOAID = builder.cnOAID;
        this.advertID = builder.advertID;
        this.actionBarTitle = builder.actionBarTitle;
        this.actionBarBgColor = builder.actionBarBgColor;
        this.actionBarTitleColor = builder.actionBarTitleColor;
    }

    public static class Builder {
        private final String userId;
        private int pageType;
        private String msaOAID;
        private String cnOAID;
        private String advertID;
        private String actionBarTitle;
        private String actionBarBgColor;
        private String actionBarTitleColor;

        public Builder(String userId) {
            this.userId = userId;
        }

        public Builder pageType(int pageType) {
            this.pageType = pageType;
            return this;
        }

        public Builder msaOAID(String msaOAID) {
            this.msaOAID = msaOAID;
            return this;
        }

        public Builder cnOAID(String cnOAID) {
            this.cnOAID = cnOAID;
            return this;
        }

        public Builder advertID(String advertID) {
            this.advertID = advertID;
            return this;
        }

        public Builder actionBarTitle(String actionBarTitle) {
            this.actionBarTitle = actionBarTitle;
            return this;
        }

        public Builder actionBarBgColor(String actionBarBgColor) {
            this.actionBarBgColor = actionBarBgColor;
            return this;
        }

        public Builder actionBarTitleColor(String actionBarTitleColor) {
            this.actionBarTitleColor = actionBarTitleColor;
            return this;
        }

        public JhlPageConfig build() {
            return new JhlPageConfig(this);
        }
    }
}
