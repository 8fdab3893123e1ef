// Stand-in for the maker's library class QAuthLoginResult (not available): written from its callers.
package com.zendavel.qdk.qtshttp.authenticator.data;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/** Reply of an accept-login call, read from JSON by field name. errorCode -1: no answer. */
@JsonIgnoreProperties(ignoreUnknown = true)
public class QAuthLoginResult {
    public int errorCode = -1;
    public boolean isAuthPass = false;
    public boolean isPermissionDeny = false;
}
