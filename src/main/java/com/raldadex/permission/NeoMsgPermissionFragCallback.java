/*
 * Internal hook through which the permission fragment passes back the re-checked notification
 * grant.
 */
package com.raldadex.permission;

interface NeoMsgPermissionFragCallback {

    void onResult(boolean result);

}
