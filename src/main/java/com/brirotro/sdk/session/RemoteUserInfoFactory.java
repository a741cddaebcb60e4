/*
 * Builds a MediaSessionManager.RemoteUserInfo from a package name, process id and user id, passing
 * them straight through.
 */
package com.brirotro.sdk.session;

import android.media.session.MediaSessionManager;

public final class RemoteUserInfoFactory {

  public static MediaSessionManager.RemoteUserInfo create(String packageName, int pid, int uid) {
    return new MediaSessionManager.RemoteUserInfo(packageName, pid, uid);
  }
}
