/*
 * Receives a permission request's outcome: granted, optionally with the granted list, or denied
 * with the refused permissions.
 */
package com.dalbevex.tenyear.common;

import java.util.List;

public interface PermissionListener {

    void onGranted();

    void onGranted(List<String> grantedPermission);

    void onDenied(List<String> deniedPermission);

}
