// Stand-in for the maker's library class QBU_DynamicPermissionCallback (not available): written from its callers.
package com.lanmetro.base.ui.widget.permission;

import java.util.ArrayList;

/** Result of QBU_DynamicPermission.checkPermission. */
public interface QBU_DynamicPermissionCallback {
    void onPermissionsGranted();

    /** deniedPermissions holds the library's permission codes that were not granted. */
    void onPermissionsDenied(ArrayList<Integer> deniedPermissions);
}
