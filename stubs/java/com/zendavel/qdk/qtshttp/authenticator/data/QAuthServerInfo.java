// Stand-in for the maker's library class QAuthServerInfo (not available): written from its callers.
package com.zendavel.qdk.qtshttp.authenticator.data;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/** The NAS's system info, read from JSON by field name (the host name comes as "hostName"). */
@JsonIgnoreProperties(ignoreUnknown = true)
public class QAuthServerInfo {
    public int errorCode = -1;
    @JsonProperty("hostName")
    public String hostNmae = "";
    public String username = "";
    public String cuid = "";
    public String mac0 = "";
}
