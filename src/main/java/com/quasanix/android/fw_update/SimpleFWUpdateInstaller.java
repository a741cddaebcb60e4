/*
 * Drives a firmware transfer through a DfuController and turns its progress and state callbacks
 * into FWInstallListener calls. installUpdate stores the listener, registers this object with the
 * controller and then asks the controller to start the transfer. After that, the controller calls
 * onTransferProgress and onTransferStateChanged, and both forward to the stored listener.
 * cancelUpdateInstall only asks the controller to stop. If the controller then reports
 * ErrorAborted, the listener receives onUpdateCancel.
 */
package com.quasanix.android.fw_update;

import android.content.Context;
import android.net.Uri;

import ch.sysatec.quasanix.vsm.dfu.DfuController;
import ch.sysatec.quasanix.vsm.dfu.DfuTransferListener;
import ch.sysatec.quasanix.vsm.dfu.TransferSettings;

public class SimpleFWUpdateInstaller implements FWUpdateInstaller, DfuTransferListener {
    private DfuController dfuController;
    private Context context;
    private FWInstallListener listener;

    public SimpleFWUpdateInstaller(DfuController dfuController, Context context) {
        this.dfuController = dfuController;
        this.context = context;
    }

    @Override
    public void cancelUpdateInstall() {
        dfuController.stopTransferRequest();
    }

    @Override
    public void installUpdate(Uri path, FWInstallListener listener) {
        // The listener is stored before the transfer starts because both callbacks read this
        // field. Otherwise the first install would hit null, and a later one would report to the
        // previous listener.
        this.listener = listener;

        TransferSettings settings = TransferSettings.defaultSettings(0);
        // Registration happens before the start request so that callbacks raised while the
        // transfer starts can reach this object.
        dfuController.addListener(this);
        boolean startsSuccess = dfuController.startTransferReq(context, path, settings, 0);
        // When the controller refuses to start, failure is reported straight to the listener and
        // the method ends.
        if (!startsSuccess) {
            listener.onInstallFinished(false);
            return;
        }
    }

    @Override
    public void onTransferProgress(DfuController controller, int offset, int total) {
        listener.onInstallProgress(offset, total);
    }

    @Override
    public void onTransferStateChanged(DfuController controller, DfuController.TransferState state) {
        // Ended counts as success. Rejected and ErrorValidate count as failure. ErrorAborted
        // becomes a cancel. Every other state is ignored, so the listener hears nothing for it.
        switch (state) {
            case Ended:
                listener.onInstallFinished(true);
                break;
            case Rejected:
                listener.onInstallFinished(false);
                break;
            case ErrorValidate:
                listener.onInstallFinished(false);
                break;
            case ErrorAborted:
                listener.onUpdateCancel();
                break;
            default:
                break;
        }
    }
}
