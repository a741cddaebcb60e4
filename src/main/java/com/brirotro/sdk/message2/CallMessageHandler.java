/*
 * Handles a tap on a gateway message by opening the screen that matches the message's type. It
 * reads the gateway through a weak reference and then always calls the base onClick. Any exception
 * on this path is logged with the message's description instead of propagating to the caller.
 */
package com.brirotro.sdk.message2;

import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

import com.dorsaza.app.digistatgateway.DigistatGateway;
import com.dorsaza.app.digistatgateway.dialer.CallService;
import com.dorsaza.app.digistatgateway.manager.app.AppManager;
import com.dorsaza.app.digistatgateway.message.Message;
import com.brirotro.sdk.messages.BatteryMessage;
import com.brirotro.sdk.messages.GlycemiaNotificationMessage;
import com.brirotro.sdk.messages.PressureNotificationMessage;
import com.brirotro.sdk.messages.Spo2NotificationMessage;
import com.brirotro.sdk.messages.EcgNotificationMessage;
import com.brirotro.sdk.messages.WeightNotificationMessage;
import com.brirotro.sdk.notification.OngoingCallNotification;
import kotlin.jvm.internal.Intrinsics;
import com.brirotro.sdk.log.Logs;
import com.brirotro.sdk.message.NotificationMessage;

import kotlin.Unit;

import org.jetbrains.annotations.NotNull;

public final class CallMessageHandler extends MessageActionHandler {

    public CallMessageHandler(@NotNull DigistatGateway ctx) {
        super(ctx);
        Intrinsics.checkNotNullParameter(ctx, "ctx");
    }

    /**
     * Callback passed to withAppManager; the AppManager argument is only null-checked, and the
     * gateway captured by the lambda does the work.
     */
    private static final Unit showParametersHome(DigistatGateway ctx, AppManager m) {
        Intrinsics.checkNotNullParameter(m, "m");
        ctx.showParametersHome();
        return Unit.INSTANCE;
    }

    @Override
    public void onClick(@NotNull Message item) {
        Intrinsics.checkNotNullParameter(item, "item");
        try {
            // The gateway is held weakly, so get can return null; in that case no screen opens and
            // only the base handler runs.
            DigistatGateway ctx = this.getGatewayRef().get();
            if (ctx != null) {
                // Only the first matching branch runs. A message that passes several checks, such
                // as one that is also a NotificationMessage, takes the earliest branch, so
                // reordering these checks changes which screen opens.
                if (item instanceof BatteryMessage) {
                    withAppManager((m) -> showParametersHome(ctx, m));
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
                } else if (item instanceof OngoingCallNotification) {
                    Intrinsics.checkNotNull(ctx);
                    CallService.Companion.openActiveCall(ctx);
                } else if (item instanceof com.brirotro.sdk.messages.TemperatureNotificationMessage) {
                    ctx.showTemperatureFragment();
                } else if (item instanceof EcgNotificationMessage) {
                    ctx.showSporadicEcgFragment();
                } else if (item instanceof com.brirotro.sdk.permission.PermissionMessage && ((com.brirotro.sdk.permission.PermissionMessage) item).shouldOpenSettings()) {
                    Intent intent = new Intent();
                    intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);

                    // Builds a URI of the form "package:<this app's package>" so the system
                    // settings page opens on this app's details.
                    Uri uri = Uri.fromParts("package", ctx.getPackageName(), null);
                    intent.setData(uri);

                    ctx.startActivity(intent);

                }
            }
            // Runs even when the gateway is gone or no branch matched.
            super.onClick(item);
        } catch (Exception e) {
            // A failure in a branch or in the base handler is swallowed here and logged.
            Logs.LogDispatcher
                    .error(MessageActionHandler.Companion.getLogTag(),
                            e, "cannot handle message " + item.describe());
        }
    }
}
