/*
 * A vital-sign sample record that holds device identity, a timestamp and an extras map, while
 * measurement values go through the inherited putData and getData. It can be built empty, built
 * from a formatted file through initWithFormated, or copied from any IVitalData, which is how
 * clone works. toFileString sends format() output through DataJsonConverter, and toString
 * serializes the object with GSON.
 */
package com.brirotro.sdk.model;

import com.brirotro.sdk.data.DataJsonConverter;
import com.brirotro.sdk.model.common.DataType;
import com.brirotro.sdk.model.common.IDataDeserializer;
import com.brirotro.sdk.model.common.IVitalData;
import com.brirotro.sdk.utils.GSON;
import com.brirotro.sdk.utils.NullableConcurrentHashMap;

import java.io.Serializable;
import java.util.Map;

public class SampleData extends IVitalData implements IDataDeserializer, Serializable {

    /**
     * addExtras and the copy constructor merge into this map with putAll, while setExtras replaces
     * it.
     */
    public Map<String, Object> extras = new NullableConcurrentHashMap<>();

    public DeviceModel deviceModel;
    public String deviceSN;


    public String deviceID;
    public long id;
    public String deviceName;
    /**
     * setTime keeps recordTime, time and the DataKey.time data entry equal; assigning these public
     * fields directly skips that.
     */
    public Long recordTime;

    public Long time;

    @Override
    public long getId() {
        return id;
    }

    public SampleData() {

    }

    public SampleData(DataJsonConverter.DataFormatedFile data) {
        initWithFormated(data);
    }

    @Override
    public void setId(long id) {
        this.id = id;
    }

    @Override
    public DeviceModel getDeviceModel() {
        return deviceModel;
    }


    @Override
    public void setDeviceModel(DeviceModel deviceModel) {
        this.deviceModel = deviceModel;
    }


    @Override
    public String getDeviceSN() {
        return deviceSN;
    }

    @Override
    public String getDeviceName() {
        return deviceName;
    }

    @Override
    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    @Override
    public void setDeviceSN(String deviceSN) {
        this.deviceSN = deviceSN;
    }

    @Override
    public String getDeviceID() {
        return deviceID;
    }


    /**
     * A second copy of deviceID; setDeviceID and the copy constructor write both.
     */
    public String deviceId;

    @Override
    public void setDeviceID(String deviceId) {
        this.deviceID = deviceId;
        this.deviceId = deviceId;
    }


    @Override
    public Long getTime() {
        return time;
    }

    /**
     * Routes through setTime so that recordTime and the time data entry are filled in too. The
     * source's extras are copied into this object's own map, so the maps are separate but the
     * values inside them are shared.
     */
    public SampleData(IVitalData sampleData) {
        this.id = sampleData.getId();
        this.deviceID = sampleData.getDeviceID();
        this.deviceId = sampleData.getDeviceID();
        this.deviceSN = sampleData.getDeviceSN();
        this.deviceName = sampleData.getDeviceName();
        this.deviceModel = sampleData.getDeviceModel();
        this.setTime(sampleData.getTime());
        this.extras.putAll(sampleData.getExtras());
    }

    @Override
    public void setTime(Long time) {
        this.time = time;
        this.recordTime = time;
        putData(DataKey.time, time);
    }

    @Deprecated
    public void setEcg(int[] ecg) {
        // A null or empty array is ignored, leaving any earlier value in place.
        if (ecg != null && ecg.length > 0) {
            putData(DataKey.ecg, ecg);
        }
    }

    @Deprecated
    public void setRri(int[] rri) {
        if (rri != null && rri.length > 0) {
            putData(DataKey.rri, rri);
        }
    }

    @Deprecated
    public void setRwl(int[] rwl) {
        if (rwl != null && rwl.length > 0) {
            putData(DataKey.rwl, rwl);
        }
    }

    @Deprecated
    public void setAcc(Motion[] acc) {
        if (acc != null && acc.length > 0) {
            putData(DataKey.acc, acc);
        }
    }

    public String toFileString() {
        return DataJsonConverter.toFileJson(format());
    }

    @Override
    public String toString() {
        return GSON.toJson(this);
    }

    @Deprecated
    public static class DataKey extends DataType.DataKey {

    }

    @Override
    public void addExtras(Map<String, Object> extra) {
        extras.putAll(extra);
    }

    @Override
    public Map<String, Object> getExtras() {
        return extras;
    }

    @Override
    public void setExtras(Map<String, Object> extras) {
        this.extras = extras;
    }

    @Override
    public SampleData clone() {
        // Builds a new object through the copy constructor rather than calling Object.clone.
        return new SampleData(this);
    }

    @Deprecated
    public void setBattery(Integer percent) {
        putData(DataKey.battery, percent);
    }

    @Deprecated
    public void setBattery(String percent) {
        // "85" stores 85; text that is not a number throws NumberFormatException.
        putData(DataKey.battery, Integer.parseInt(percent));

    }

    @Deprecated
    public Integer getBattery() {
        return getData(DataKey.battery);
    }

    @Deprecated
    public Integer getHr() {
        // Returns -1 when no hr entry exists; otherwise it reads the entry a second time.
        if(getData(DataKey.hr)==null){
            return -1;
        }
        return getData(DataKey.hr);
    }

    @Deprecated
    public Integer getRr() {
        return getRR();
    }

    @Deprecated
    public Integer getAverageRr() {
        return getAverageRR();
    }

}
