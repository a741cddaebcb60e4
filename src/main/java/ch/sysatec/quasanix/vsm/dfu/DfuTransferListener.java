/*
 * Callbacks a DfuController sends to its listeners: progress as an offset out of the total length,
 * and each change of transfer state.
 */
package ch.sysatec.quasanix.vsm.dfu;

import androidx.annotation.BinderThread;
import androidx.annotation.NonNull;

/*
  Listen to the DFU transfer status
 */
public interface DfuTransferListener {
    @BinderThread
    void onTransferProgress(@NonNull DfuController d, int offset, int total);

    @BinderThread
    void onTransferStateChanged(@NonNull DfuController d, @NonNull DfuController.TransferState state);
}
