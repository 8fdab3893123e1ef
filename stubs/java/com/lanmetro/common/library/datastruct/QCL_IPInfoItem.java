// Stand-in for the maker's library class QCL_IPInfoItem (not available): written from its callers.
package com.lanmetro.common.library.datastruct;

/** One address to try for a NAS login; a new, empty item lets the login handler choose. */
public class QCL_IPInfoItem {
}
