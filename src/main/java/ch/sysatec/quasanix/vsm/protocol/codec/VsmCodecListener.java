package ch.sysatec.quasanix.vsm.protocol.codec;

import androidx.annotation.NonNull;

import ch.sysatec.quasanix.vsm.core.VsmDevice;
import ch.sysatec.quasanix.vsm.protocol.VsmMsg;

/**
 * Called from VsmCodec.decodeBytes, inside the call that receives the last byte of a message of
 * the registered type.
 */
interface VsmCodecListener {

  /**
   * Invoked to notify a received VSM message.
   *
   * @param msg received VSM message (with <i>MONITOR_APP</i> destination endpoint)
   */
  void onVsmMsgReceived(@NonNull VsmDevice device, @NonNull VsmMsg msg);
}
