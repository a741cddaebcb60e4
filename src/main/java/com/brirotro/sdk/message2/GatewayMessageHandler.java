/*
 * Handles a tap on a gateway message by starting the matching action. Besides the parameter
 * screens, it opens this app's system settings for any permission message, the settings flow for a
 * network outage and Bluetooth settings when Bluetooth is off, and it requests the default-dialer
 * role for a status message. After dispatch it always calls the base onClick. Exceptions are
 * logged with the message's description instead of propagating.
 */
package com.brirotro.sdk.message2;

import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

import com.dorsaza.app.digistatgateway.DigistatGateway;
import com.dorsaza.app.digistatgateway.dialer.DefaultDialer;
import com.dorsaza.app.digistatgateway.manager.app.AppManager;
import com.dorsaza.app.digistatgateway.message.Message;
import com.brirotro.sdk.messages.BatteryMessage;
import com.brirotro.sdk.messages.GlycemiaNotificationMessage;
import com.brirotro.sdk.messages.PressureNotificationMessage;
import com.brirotro.sdk.messages.Spo2NotificationMessage;
import com.brirotro.sdk.messages.EcgNotificationMessage;
import com.brirotro.sdk.messages.WeightNotificationMessage;
import kotlin.jvm.internal.Intrinsics;
import com.brirotro.sdk.log.Logs;
import com.brirotro.sdk.message.NotificationMessage;
import com.brirotro.sdk.message4.NetworkUnavailableMessage;

import kotlin.Unit;

import org.jetbrains.annotations.NotNull;

public final class GatewayMessageHandler extends MessageActionHandler {

    public GatewayMessageHandler(@NotNull DigistatGateway ctx) {
        super(ctx);
        Intrinsics.checkNotNullParameter(ctx, "ctx");
    }

    /**
     * Callback passed to withAppManager; the AppManager argument is only null-checked, and the
     * captured gateway opens the parameters home.
     */
    public static final Unit showParametersHome(DigistatGateway ctx, AppManager m) {
        Intrinsics.checkNotNullParameter(m, "m");

        ctx.showParametersHome();
        return Unit.INSTANCE;
    }

    @Override
    public void onClick(@NotNull Message item) {
        Intrinsics.checkNotNullParameter(item, "item");

        try {
            // The gateway is weakly referenced; if it has been collected, the type dispatch is
            // skipped and only the base handler runs.
            DigistatGateway ctx = this.getGatewayRef().get();
            if (ctx != null) {
                if (item instanceof BatteryMessage) {
                    withAppManager((m) -> showParametersHome(ctx, m));
                } else if (item instanceof com.brirotro.sdk.permission.PermissionMessage) {
                    Intent intent = new Intent();
                    intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);

                    // The "package" scheme with the app's own package name points the settings
                    // page at this app.
                    Uri uri = Uri.fromParts("package", ctx.getPackageName(), null);
                    intent.setData(uri);

                    ctx.startActivity(intent);
                } else if (item instanceof NetworkUnavailableMessage) {
                    ctx.showSettingsFlow();

                } else if (item instanceof com.brirotro.sdk.bluetooth.BluetoothDisabledMessage) {
                    // Opens the system Bluetooth settings screen, from which the user can turn
                    // Bluetooth on.
                    Intent bluetoothIntent = new Intent(Settings.ACTION_BLUETOOTH_SETTINGS);
                    ctx.startActivity(bluetoothIntent);
                } else if (item instanceof com.brirotro.sdk.status.StatusMessage) {
                    Intrinsics.checkNotNull(ctx);
                    // Asks the system, through DefaultDialer, to make this app the default dialer.
                    DefaultDialer.Companion.requestDefaultDialer(ctx);
                } else if (item instanceof PressureNotificationMessage) {
                    ctx.showPressureFragment();
                } else if (item instanceof Spo2NotificationMessage) {
                    ctx.showPulseOximeterFragment();
                } else if (item instanceof com.brirotro.sdk.messages.SpirometryNotificationMessage) {
                    ctx.showSpirometerFragment();
                } else if (item instanceof WeightNotificationMessage) {
                    ctx.showWeightScaleFragment();
                } else if (item instanceof GlycemiaNotificationMessage) {
                    ctx.showGlucometerFragment();
                } else if (item instanceof NotificationMessage) {
                    ctx.showUserInputFragment();
                } else if (item instanceof  com.brirotro.sdk.messages.TemperatureNotificationMessage) {
                    ctx.showTemperatureFragment();
                } else if (item instanceof EcgNotificationMessage) {
                    ctx.showSporadicEcgFragment();
                }
            }

            // Runs whether or not a branch matched, and also when the gateway is null.
            super.onClick(item);
        } catch (Exception e) {
            // Errors from the dispatch or the base handler are logged, not rethrown.
            Logs.LogDispatcher
                    .error(MessageActionHandler.Companion.getLogTag(),
                            e, "cannot handle message " + item.describe());
        }
    }
}
