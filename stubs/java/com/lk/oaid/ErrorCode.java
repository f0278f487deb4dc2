/*
 * Stand-in for the OAID helper SDK, which is not available here: why no OAID was got.
 */
package com.lk.oaid;

public enum ErrorCode {
    STATE_MANUFACTURER_NOSUPPORT,
    STATE_DEVICE_NOSUPPORT,
    STATE_CALL_PARAM,
    STATE_OCCUR_EXCEPTION,
    STATE_GET_FAIL,
    STATE_TIME_OUT
}
