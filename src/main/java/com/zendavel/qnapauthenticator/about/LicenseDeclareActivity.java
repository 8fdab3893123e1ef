/*
 * Supplies the base license screen with two fixed lists of numeric IDs, one for common modules and
 * one for app licenses. The codes are passed on as they stand.
 */
package com.zendavel.qnapauthenticator.about;

import com.lanmetro.base.ui.activity.license.QBU_LicenseMain;

public class LicenseDeclareActivity extends QBU_LicenseMain {
    @Override
    protected int[] getCommonModuleList() {
        return new int[]{1002, 1003, 1005, 1006,
                1007, 1008, 1009,
                1012, 1013, 1016,
                1018, 1019};
    }

    @Override
    protected int[] getAPPLicenseList() {
        return new int[]{3007, 3056, 3011, 3032,
                3022, 3070, 3072, 3071};
    }
}
