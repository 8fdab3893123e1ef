// Stand-in for the maker's library class QAuthLoginSetting (not available): written from its callers.
package com.zendavel.qdk.qtshttp.authenticator.data;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

/**
 * The NAS login settings, read from and written as JSON by field name. A null flag is unknown
 * (when read) or left unchanged (when written); null fields are not written.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class QAuthLoginSetting {
    public Boolean is2svEnabled = null;
    public Boolean isPasswordLessEnabled = null;
    public Boolean isApproveLogin2svEnabled = null;
    public Boolean isApproveLoginPasswordLessEnabled = null;
    public Integer maxDeviceNumber = null;
    public String backupEmail = null;
}
