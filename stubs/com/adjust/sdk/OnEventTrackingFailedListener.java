// Stand-in for the Adjust attribution SDK (com.adjust.sdk, not served here); it contacts nothing.
package com.adjust.sdk;

public interface OnEventTrackingFailedListener {
    void onFinishedEventTrackingFailed(AdjustEventFailure eventFailure);
}
