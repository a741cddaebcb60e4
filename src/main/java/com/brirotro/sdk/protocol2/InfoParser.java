/*
 * Decodes hex-text status and information frames passed to onWarning and reports the stored
 * results to an InfoListener. Doubled "AA" is collapsed, and a chunk that starts with "AA" has its
 * type at characters 4–6. Type "48" frames take turns through the static configRead flag: the
 * first is read as status bits and every later one as battery and interval fields. Type "49"
 * frames give the status code, mode, firmware and boot versions and a serial number. Every "AA"
 * chunk ends by sending all five stored fields to the listener.
 */
package com.brirotro.sdk.protocol2;

import com.brirotro.sdk.callback3.TransferListener;
import com.brirotro.sdk.codec.ByteConversions;
import com.brirotro.sdk.util.CommandSender;
import com.brirotro.sdk.util.HomeUtil;

public class InfoParser implements TransferListener {
    public InfoListener listener;
    public String bootVersion;
    public String firmwareVersion;
    public String serialNumber;
    public int batteryLevel;

    /**
     * Static and shared by every instance; the first qualifying "48" frame sets it to false and
     * nothing in this class sets it back, so later "48" frames all take the battery branch.
     */
    public static boolean configRead = true;
    public String statusCode;
    public String mode;

    @Override
    public synchronized void onWarning(String str) {
        // Unlike DataParser, spaces are not removed, so the fixed offsets assume text with no
        // separators.
        String prefix = str.length() >= 2 ? str.substring(0, 2) : str;
        if (str.contains("AAAA")) {
            str = str.replaceAll("AAAA", "AA");
        }
        if (prefix.equals("AA") & str.length() >= 6) {
            String command = str.substring(4, 6);
            if (command.equals("48")) {
                // Status bits are read most significant first. The second status byte's characters
                // 1–3 hold a three-bit code, where "001" and "010" are told apart.
                if (configRead && str.length() >= 12) {
                    int error = Integer.parseInt(str.substring(6, 8), 16);
                    String status1 = ByteConversions.toBinaryString(str.substring(8, 10));
                    boolean highTemp = status1.substring(0, 1).equals("1");
                    boolean abnormalGr = status1.substring(1, 2).equals("1");
                    boolean breathPauseAbnormal = status1.substring(2, 3).equals("1");
                    boolean occlusion = status1.substring(3, 4).equals("1");
                    boolean apShort = status1.substring(4, 5).equals("1");
                    String status2 = ByteConversions.toBinaryString(str.substring(10, 12));
                    boolean fallDown = status2.substring(0, 1).equals("1");
                    boolean ecgLeadsOff = status2.substring(1, 4).equals("001");
                    boolean heartRateAbnormal = status2.substring(1, 4).equals("010");
                    configRead = false;
                } else if (!configRead && str.length() >= 22) {
                    String flagBits = ByteConversions.toBinaryString(str.substring(12, 14));



                    String bat = ByteConversions.toBinaryString(str.substring(14, 16));




                    // An 8-bit level is built from a flag bit as the high bit and the low seven
                    // bits of the battery byte. A flag character "1" with battery bits "01100100"
                    // gives "11100100", which is 228.
                    batteryLevel = Integer.parseInt((flagBits.substring(7, 8).equals("1") ? 1 : 0) + (bat.substring(1, 8)), 2);
                    String ibi  = ByteConversions.toBinaryString(str.substring(16, 18));





                    Integer.parseInt((flagBits.substring(6, 7).equals("1") ? 1 : 0) + (ibi.substring(1, 8)), 2);
                        String lbi  = ByteConversions.toBinaryString(str.substring(18, 20));




                    Integer.parseInt((flagBits.substring(5, 6).equals("1") ? 1 : 0)  + (lbi.substring(1, 8)), 2);

                    flagBits.substring(4, 5).equals("1");
                            String abi  = ByteConversions.toBinaryString(str.substring(20, 22));






                    Integer.parseInt((flagBits.substring(5, 6).equals("1") ? 1 : 0)  + (abi.substring(1, 8)), 2);
                }
            } else if (command.equals("49") && str.length() >= 26) {





                // Both fields are kept as the raw two-character hex text.
                statusCode = str.substring(6, 8);
                mode = str.substring(8, 10);
                if (mode.equals("0")) {

                } else if (mode.equals("1")) {

                } else if (mode.equals("2")) {

                } else if (mode.equals("3")) {

                } else if (mode.equals("4")) {

                } else if (mode.equals("5")) {

                }



                String mcuStatus = ""+Integer.parseInt(str.substring(10, 12),16);

                if (mcuStatus.equals("0")) {

                } else if (mcuStatus.equals("1")) {
                } else if (mcuStatus.equals("2")) {
                } else if (mcuStatus.equals("3")) {
                }
                String bits1 = ByteConversions.toBinaryString(str.substring(12, 14));
                int high1 = Integer.parseInt(bits1.substring(0, 4), 2);
                int low1 = Integer.parseInt(bits1.substring(4, 8), 2);

                String bits2 = ByteConversions.toBinaryString(str.substring(14, 16));
                int high2 = Integer.parseInt(bits2.substring(0, 4), 2);
                int low2 = Integer.parseInt(bits2.substring(4, 8), 2);

                String bits3 = ByteConversions.toBinaryString(str.substring(16, 18));
                int high3 = Integer.parseInt(bits3.substring(0, 4), 2);
                int low3 = Integer.parseInt(bits3.substring(4, 8), 2);

                // Versions come from nibbles of three bytes. Hex "12", "34" and "56" give firmware
                // "1.2.6" (high1.low1.low3) and boot "4.3.5" (low2.high2.high3).
                firmwareVersion = high1 + "." + low1 + "." + low3;
                bootVersion = low2 + "." + high2 + "." + high3;

                int[] bootDateInts = new int[4];


                // Each byte is parsed back from its bit string to its value, and the four values
                // are turned into a date-time string that becomes the serial number.
                bootDateInts[0] = Integer.parseInt(ByteConversions.toBinaryString(str.substring(18, 20)),2);
                bootDateInts[1] = Integer.parseInt(ByteConversions.toBinaryString(str.substring(20, 22)),2);
                bootDateInts[2] = Integer.parseInt(ByteConversions.toBinaryString(str.substring(22, 24)),2);
                bootDateInts[3] = Integer.parseInt(ByteConversions.toBinaryString(str.substring(24, 26)),2);

                serialNumber = HomeUtil.bytesToDateTime(bootDateInts);





            }

            // Sent after every "AA" chunk of any type. Fields not yet received are null, or 0 for
            // the battery, and setTransferListener must have been called before the first such
            // chunk.
            listener.setSerialNumber(serialNumber);
            listener.setVersions(firmwareVersion, bootVersion);
            listener.setBatteryPercent(batteryLevel);
            listener.setStatusCode(statusCode);
            listener.setMode(mode);






        }


    }

    @Override
    public void onData(CommandSender commandSender, byte[] data) {

        // Passes the bytes straight to the sender unchanged.
        commandSender.sendCommand(data);
    }

    @Override
    public void setTransferListener(InfoListener listener) {
        this.listener = listener;

    }

    public interface InfoListener {
        void setVersions(String firmwareVersion, String bootVersion);

        void setStatusCode(String statusCode);

        void setMode(String mode);

        void setBatteryPercent(int batteryPercent);

        void setSerialNumber(String serialNumber);
    }

}
