/*
 * Splits a device's data path between two helpers built in the constructor: a frame parser
 * (`core`) and a `BatteryParserRouter` (`vendorParser`). `core` takes frames, profile, baseline,
 * algorithm, error policy, ack and recording calls. `vendorParser` takes `onData`, `reset` and
 * battery parsing. The constructor registers the instance on the event bus, so `onDataFeedEvent`
 * feeds posted samples into `core`. `destroy` shuts down both helpers and then unregisters.
 */
package com.brirotro.sdk.dataparser.vv330;

import com.brirotro.sdk.DataReceiveListener;
import org.greenrobot.eventbus.Subscribe;
import com.brirotro.sdk.common.utils.EventBusHelper;
import com.brirotro.sdk.common.utils.log.LogUtils;
import com.brirotro.sdk.device7.EcgDeviceMaster;
import com.brirotro.sdk.frame3.BatteryParserRouter;
import com.brirotro.sdk.model.BatteryInfo;
import com.brirotro.sdk.model.Device;
import com.brirotro.sdk.model.Profile;
import com.brirotro.sdk.model.SampleData;
import com.brirotro.sdk.parser.DataParser;

public class ReceiveDataParser_VV330 implements DataParser {
    public com.brirotro.sdk.datahandler.DataParser core;
    public Device device;
    public BatteryParserRouter vendorParser;

    public void setProfile(Profile profile) {
        core.setProfile(profile);
    }

    public boolean isBaselineOpen() {
        return core.isOpen();
    }

    /**
     * Feeds nothing to `core` and only reports whether `core` accepts the frame; `receiveData` is
     * the call that hands bytes over.
     */
    public boolean parseData(byte[] data) {
        return core.isSupportedFrame(data);
    }

    public void init(Device device, boolean isAutoDownSampling) {
        core.init(device, isAutoDownSampling);
    }

    public void setAlgorithmEnabled(boolean isEnabled) {
        core.setUseAlgorithm(isEnabled);
    }

    /**
     * Undoes the event-bus registration made in the constructor, so after this no `DataFeedEvent`
     * reaches this instance.
     */
    public void destroy() {
        core.destroy();
        vendorParser.destroy();
        EventBusHelper.unregister(this);
    }

    public void setAutoAck(boolean isAutoAck) {
        core.setAutoAck(isAutoAck);
    }

    @Override
    public void receiveData(byte[] data) {
        core.receiveData(data);
    }

    /**
     * Static, so it needs no parser instance: it only posts a `BaselineOpen` on the default bus,
     * and the device field lets receivers tell which device the flag is meant for.
     */
    public static void setParserEnabled(Device device, boolean isOpen) {
        EventBusHelper.getDefault().post(new BaselineOpen(device, isOpen));
    }

    public void setErrorPolicy(long sequenceErrors, long sequenceErrorInterval, long totalErrors) {
        core.setErrorPolicy(sequenceErrors, sequenceErrorInterval, totalErrors);
    }

    @Override
    public void setMultiple(int multiple) {
        core.setMultiple(multiple);
    }

    @Override
    public void onData(byte[] data) {
        vendorParser.onData(data);
    }

    @Override
    public void reset() {
        vendorParser.reset();
    }

    @Override
    public BatteryInfo parseBattery(byte bytePositionLevel, byte byteNegativeLevel, byte[] gwp) {
        return vendorParser.parseBattery(bytePositionLevel, byteNegativeLevel, gwp);
    }

    public ReceiveDataParser_VV330(EcgDeviceMaster master, Device device, DataReceiveListener listener) {
        this.device = device;
        core = new com.brirotro.sdk.datahandler.DataParser(device, master, listener);
        vendorParser = new BatteryParserRouter(master, device, listener);

        // Registration comes after both helpers are assigned, so any `DataFeedEvent` delivered to
        // `onDataFeedEvent` finds `core` set.
        EventBusHelper.register(this);
    }

    public static class BaselineOpen {
        public boolean baselineOpen;
        public Device device;

        public BaselineOpen(Device device, boolean isOpen) {
            this.baselineOpen = isOpen;
            this.device = device;
        }
    }

    public static class DataFeedEvent {
        public SampleData sampleData;
        public Device device;
    }

    /**
     * Every registered instance gets every posted `DataFeedEvent`; the event's device field is not
     * compared with this parser's device, so the samples go to `core` whichever device they came
     * from.
     */
    @Subscribe
    public void onDataFeedEvent(DataFeedEvent dataFeedEvent) {
        core.onSamples(dataFeedEvent.sampleData);
        LogUtils.d("on data feed: " + dataFeedEvent.sampleData);
    }

    public void startRecording() {
        core.startParsing();
    }

    public void stopRecording() {
        core.stopParsing();
    }
}
