// Stand-in for Crashlytics (com.crashlytics.android.core), which no registry here serves: a Fabric
// kit that keeps its settings and reports nothing.
package com.crashlytics.android.core;

import io.fabric.sdk.android.Kit;

public class CrashlyticsCore extends Kit {

    private final boolean mDisabled;

    CrashlyticsCore(boolean disabled) {
        mDisabled = disabled;
    }

    @Override
    public String toString() {
        return "CrashlyticsCore(disabled=" + mDisabled + ")";
    }

    public static class Builder {
        private boolean mDisabled;

        public Builder disabled(boolean disabled) {
            mDisabled = disabled;
            return this;
        }

        public CrashlyticsCore build() {
            return new CrashlyticsCore(mDisabled);
        }
    }
}
