/*
 * Routes JSON payloads for types in the 600s to typed broadcasters. handleData decodes the bytes
 * with ByteDecoder and parses them with Gson into a payload class chosen by type. Types 601, 603,
 * 605, 607, 609, 610, 612 and 614 go to EventBroadcaster, and 620, 622, 624, 626 and 628 go to
 * SignalBroadcaster. isSupported accepts the wider ranges 600–615 and 620–629, and accepted types
 * with no matching case pass through handleData with no effect. handleEvent is empty, so result
 * codes in this range are dropped.
 */
package com.brirotro.sdk.dispatch;

import com.google.gson.Gson;
import com.brirotro.sdk.callback4.EventBroadcaster;
import com.brirotro.sdk.callback4.SignalBroadcaster;
import com.brirotro.sdk.health3.CameraPayload;
import com.brirotro.sdk.health3.ConfigPayload;
import com.brirotro.sdk.health3.ModePayload;
import com.brirotro.sdk.health3.NotifyPayload;
import com.brirotro.sdk.health3.PlaybackPayload;
import com.brirotro.sdk.health3.RecordStatePayload;
import com.brirotro.sdk.health3.ReportPayload;
import com.brirotro.sdk.health3.SensorPayload;
import com.brirotro.sdk.health3.SessionPayload;
import com.brirotro.sdk.health3.SettingPayload;
import com.brirotro.sdk.health3.StatusPayload;
import com.brirotro.sdk.health3.FilePayload;
import com.brirotro.sdk.health3.AlarmPayload;
import com.brirotro.sdk.timeout.ByteDecoder;

/**
 * Routes JSON payloads to their broadcasters.
 */
public final class MessageRouter {

    /**
     * Each case decodes the bytes on its own and builds a new Gson instance, so nothing is carried
     * over between calls. For example, type 605 is parsed as a FilePayload and passed to
     * broadcastFile, while type 600 matches no case and returns silently.
     */
    public static void handleData(int type, byte[] data, int revision) {
        String json;
        switch (type) {
            case 601: {
                json = ByteDecoder.decode(data);
                Gson gson = new Gson();
                RecordStatePayload payload = gson.fromJson(json, RecordStatePayload.class);
                EventBroadcaster.broadcastRecordState(payload);
            }
            // Each break stops control from falling into the next case, which would decode the
            // same bytes again as a different payload type and broadcast it a second time.
            break;
            case 603: {
                json = ByteDecoder.decode(data);
                Gson gson = new Gson();
                SessionPayload payload = gson.fromJson(json, SessionPayload.class);
                EventBroadcaster.broadcastSession(payload);
            }
            break;
            case 605: {
                json = ByteDecoder.decode(data);
                Gson gson = new Gson();
                FilePayload payload = gson.fromJson(json, FilePayload.class);
                EventBroadcaster.broadcastFile(payload);
            }
            break;
            case 607: {
                json = ByteDecoder.decode(data);
                Gson gson = new Gson();
                ConfigPayload payload = gson.fromJson(json, ConfigPayload.class);
                EventBroadcaster.broadcastConfig(payload);
            }
            break;
            // Case labels need not be in numeric order: 614 appears before 610 and 612, and
            // matching is not affected.
            case 614: {
                json = ByteDecoder.decode(data);
                Gson gson = new Gson();
                ReportPayload payload = gson.fromJson(json, ReportPayload.class);
                EventBroadcaster.broadcastReport(payload);
            }
            break;
            case 610: {
                json = ByteDecoder.decode(data);
                Gson gson = new Gson();
                PlaybackPayload payload = gson.fromJson(json, PlaybackPayload.class);
                EventBroadcaster.broadcastPlayback(payload);
            }
            break;
            // Type 626 goes to SignalBroadcaster, like the other 62x types.
            case 626: {
                json = ByteDecoder.decode(data);
                Gson gson = new Gson();
                SettingPayload payload = gson.fromJson(json, SettingPayload.class);
                SignalBroadcaster.broadcastSetting(payload);
            }
            break;
            case 612: {
                json = ByteDecoder.decode(data);
                Gson gson = new Gson();
                SensorPayload payload = gson.fromJson(json, SensorPayload.class);
                EventBroadcaster.broadcastSensor(payload);
            }
            break;
            case 609: {
                json = ByteDecoder.decode(data);
                Gson gson = new Gson();
                AlarmPayload payload = gson.fromJson(json, AlarmPayload.class);
                EventBroadcaster.broadcastAlarm(payload);
            }
            break;
            case 620: {
                json = ByteDecoder.decode(data);
                Gson gson = new Gson();
                CameraPayload payload = gson.fromJson(json, CameraPayload.class);
                SignalBroadcaster.broadcastCamera(payload);
            }
                break;
            case 624: {
                json = ByteDecoder.decode(data);
                Gson gson = new Gson();
                StatusPayload payload = gson.fromJson(json, StatusPayload.class);
                SignalBroadcaster.broadcastStatus(payload);
            }
                break;
            case 628: {
                json = ByteDecoder.decode(data);
                Gson gson = new Gson();
                ModePayload payload = gson.fromJson(json, ModePayload.class);
                SignalBroadcaster.broadcastMode(payload);
            }
                break;
            // This is the last case, so control leaves the switch once the notify payload has been
            // broadcast.
            case 622: {
                json = ByteDecoder.decode(data);
                Gson gson = new Gson();
                NotifyPayload payload = gson.fromJson(json, NotifyPayload.class);
                SignalBroadcaster.broadcastNotify(payload);
            }
        }
    }

    /**
     * Result codes for this category are not acted on.
     */
    public static void handleEvent(final int type, final int errorCode, final int revision) {

    }

    /**
     * For example, 615 and 629 return true even though handleData has no case for them, and
     * 616–619 return false.
     */
    public static boolean isSupported(final int type) {
        switch (type) {
            case 600:
            case 601:
            case 602:
            case 603:
            case 604:
            case 605:
            case 606:
            case 607:
            case 608:
            case 609:
            case 610:
            case 611:
            case 612:
            case 613:
            case 614:
            case 615:
            case 620:
            case 621:
            case 622:
            case 623:
            case 624:
            case 625:
            case 626:
            case 627:
            case 628:
            case 629:
                return true;
        }
        return false;
    }
}
