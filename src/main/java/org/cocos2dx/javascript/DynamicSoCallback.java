/*
 * Callbacks for a library download: success with its info, failure, or progress.
 */
package org.cocos2dx.javascript;

public interface DynamicSoCallback {
    void onSucc(DynamicSoInfo soInfo);

    void onFail();

    void onProgress(int progress);
}
