// Stand-in for the maker's library class QAuthBindingResult (not available): written from its callers.
package com.zendavel.qdk.qtshttp.authenticator.data;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Reply of a binding call, read from JSON by field name. errorCode -1 with status 200: the NAS
 * refused; errorCode -1 with another status: no valid answer. isBinded 1 bound, 2 waiting.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class QAuthBindingResult {
    public int errorCode = -1;
    public int status = 0;
    public int isBinded = 0;
    public String qtoken = "";
}
