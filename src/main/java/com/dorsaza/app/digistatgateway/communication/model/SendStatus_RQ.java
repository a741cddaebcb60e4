/*
 * Builds the gateway status XML: a GatewayStatus element carries the panel's charging flag and
 * battery and wraps a Devices list. Each device becomes a self-closing Device element with source,
 * serial, status ordinal, type ordinal and battery. A charging attribute is added for Selectable
 * devices whose battery is not negative, and an attached attribute for every Activatable device.
 */
package com.dorsaza.app.digistatgateway.communication.model;

import com.dorsaza.app.digistatgateway.communication.MessageSent;
import com.dorsaza.app.digistatgateway.wearable.core.device.Device;
import com.dorsaza.app.digistatgateway.wearable.core.driver.DriverInfo;
import com.brirotro.sdk.broadcast.DeviceState;
import com.brirotro.sdk.device8.Activatable;
import com.brirotro.sdk.device8.Selectable;
import kotlin.jvm.internal.Intrinsics;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public final class SendStatus_RQ extends MessageSent {

    @NotNull
    private final List<Device> devices;
    @NotNull
    private final DeviceState battery;

    public SendStatus_RQ(@NotNull List<? extends Device> devices, @NotNull DeviceState battery) {
        Intrinsics.checkNotNullParameter(devices, "devices");
        Intrinsics.checkNotNullParameter(battery, "battery");
        // The raw cast stores List<? extends Device> as List<Device>; the list is kept by
        // reference, so later changes to it show up in toXML.
        this.devices = (List) devices;
        this.battery = battery;
    }

    @NotNull
    public final List<Device> getDevices() {
        return devices;
    }

    @NotNull
    public final DeviceState getBattery() {
        return battery;
    }

    @Override
    @NotNull
    public String toXML() {
        String devices = "";
        for (Device device : getDevices()) {
            String source = device.getInfo().getSource();
            String serial = device.getSerial();
            // Status is sent as its enum ordinal, so reordering that enum changes the numbers on
            // the wire.
            int status = device.getStatus().ordinal();
            int type = convertType(device);
            String battery = batteryAttr(device.getBattery());
            // A device with source 'A', serial 'S1', status ordinal 2, online mode and battery 80
            // yields "<Device source='A' serial='S1' status='2' type='1' battery='80' " before any
            // optional attributes and the closing "/>".
            devices = devices +
                    "<Device source='" + source +
                    "' serial='" + serial +
                    "' status='" + status +
                    "' type='" + type +
                    "' " + battery + " ";

            if (device instanceof Selectable) {
                // This test uses >= 0 while batteryAttr uses > 0, so a battery of 0 gives
                // battery='' yet still adds charging.
                if (device.getBattery() >= 0) {
                    boolean charging = ((Selectable) device).isSelected();
                    devices += "charging='" + charging + "' ";
                }
            }

            // The attached attribute does not depend on the battery level.
            if (device instanceof Activatable) {
                boolean attached = ((Activatable) device).isActive();
                devices += "attached='" + attached + "' ";
            }

            devices += "/>";
        }

        boolean panelCharging = getBattery().isCharging();
        // The panel battery follows the same rule as devices: a level of 0 or below is sent as an
        // empty attribute.
        String panelBattery = batteryAttr(getBattery().getLevel());

        return "<GatewayStatus charging='" + panelCharging + "' " + panelBattery + ">" +
                "<Devices>" + devices + "</Devices>" +
                "</GatewayStatus>";
    }

    /**
     * Positive levels are printed and anything else becomes empty: 45 gives battery='45', while 0
     * or -1 gives battery=''.
     */
    private String batteryAttr(int battery) {
        if (battery > 0) {
            return "battery='" + battery + "'";
        } else {
            return "battery=''";
        }
    }

    /**
     * ONLINE mode maps to 1 and every other mode to 2, so convertType never produces UNKNOWN (0).
     */
    private int convertType(Device item) {
        if (item.getInfo().getMode() == DriverInfo.Mode.ONLINE) {
            return Type.ONLINE.ordinal();
        }
        return Type.SPORADIC.ordinal();
    }

    /**
     * The ordinals 0, 1 and 2 are the values sent in the type attribute, so the order of the
     * constants matters.
     */
    public enum Type {
        UNKNOWN,
        ONLINE,
        SPORADIC
    }
}
