// Stand-in for the Xiaomi Mimo ad SDK's ad request parameters: the ad slot's up id.
package com.miui.zeus.mimo.sdk;

public class ADParams {
    final String upId;

    ADParams(String upId) {
        this.upId = upId;
    }

    public static class Builder {
        private String upId = "";

        public Builder setUpId(String upId) {
            this.upId = upId;
            return this;
        }

        public ADParams build() {
            return new ADParams(upId);
        }
    }
}
