package com.brinono.affair.dataprovider;

import com.brinono.swutils.SWJSONObject;

/**
 * Result of an SWDataProvider request, called on the main thread. resultCode and msg come from the
 * reply's "code" and "msg", and response is the whole reply. A failed request gives code 0, a null
 * msg and a null response.
 */
public interface APICallback {
    void complete(int resultCode, String msg, SWJSONObject response);
}
