/*
 * Decodes hex-text frames handed to onError and passes the decoded readings to a DataListener2.
 * Incoming text has spaces removed and each doubled "AA" collapsed. A chunk that starts with "AA"
 * is a frame header whose type sits at characters 4–6. A "41" header first decodes the frame
 * collected so far in buffer, then becomes the new buffer. A chunk without "AA" is appended to
 * buffer as a continuation. A "43" header carries version fields, and every "AA" chunk ends by
 * reporting the stored version strings.
 */
package com.brirotro.sdk.protocol2;

import com.brirotro.sdk.callback3.StateListener;

import java.util.Vector;

public class DataParser implements StateListener {
    /**
     * Hex text of the latest "41" frame plus any continuation chunks appended after it; it is only
     * decoded when the next "41" header arrives.
     */
    public String buffer = "";
    public DataListener2 listener;
    public String firmwareVersion;
    public String versionCode;
    public String hardwareVersion;
    /**
     * Stays true until the first "41" header has been stored, so that first header only fills the
     * buffer and nothing is decoded from the empty text before it.
     */
    public boolean headerPending = true;
    /**
     * Counts "41" headers and wraps from 9 back to 0, so it always stays in 0..9.
     */
    public int sequence = 0;

    /**
     * Both vectors keep growing across frames. clear() replaces them with new empty vectors
     * instead of emptying them, so vectors already handed to the listener keep their contents.
     */
    public Vector<Integer> trailerValues = new Vector<>();
    public Vector<Integer> waveValues = new Vector<>();

    @Override
    public void clear() {
        trailerValues = new Vector<>();
        waveValues = new Vector<>();
    }

    @Override
    public synchronized void onError(String str) {
        // the frame marker is checked on the text as received, before spaces are stripped
        String prefix = str.length() >= 2 ? str.substring(0, 2) : str;
        str = str.replace(" ", "");
        // Collapsing the doubled marker lets the fixed character offsets below count an escaped
        // byte only once.
        if (str.contains("AAAA")) {


            str = str.replaceAll("AAAA", "AA");
        }
        // The non-short-circuit & is harmless here because both sides can be evaluated safely; a
        // chunk failing this test falls to the else branch and is appended to buffer.
        if (prefix.equals("AA") & str.length() >= 6) {
            String lenghtStr = str.substring(4, 6);
            if (lenghtStr.equals("41")) {
                sequence += 1;
                if (sequence == 10) {
                    sequence = 0;
                }
                // Decoding needs at least 96 characters because the trailer starts at index 94 and
                // its last two characters are dropped; a shorter buffer takes the else branch and
                // is discarded.
                if (headerPending == false && buffer.length() >= 96) {

                    // The top bit is masked off: hex "C8" is 200, and 200 & 0x7f gives 72.
                    int hr = Integer.parseInt(buffer.substring(72, 74), 16) & 0x7f;

                    listener.setHeartRate(hr);

                    int breathVal = Integer.parseInt(buffer.substring(74, 76), 16);

                    listener.setBreathRate(breathVal);







                    // Thirty one-byte samples are read from characters 10–69, two hex digits each,
                    // without masking; "FF" adds 255.
                    for (int i = 0; i < 30; i++) {

                        int val = Integer.parseInt( (String) buffer.substring(10+i*2,12+i*2), 16);

                        waveValues.add(val);


                    }


                    // The byte counts tenths of a degree: hex "E6" is 230, which gives 23.0.
                    float temperature = (float)Integer.parseInt(buffer.substring(70, 72), 16)/10;

                    listener.setTemperature(temperature);


                    int battery = Integer.parseInt(buffer.substring(76, 78), 16);
                    listener.setBatteryLevel(battery);






                   short accXY = Short.parseShort(buffer.substring(80, 82), 16);

                    short accX = Short.parseShort(buffer.substring(78, 80), 16);



                    short accYX = Short.parseShort(buffer.substring(84, 86), 16);

                    short accY = Short.parseShort(buffer.substring(82, 84), 16);

                    short accZX = Short.parseShort(buffer.substring(88, 90), 16);

                    short accZY = Short.parseShort(buffer.substring(86, 88), 16);



                    short djAccX = Short.parseShort(buffer.substring(92, 94), 16);

                    short djAccY = Short.parseShort(buffer.substring(90, 92), 16);















                    // The trailer runs from index 94 to the last two characters, which are
                    // excluded; each byte is masked to 7 bits, so "FF" adds 127 and "7F" also adds
                    // 127.
                    String ecg = buffer.substring(94, buffer.length()-2);
                    for (int i = 0; i + 1 < ecg.length(); i = i + 2) {

                        int val = Integer.parseInt( (String) ecg.substring(i,i+2), 16) & 0x7f;
                        trailerValues.add(val);


                    }

                    int size = trailerValues.size();

                    // The listener receives the same accumulated vector objects, not copies.
                    listener.setWaveform(trailerValues,waveValues);
                    // The header that triggered decoding becomes the start of the next frame.
                    buffer = str;

                }
                else {
                    // This is reached for the very first header, or when the buffered text is too
                    // short; the old buffer is dropped without being decoded.
                    buffer = str;
                    headerPending = false;
                }


            } else if (lenghtStr.equals("43") && str.length() >= 12) {
                str.substring(6,8);
                // Each version part is a single hex character. If characters 6–12 are "051234",
                // then versionCode is "05", firmware is "1.2" and hardware is "3.4".
                firmwareVersion = str.substring(8, 9 ) +"."+ str.substring(9,10);
                hardwareVersion = str.substring(10, 11 ) +"."+ str.substring(11,12);
                versionCode =  str.substring(6,8);




            }

            // These three calls run after every "AA" chunk of any type. The values stay null until
            // a "43" frame has arrived, and setListener must have been called before the first
            // "AA" chunk arrives.
            listener.setFirmwareVersion(firmwareVersion);

            listener.setHardwareVersion(hardwareVersion);

            listener.setVersionCode(versionCode);




        }
        else {
            buffer += str;

        }

    }

    @Override
    public void setListener(DataListener2 listener) {
        this.listener = listener;
    }

    /**
     * Receives each decoded reading; setWaveform gets the trailer and wave vectors together once
     * per decoded frame.
     */
    public interface DataListener2 {
        void setHeartRate(int value);
        void setBreathRate(int value);
        void setTemperature(Float value);
        void setVersionCode(String value);
        void setBatteryLevel(int value);


        void setWaveform(Vector<Integer> trailerValues, Vector<Integer> waveValues);

        void setHardwareVersion(String value);

        void setFirmwareVersion(String value);
    }

}
