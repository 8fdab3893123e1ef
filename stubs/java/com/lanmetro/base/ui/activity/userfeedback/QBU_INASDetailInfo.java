// Stand-in for the maker's library class QBU_INASDetailInfo (not available): written from its callers.
package com.lanmetro.base.ui.activity.userfeedback;

/** Details of the NAS the screen is about, for feedback and about pages; any may be null. */
public interface QBU_INASDetailInfo {
    String getFirmwareVersion();

    String getNASModel();

    String getNASDisplay();

    String getStationName();

    String getStationVersion();
}
