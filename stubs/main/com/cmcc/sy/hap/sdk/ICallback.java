/*
 * Stand-in for the CMCC high-precision positioning SDK (com.cmcc.sy.hap.sdk), which can't be had
 * here: a plain stand-in, not a correction service.
 */
package com.cmcc.sy.hap.sdk;

/** Receives the corrections and status codes of the service. */
public interface ICallback {

    void rtcmConsumer(byte[] bytes, Integer dataLength, Integer code);
}
