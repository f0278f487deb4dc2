/*
 * Stand-in for the OAID helper SDK, which is not available here: the answer to OAIDHelper.getOaid.
 */
package com.lk.oaid;

public interface IGetter {
    void onOAIDGetComplete(String result, String voaid, int oaidFrom);

    void onOAIDGetError(ErrorCode errorCode, Exception e);
}
