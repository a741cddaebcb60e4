/*
 * Decodes notifications from a glucose device while a record access command runs, and turns the
 * collected readings into SampleData. onCharacteristicChanged is an EventBus subscriber that
 * routes each notification by characteristic: control point responses go to onRACPDataReceived,
 * measurement packets are parsed into GlucoseRecord entries keyed by sequence number, and context
 * packets are attached to the stored record with the same number, so a context is kept only if its
 * measurement arrived first. When the command completes, onComplete sorts the records, builds
 * SampleData, posts a database save event, hands the list to poster and stores the highest
 * sequence number in MMKV so GetNewRecords can ask only for later records. Subclasses supply only
 * the request bytes.
 */
package com.brirotro.sdk.device.sig.glucose.command;

import com.google.gson.internal.LinkedTreeMap;
import com.brirotro.no.nordicsemi.android.nrftoolbox.gls.GlucoseRecord;
import com.brirotro.sdk.Callback;
import com.brirotro.sdk.common.ble.connect.event.CharacteristicChangedEvent;
import org.greenrobot.eventbus.Subscribe;
import com.brirotro.sdk.common.utils.log.LogUtils;
import com.brirotro.sdk.device.sig.glucose.BleSigGlucoseConstants;
import com.brirotro.sdk.device.sig.racp.AbsBleSigCommand;
import com.brirotro.sdk.device7.DeviceHub;
import com.brirotro.sdk.device7.SigGlucoseDevice;
import no.nordicsemi.android.ble.common.profile.glucose.GlucoseMeasurementCallback;
import com.brirotro.sdk.model.Device;
import com.brirotro.sdk.model.DeviceModel;
import com.brirotro.sdk.model.SampleData;
import com.brirotro.sdk.model.common.DataType;
import com.brirotro.sdk.open.VivaLINKMMKV;
import com.brirotro.sdk.repository.local.database.DatabaseManager;
import com.brirotro.sdk.repository.local.database.VitalData;
import com.brirotro.sdk.utils.LogCommon;
import com.brirotro.sdk.utils.MapUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import no.nordicsemi.android.ble.common.callback.DateTimeDataCallback;
import no.nordicsemi.android.ble.data.Data;

public abstract class BaseGlucoseRecordsCommand extends AbsBleSigCommand {

    public static String TAG = "BaseRecordsCommand";
    /**
     * Records collected during one command, keyed by sequence number; a repeated number replaces
     * the earlier record. onComplete sorts them, so map iteration order does not matter.
     */
    public Map<Integer, GlucoseRecord> records = new LinkedTreeMap<>();
    /**
     * Medication unit codes: a context packet with flag bit 0x20 set gets UNIT_ml (1), otherwise
     * UNIT_mg (0).
     */
    public int UNIT_mg = 0;
    public int UNIT_ml = 1;

    /**
     * Scale applied to glucose values in onComplete and also stored under the magnification key,
     * so a consumer divides by it to get the reading back.
     */
    public static final int magnification = 100;

    public SigGlucoseDevice glucoseMaster;
    public BaseGlucoseRecordsCommand(Device device,
                                     UUID service, UUID reportCharacteristic,
                                     Callback callback) {
        super(device, service, reportCharacteristic, callback);
        // Same handler the manager uses; onComplete reads the battery level from its extras.
        glucoseMaster = (SigGlucoseDevice)(DeviceHub.getInstance().getDeviceHandler(device));
    }

    private static String getKey(Device device) {
        // One key per device id, so each device keeps its own counter; changing the format would
        // orphan values already stored.
        return device.getId() + "_BleSig_Glucose_" + "_sequenceNumber";
    }

    /**
     * 获取上一次的SequenceNumber
     * @param device
     * @return
     */
    public static int getLatestSequenceNumber(Device device) {
        // Returns -1 when nothing has been stored for this device yet.
        return VivaLINKMMKV.defaultMMKV().getInt(getKey(device), -1);
    }

    /**
     * 保存
     * @param device
     * @param sequenceNumber
     */
    public static void putLatestSequenceNumber(Device device, int sequenceNumber) {
        // The stored number only grows: a value less than or equal to the current one is ignored.
        if (sequenceNumber > getLatestSequenceNumber(device)) {
            VivaLINKMMKV.defaultMMKV().putInt(getKey(device), sequenceNumber);
        }
    }



    /**
     * The subscriber receives events for every device, so the address check below is what ties a
     * notification to this command.
     */
    @Subscribe
    public void onCharacteristicChanged(CharacteristicChangedEvent event) {

        // The device id is compared with the BLE address of the event's device; notifications from
        // other devices are ignored.
        if (event.device.getAddress().equals(device.getId())) {
            Data mData = new Data(event.data);
            // Characteristics other than these three are ignored.
            if (event.characteristic.getUuid().equals(SigGlucoseDevice.recordAccessControlPoint)) {
                onRACPDataReceived(mData);
            } else if (event.characteristic.getUuid().equals(SigGlucoseDevice.glucoseMeasurement)) {
                onGlucoseMeasureDataReceived(mData);
            } else if (event.characteristic.getUuid().equals(SigGlucoseDevice.glucoseMeasurementContext)) {
                onGlucoseMeasureContextDataReceived(mData);
            }
        }
    }

    private void onGlucoseMeasureDataReceived(Data data) {
        // 10 bytes is the fixed part: 1 flags byte, 2 bytes of sequence number and 7 bytes of base
        // time.
        if (data.size() < 3 + 7) {
            onError(3110, "data length < 10, data = " + data);
            return;
        }

        int offset = 0;

        /** Flags */
        final int flags = data.getIntValue(Data.FORMAT_UINT8, offset);
        offset += 1;

        // Flag bits from the first byte decide which optional fields follow and therefore every
        // later offset.
        final boolean timeOffsetPresent = (flags & 0x01) != 0;
        final boolean typeAndLocationPresent = (flags & 0x02) != 0;
        // Bit 0x04 clear means kg/L and gives unit 0, which onComplete reports as mg/dL; set gives
        // unit 1, reported as mmol/L.
        final boolean concentrationUnitKiloGramPerLiter = (flags & 0x04) == 0;
        final boolean sensorStatusAnnunciationPresent = (flags & 0x08) != 0;

        /** payload */
        if (data.size() <
                offset + 2 + 7
                + (timeOffsetPresent ? 2 : 0)
                + (typeAndLocationPresent ? 3 : 0)
                + (sensorStatusAnnunciationPresent ? 2 : 0)) {
            // Reached when the packet is shorter than the 10 fixed bytes plus 2 for a time offset,
            // 3 for concentration with type and location, and 2 for annunciation; for flags 0x03
            // the packet must be at least 15 bytes.
            onError(3110,
                    "data = " + data);
            return;
        }
        /**
         * sn
         */
        final int sequenceNumber = data.getIntValue(Data.FORMAT_UINT16_LE, offset);
        offset += 2;

        /**
         * record time
         */
        final Calendar baseTime = DateTimeDataCallback.readDateTime(data, offset);
        offset += 7;
        // An unreadable date drops the whole packet with an error instead of storing a record
        // without a time.
        if (baseTime == null) {
            onError(3110,
                    "baseTime = null, data = " + data);
            return;
        }

        if (timeOffsetPresent) {
            // Signed minutes added to the base time; -60 moves the record one hour earlier.
            final int timeOffset = data.getIntValue(Data.FORMAT_SINT16_LE, offset);
            offset += 2;
            baseTime.add(Calendar.MINUTE, timeOffset); // add minutes
        }
        Float glucoseConcentration = null;
        Integer unit = null;
        Integer type = null;
        Integer sampleLocation = null;
        GlucoseMeasurementCallback.GlucoseStatus sensorStatus = null;

        if (typeAndLocationPresent) {
            // The concentration is read only under flag 0x02, together with the type and location
            // byte; without that flag the record gets the -1 marker below.
            glucoseConcentration = data.getFloatValue(Data.FORMAT_SFLOAT, offset);

            offset += 2;
            final int typeAndLocation = data.getIntValue(Data.FORMAT_UINT8, offset);
            offset += 1;
            unit = concentrationUnitKiloGramPerLiter ? 0 : 1;
            // Low nibble is the sample type, high nibble the location; byte 0x21 gives type 1 and
            // location 2.
            type = typeAndLocation & 0x0F;
            sampleLocation = (typeAndLocation >> 4) & 0x0F;
        }

        if (sensorStatusAnnunciationPresent) {
            final int annunciation = data.getIntValue(Data.FORMAT_UINT16_LE, offset);
            // The 16-bit annunciation is kept as the raw value of GlucoseStatus in record.status.
            sensorStatus = new GlucoseMeasurementCallback.GlucoseStatus(annunciation);
            offset += 2;
        }
        final GlucoseRecord record = new GlucoseRecord();
        record.sequenceNumber = sequenceNumber;
        record.time = baseTime;

        // -1 marks a missing, infinite or NaN reading; onComplete passes it on unscaled.
        if (glucoseConcentration == null
                || glucoseConcentration == Float.POSITIVE_INFINITY
                || glucoseConcentration == Float.NEGATIVE_INFINITY
                || glucoseConcentration.isNaN()) {
            LogUtils.w(LogCommon.getPrefix(device)
                    + ", invalid glucose concentration: " + glucoseConcentration);
            glucoseConcentration = -1F;
        }
        record.glucoseConcentration = glucoseConcentration;
        // Absent fields default to 0, so a packet without flag 0x02 gets unit 0 and takes the
        // mg/dL path in onComplete.
        record.unit = unit  == null ? 0 : unit;
        record.type = type  == null ? 0 : type;
        record.sampleLocation = sampleLocation  == null ? 0 : sampleLocation;
        record.status = sensorStatus  == null ? 0 : sensorStatus.value;

        // The record waits here for an optional context packet and for onComplete.
        records.put(record.sequenceNumber, record);
    }

    private void onGlucoseMeasureContextDataReceived(Data data) {

        // 3 bytes is the flags byte plus the 2-byte sequence number; each optional field adds to
        // this in the size check below.
        if (data.size() < 3) {
            onError(3110,
                    "data length < 3, data = " + data);
            return;
        }
        int offset = 0;

        /** Flags */
        final int flags = data.getIntValue(Data.FORMAT_UINT8, offset);
        offset += 1;
        final boolean carbohydratePresent = (flags & 0x01) != 0;
        final boolean mealPresent = (flags & 0x02) != 0;
        final boolean testerHealthPresent = (flags & 0x04) != 0;
        final boolean exercisePresent = (flags & 0x08) != 0;
        final boolean medicationPresent = (flags & 0x10) != 0;
        final boolean medicationKgPerLiter = (flags & 0x20) != 0;
        final boolean HbA1cPresent = (flags & 0x40) != 0;
        final boolean ext = (flags & 0x80) != 0;

        // Required length from the flags; flags 0x03 (carbohydrate and meal) need 3 + 3 + 1 = 7
        // bytes.
        final int size =
                3 + (carbohydratePresent ? 3 : 0)
                        + (mealPresent ? 1 : 0)
                        + (testerHealthPresent ? 1 : 0)
                        + (exercisePresent ? 3 : 0)
                        + (medicationPresent ? 3 : 0)
                        + (HbA1cPresent ? 2 : 0)
                        + (ext ? 1 : 0);
        if (data.size() < size) {
            onError(3110, "data = " + data.toString());
            return;
        }

        /** payload */
        final int sequenceNumber = data.getIntValue(Data.FORMAT_UINT16_LE, offset);
        // The sequence number links this context to a measurement already stored in records.
        offset += 2;

        // The extended flags byte comes right after the sequence number and is skipped without
        // being decoded.
        offset += ext ? 1 : 0;

        Carbohydrate carbohydrate = null;
        Float carbohydrateAmount = null;
        if (carbohydratePresent) {
            // Carbohydrate is a 1-byte id followed by a 2-byte SFLOAT amount; fields are read
            // strictly in flag order.
            carbohydrate = Carbohydrate.from(data.getIntValue(Data.FORMAT_UINT8, offset));
            offset += 1;
            carbohydrateAmount = data.getFloatValue(Data.FORMAT_SFLOAT, offset);
            offset += 2;
        }

        Meal meal = null;
        if (mealPresent) {
            meal = Meal.from(data.getIntValue(Data.FORMAT_UINT8, offset));
            offset += 1;
        }

        Tester tester = null;
        Health health = null;
        if (testerHealthPresent) {
            final int testerHealth = data.getIntValue(Data.FORMAT_UINT8, offset);
            // Low nibble is the tester, high nibble the health; byte 0x51 gives SELF and
            // NO_HEALTH_ISSUES.
            tester = Tester.from(testerHealth & 0x0F);
            health = Health.from((testerHealth >> 4) & 0x0F);
            offset += 1;
        }

        Integer exerciseDuration = null;
        Integer exerciseIntensity = null;
        if (exercisePresent) {
            // Exercise is a 2-byte duration followed by a 1-byte intensity.
            exerciseDuration = data.getIntValue(Data.FORMAT_UINT16_LE, offset);
            offset += 2;
            exerciseIntensity = data.getIntValue(Data.FORMAT_UINT8, offset);
            offset += 1;
        }

        Medication medication = null;
        Float medicationAmount = null;
        Integer medicationUnit = null;
        if (medicationPresent) {
            medication = Medication.from(data.getIntValue(Data.FORMAT_UINT8, offset));
            offset += 1;
            medicationAmount = data.getFloatValue(Data.FORMAT_SFLOAT, offset);
            offset += 2;
            medicationUnit = medicationKgPerLiter ? UNIT_ml : UNIT_mg;
        }

        Float HbA1c = null;
        if (HbA1cPresent) {
            HbA1c = data.getFloatValue(Data.FORMAT_SFLOAT, offset);
            offset += 2;
        }

        // A context whose sequence number has no stored measurement is only logged and then
        // discarded.
        final GlucoseRecord record = records.get(sequenceNumber);
        if (record == null) {
            LogUtils.w(TAG,"Context information with unknown sequence number: " + sequenceNumber);
        } else {
            final GlucoseRecord.MeasurementContext context = new GlucoseRecord.MeasurementContext();
            record.context = context;
            // The & 0xFF turns the enum's byte into an unsigned int; all defined values are below
            // 128, so they stay unchanged.
            context.carbohydrateId = carbohydrate != null ? carbohydrate.value & 0xFF : null;
            context.carbohydrateQuantity = carbohydrateAmount == null ? null : carbohydrateAmount;
            context.meal = meal != null ? meal.value & 0xFF : null;
            context.tester = tester != null ? tester.value & 0xFF : null;
            context.health = health != null ? health.value & 0xFF : null;
            context.exerciseDuration = exerciseDuration == null ? null : exerciseDuration;
            context.exerciseIntensity = exerciseIntensity == null ? null : exerciseIntensity;
            context.medicationId = medication != null ? medication.value & 0xFF : null;
            context.medicationQuantity = medicationAmount == null ? null : medicationAmount;
            // Unlike the other context fields, which stay null when absent, medication unit
            // defaults to UNIT_mg and HbA1c to 0.
            context.medicationUnit = medicationUnit != null ? medicationUnit : UNIT_mg;
            context.HbA1c = HbA1c != null ? HbA1c : 0F;
        }

    }

    @Override
    public void onComplete() {
        super.onComplete();
        List<GlucoseRecord> glucoseRecordList = new ArrayList(records.values());
        // Ascending by sequence number; the values come from a UINT16 field, so the subtraction
        // cannot overflow.
        Collections.sort(glucoseRecordList, new Comparator<GlucoseRecord>() {
            @Override
            public int compare(GlucoseRecord o1, GlucoseRecord o2) {
                return o1.sequenceNumber - o2.sequenceNumber;
            }
        });
        List<SampleData> sampleDataList = new ArrayList<>();
        // Kept parallel to sampleDataList: index i in both holds the same record.
        VitalData[] vitalDataArray = new VitalData[glucoseRecordList.size()];

        for (int i = 0; i < glucoseRecordList.size(); i++) {
            GlucoseRecord record = glucoseRecordList.get(i);
            SampleData sampleData = new SampleData();
            sampleData.setTime(record.time.getTimeInMillis());
            // Receive time is the processing time of each record, not the time the device recorded
            // it.
            sampleData.putData(DataType.DataKey.receiveTime, System.currentTimeMillis());

            sampleData.setDeviceID(device.getId());
            sampleData.setDeviceName(device.getName());
            sampleData.setDeviceModel(DeviceModel.BleSig_Glucose);
            sampleData.setDeviceSN(device.getSn());

            sampleData.putData(DataType.DataKey.deviceType, device.getModel().name());
            sampleData.setFlash(true);

            sampleData.putData(BleSigGlucoseConstants.DataKeys.bgmType, record.type);
            sampleData.putData(BleSigGlucoseConstants.DataKeys.bgmLocation, record.sampleLocation);
            sampleData.putData(BleSigGlucoseConstants.DataKeys.sequenceNumber, record.sequenceNumber);

            sampleData.putData(BleSigGlucoseConstants.DataKeys.productType, device.getExtraInfo("modelNumber"));

            String unitStr;
            if (0 == record.unit) {
                // kg/L is scaled by 1000 * 100 to mg/dL and then by magnification; 0.00095 kg/L
                // gives roughly 9500, which the cast truncates toward zero, read as 95 mg/dL at
                // magnification 100. The -1 marker is passed on unscaled.
                sampleData.putData(BleSigGlucoseConstants.DataKeys.glucose,
                        record.glucoseConcentration == -1F ? -1 : (int)(record.glucoseConcentration * 1000 * magnification * 100));
                unitStr = "mg/dL";
            } else {
                // mol/L times 1000 gives mmol/L, then magnification; 0.0055 mol/L gives about 550,
                // read as 5.50 mmol/L. A unit other than 0 or 1 would leave no glucose value.
                if (1 == record.unit) {
                    sampleData.putData(BleSigGlucoseConstants.DataKeys.glucose,
                            record.glucoseConcentration == -1F ? -1 : (int)(record.glucoseConcentration * 1000 * magnification));
                }
                unitStr = "mmol/L";
            }
            sampleData.putData(DataType.DataKey.magnification, magnification);

            sampleData.putData(BleSigGlucoseConstants.DataKeys.unit,
                    unitStr);
            sampleData.putData(BleSigGlucoseConstants.DataKeys.context, record.context);

            // Battery level is read from the handler's extras and may be null if it has not been
            // read.
            Integer batteryInfo = MapUtils.parserMapValue(
                    glucoseMaster.getExtras(),
                    "batteryLevel",
                    Integer.class);

            if (batteryInfo != null) {
                // The current level is attached only to records from the last 30 minutes; a record
                // taken 45 minutes ago, or any record when no level is known, gets -1.
                if (!(record.time.getTimeInMillis() + 30 * 60 * 1000L < System.currentTimeMillis())) {
                    sampleData.putData(DataType.DataKey.battery, batteryInfo);
                } else {
                    sampleData.putData(DataType.DataKey.battery, -1);
                }
            } else {
                sampleData.putData(DataType.DataKey.battery, -1);
            }
            sampleData.putData(BleSigGlucoseConstants.DataKeys.manufacturer,
                    device.getExtraInfo("manufacturer"));
            sampleData.putData(DataType.DataKey.recordTime, record.time.getTimeInMillis());

            vitalDataArray[i] = new VitalData(sampleData);
            sampleDataList.add(sampleData);
        }
        // All records of the command are handed over for saving in one event.
        DatabaseManager.postDataSaveEvent(vitalDataArray);

        Map<String, Object> check = new HashMap();
        check.put("data", sampleDataList);
        // The caller receives the list under the "data" key.
        poster.onComplete(check);

        // The list is sorted, so this equals the last element's sequence number; -1 stays when
        // there were no records.
        int maxSequence = -1;
        for (GlucoseRecord record : glucoseRecordList) {
            if (record.sequenceNumber > maxSequence) {
                maxSequence = record.sequenceNumber;
            }
        }

        // Only numbers above 0 are stored, so an empty result or a lone record numbered 0 leaves
        // the stored counter unchanged.
        if (maxSequence > 0){
            putLatestSequenceNumber(device, maxSequence);
        }
    }

    /**
     * 用药种类
     */
    public enum Medication {
        /**
         * 未定义
         */
        RESERVED(0),
        // Medication types
        RAPID_ACTING_INSULIN(1), // 快速作用的胰岛素
        SHORT_ACTING_INSULIN(2), // 短效胰岛素
        INTERMEDIATE_ACTING_INSULIN(3), // 中效胰岛素
        LONG_ACTING_INSULIN(4), // 长效胰岛素
        PRE_MIXED_INSULIN(5); // 预混合胰岛素

        /**
         * Stored as a byte; readers widen it with & 0xFF.
         */
        public final byte value;

        Medication(final int value) {
            this.value = (byte) value;
        }

        /**
         * Any code outside 1 to 5 maps to RESERVED; 9 gives RESERVED.
         */
        public static Medication from(final int value) {
            switch (value) {
                case 1:
                    return RAPID_ACTING_INSULIN;
                case 2:
                    return SHORT_ACTING_INSULIN;
                case 3:
                    return INTERMEDIATE_ACTING_INSULIN;
                case 4:
                    return LONG_ACTING_INSULIN;
                case 5:
                    return PRE_MIXED_INSULIN;
                default:
                    return RESERVED;
            }
        }
    }

    /**
     * 身体状况
     */
    public enum Health {
        /**
         * 未定义
         */
        RESERVED(0),
        // Health
        MINOR_HEALTH_ISSUES(1), // 一些小毛病
        MAJOR_HEALTH_ISSUES(2), // 对身体比较大的问题
        DURING_MENSES(3), // 女生生理期
        UNDER_STRESS(4), // 压力过大
        NO_HEALTH_ISSUES(5), // 身体没有问题
        NOT_AVAILABLE(15); // 不可用

        public final byte value;

        Health(final int value) {
            this.value = (byte) value;
        }

        /**
         * 15 is the largest value a 4-bit nibble can hold and maps to NOT_AVAILABLE; 6 to 14 and 0
         * fall back to RESERVED.
         */
        public static Health from(final int value) {
            switch (value) {
                case 1:
                    return MINOR_HEALTH_ISSUES;
                case 2:
                    return MAJOR_HEALTH_ISSUES;
                case 3:
                    return DURING_MENSES;
                case 4:
                    return UNDER_STRESS;
                case 5:
                    return NO_HEALTH_ISSUES;
                case 15:
                    return NOT_AVAILABLE;
                default:
                    return RESERVED;
            }
        }
    }

    /**
     * 测量来源
     */
    public enum Tester {
        /**
         * 未定义
         */
        RESERVED(0),
        // Tester
        SELF(1), // 自测
        HEALTH_CARE_PROFESSIONAL(2), // 医疗专业人士
        LAB_TEST(3), // 实验室测试
        NOT_AVAILABLE(15); // 不可用

        public final byte value;

        Tester(final int value) {
            this.value = (byte) value;
        }

        /**
         * Decodes the low nibble of the tester and health byte; 4 to 14 and 0 give RESERVED.
         */
        public static Tester from(final int value) {
            switch (value) {
                case 1:
                    return SELF;
                case 2:
                    return HEALTH_CARE_PROFESSIONAL;
                case 3:
                    return LAB_TEST;
                case 15:
                    return NOT_AVAILABLE;
                default:
                    return RESERVED;
            }
        }
    }

    /**
     * 测试血糖的时机
     */
    public enum Meal {
        /**
         * 未定义
         */
        RESERVED(0),
        // Meal
        PREPRANDIAL(1),
        POSTPRANDIAL(2),
        FASTING(3),
        CASUAL(4),
        BEDTIME(5);

        public final byte value;

        Meal(final int value) {
            this.value = (byte) value;
        }

        /**
         * Codes 1 to 5 map to meal timings; any other code gives RESERVED.
         */
        public static Meal from(final int value) {
            switch (value) {
                case 1:
                    return PREPRANDIAL;
                case 2:
                    return POSTPRANDIAL;
                case 3:
                    return FASTING;
                case 4:
                    return CASUAL;
                case 5:
                    return BEDTIME;
                default:
                    return RESERVED;
            }
        }
    }

    /**
     * 碳水化合物的种类
     */
    public enum Carbohydrate {
        /**
         * 未定义
         */
        RESERVED(0),
        // Carbohydrate
        BREAKFAST(1),
        LUNCH(2),
        DINNER(3),
        SNACK(4),
        DRINK(5),
        SUPPER(6),
        BRUNCH(7);

        public final byte value;

        Carbohydrate(final int value) {
            this.value = (byte) value;
        }

        /**
         * Codes 1 to 7 map to carbohydrate sources; any other code, such as 8, gives RESERVED.
         */
        public static Carbohydrate from(final int value) {
            switch (value) {
                case 1:
                    return BREAKFAST;
                case 2:
                    return LUNCH;
                case 3:
                    return DINNER;
                case 4:
                    return SNACK;
                case 5:
                    return DRINK;
                case 6:
                    return SUPPER;
                case 7:
                    return BRUNCH;
                default:
                    return RESERVED;
            }
        }
    }

}
