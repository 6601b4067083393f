/*
 * Receives the outcome of a PermissionsUtil request, along with the permissions that were asked
 * for.
 */
package com.prinetro.fire233.utils;

public interface PermissionListener {

  void permissionGranted(String[] permission);

  void permissionDenied(String[] permission);
}
