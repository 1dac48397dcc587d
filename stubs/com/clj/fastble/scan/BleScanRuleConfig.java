/*
 * The app's own replacement for FastBle (com.clj.fastble), which no registry serves: written from
 * this app's callers on top of android.bluetooth, with only the members the app uses.
 */
package com.clj.fastble.scan;

/**
 * Scan rule for BleManager.initScanRule: how long a scan runs before it finishes by itself.
 */
public class BleScanRuleConfig {

    private final long mScanTimeOut;

    private BleScanRuleConfig(long scanTimeOut) {
        mScanTimeOut = scanTimeOut;
    }

    /**
     * Milliseconds after which a scan ends and reports onScanFinished; 0 or less scans until
     * cancelScan.
     */
    public long getScanTimeOut() {
        return mScanTimeOut;
    }

    public static class Builder {

        private long mScanTimeOut = 10000;

        public Builder setScanTimeOut(long scanTimeOut) {
            mScanTimeOut = scanTimeOut;
            return this;
        }

        public BleScanRuleConfig build() {
            return new BleScanRuleConfig(mScanTimeOut);
        }
    }
}
