/*
 * Receives an integer error code with a message; several listeners share it.
 */
package com.lanlanix.device.listener;

public interface OnErrorListener {

    void onError(int code, String msg);
}
