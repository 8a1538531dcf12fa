/*
 * Reports progress as an int, or the exception that ended the work.
 */
package com.lanlanix.device.listener;

public interface ProgressListener {

    void onProgress(int progress);

    void onError(Exception e);
}
