/*
 * Parses one stream record from a byte buffer: a nine-byte header holding a unit type code, a
 * counter and a timestamp, then a body whose layout depends on the type. fromBytes reads the
 * header and asks the UnitType for its decoder class. It creates a fresh instance of that class by
 * reflection and lets its decodeValue consume the body, recording how many bytes it took. The
 * caller's buffer position is shared: the header advances it by nine bytes, and the decoder by
 * whatever it reads.
 */
package ch.sysatec.quasanix.vsm.protocol.stream;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import ch.sysatec.quasanix.vsm.protocol.stream.units.Accelerometer;
import ch.sysatec.quasanix.vsm.protocol.stream.units.Activity;
import ch.sysatec.quasanix.vsm.protocol.stream.units.Algo1;
import ch.sysatec.quasanix.vsm.protocol.stream.units.Algo2;
import ch.sysatec.quasanix.vsm.protocol.stream.units.Altimeter;
import ch.sysatec.quasanix.vsm.protocol.stream.units.BatteryState;
import ch.sysatec.quasanix.vsm.protocol.stream.units.BloodPerfusion;
import ch.sysatec.quasanix.vsm.protocol.stream.units.BloodPulseWave;
import ch.sysatec.quasanix.vsm.protocol.stream.units.Energy;
import ch.sysatec.quasanix.vsm.protocol.stream.units.ErrorLog;
import ch.sysatec.quasanix.vsm.protocol.stream.units.EventLog;
import ch.sysatec.quasanix.vsm.protocol.stream.units.GSR;
import ch.sysatec.quasanix.vsm.protocol.stream.units.Generic;
import ch.sysatec.quasanix.vsm.protocol.stream.units.GenericUnit;
import ch.sysatec.quasanix.vsm.protocol.stream.units.HeartRate;
import ch.sysatec.quasanix.vsm.protocol.stream.units.IPI;
import ch.sysatec.quasanix.vsm.protocol.stream.units.LedCurrent;
import ch.sysatec.quasanix.vsm.protocol.stream.units.RawAlgo;
import ch.sysatec.quasanix.vsm.protocol.stream.units.RawBoard;
import ch.sysatec.quasanix.vsm.protocol.stream.units.RespirationRate;
import ch.sysatec.quasanix.vsm.protocol.stream.units.SpO2;
import ch.sysatec.quasanix.vsm.protocol.stream.units.Steps;
import ch.sysatec.quasanix.vsm.protocol.stream.units.Temperature;

import java.nio.ByteBuffer;
import java.util.Locale;

public class StreamValue <T extends GenericUnit>
{
    /**
     * Maps each one-byte unit code to a name and to the GenericUnit subclass that decodes its
     * body; IPILive and IPIDb share the IPI decoder, so they differ only in code.
     */
    public enum UnitType
    {
        Generic(0, Generic.class),
        HeartRate(1, HeartRate.class),
        SpO2(2, SpO2.class),
        BloodPulseWave(3, BloodPulseWave.class),
        BloodPerfusion(4, BloodPerfusion.class),
        Activity(5, Activity.class),
        Steps(6, Steps.class),
        Energy(7, Energy.class),
        RespirationRate(8, RespirationRate.class),
        Algo1(9, Algo1.class),
        Algo2(10, Algo2.class),
        RawAlgo(11, RawAlgo.class),
        LedCurrent(12, LedCurrent.class),
        GSR(13, GSR.class),
        Temperature(14, Temperature.class),
        Accelerometer(15, Accelerometer.class),
        Altimeter(16, Altimeter.class),
        RawBoard(17, RawBoard.class),
        BatteryState(18, BatteryState.class),
        ErrorLog(19, ErrorLog.class),
        EventLog(20, EventLog.class),
        IPILive(21, IPI.class),
        IPIDb(22, IPI.class);

        /**
         * Kept as a byte, so getType returns it sign-extended; every code listed here is 0 to 22,
         * so it stays positive.
         */
        private final byte mUnitType; // UnitValue or UnitType
        private final Class<? extends GenericUnit> mDecoderClass;

        UnitType(int typeInt, @Nullable Class<? extends GenericUnit> decoderClass)
        {
            this.mUnitType = (byte) (typeInt & 0xFF);
            this.mDecoderClass = decoderClass;
        }

        /**
         * Converts a byte to a unit enum
         *
         * @param unitTypeValue Should be one of (0x00-0x16)
         * @return Corresponding unit enum
         */
        public static UnitType fromByte(byte unitTypeValue)
        {
            // Codes 0..22 match an entry. Any other code returns Generic, which keeps its own
            // code.
            for (UnitType type: UnitType.values())
            {
                if (type.mUnitType == unitTypeValue)
                {
                    return type;
                }
            }

            return Generic;
        }

        @Nullable
        public Class<? extends GenericUnit> getDecoderClass()
        {
            return this.mDecoderClass;
        }

        public int getType()
        {
            return this.mUnitType;
        }

        @Override
        @NonNull
        public String toString()
        {
            // Prints the name with the code padded to two digits, e.g. HeartRate(01) or IPIDb(22).
            return String.format(Locale.US, "%s(%02d)", name(), this.mUnitType);
        }
    }

    private static final String TAG = "StreamValue";
    /**
     * One type byte plus a four-byte counter plus a four-byte timestamp: 1 + 4 + 4 = 9.
     */
    public static final int HEADER_LENGTH = 9;

    public UnitType type;
    public int counter, timestamp;
    public T unit;
    /**
     * Bytes the decoder reported consuming from the body; stays 0 when no decoder ran or the body
     * was too short.
     */
    public int unitLength;

    /**
     * Parse unit from stream data input
     * @param streamData valid stream data packet
     * @return null if the input is shorter than the header
     */
    @Nullable
    public static StreamValue fromBytes(@NonNull ByteBuffer streamData)
    {
        // Without a full header nothing is read and the buffer position is left unchanged.
        if (streamData.remaining() < HEADER_LENGTH)
        {
            return null;
        }

        StreamValue streamunit = new StreamValue();
        streamunit.type = UnitType.fromByte(streamData.get());
        // Multi-byte header fields are read in the buffer's current byte order, which the caller
        // sets.
        streamunit.counter = streamData.getInt();
        streamunit.timestamp = streamData.getInt();

        Class decoderClass = streamunit.type.getDecoderClass();
        if (decoderClass == null)
        {
            return streamunit;
        }

        GenericUnit decoderUnit;
        try
        {
            // Each decoder class needs a public no-argument constructor, which every unit class
            // shown provides.
            decoderUnit = (GenericUnit) decoderClass.newInstance();
        }
        catch (Exception e)
        {
            // When instantiation fails, the record is still returned with its header fields, with
            // unit null and unitLength 0.
            return streamunit;
        }

        // A return of 0 means the body was too short; unit is still set, but its fields keep their
        // defaults.
        streamunit.unitLength = decoderUnit.decodeValue(streamData);
        streamunit.unit = decoderUnit;
        return streamunit;
    }

    @Override
    @NonNull
    public String toString()
    {
        // Counter and timestamp print as eight hex digits; for example, a counter of 255 gives
        // 0x000000FF.
        return String.format(Locale.US, "%s, counter=0x%08X, time=0x%08X", this.type.toString(), this.counter, this.timestamp);
    }
}
