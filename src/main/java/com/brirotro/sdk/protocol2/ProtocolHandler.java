package com.brirotro.sdk.protocol2;

import android.app.Activity;

import com.brirotro.sdk.callback3.AuthCallback;
import com.brirotro.sdk.util.CommandSender;
import com.brirotro.sdk.util.HomeUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * The <b>ProtocolHandler</b> class receives the packets from the peripheral. It then parses the received values
 * and reports them to a listener.
 */
public class ProtocolHandler implements AuthCallback{
  /**
   * Accumulates bytes across calls so a frame split over several reads can still be parsed; only
   * packet types 1, 2 and 18 clear it, and type 17 removes it up to the end of its frame.
   */
  public List<Byte> buffer = new ArrayList<>();
  /**
   * Only the first type 18 packet checks the device clock.
   */
  public boolean first = true;
  public ResultListener listener;
  public String clockTime;
  public String firmwareVersion;
  public int channel;
  public int pcount = 0;
  public boolean stopResend =  false;
  public Double primaryValue;
  /**
   * Static fields are shared by every handler instance, so the last device to report overwrites
   * them.
   */
  public static int channelNumber =  4;
  public static String lastVersion = "";
  public static boolean connected =  false;
  public String deviceAddress;
  public int counter = 0;
  public int errorCount = 0;
  public static int measureMode;
  public static boolean sendEnabled;
  public boolean ready = true;
  public Double secondaryValue = 0.0;

  /**
   * Receives the values parsed from the device packets.
   */
  public interface ResultListener {
    /**
     * Called with the clock time read from the device.
     */
    void onClockTime(String clockTime);

    /**
     * Called with the firmware version of the device.
     */
    void onFirmwareVersion(String firmwareVersion);

    /**
     * Called with the primary measured value.
     */
    void onPrimaryValue(Double primaryValue);

    /**
     * Called with the secondary measured value and the channel number.
     */
    void onChannelValue(Double secondaryValue,int channel);
  }

  /**
   * Sets the listener that receives the parsed values.
   * @param listener
   */
  public void setListener(ResultListener listener) {
    this.listener = listener;
  }

  /**
   * Packages the current time in bytes to be sent in the command that sets the peripheral clock,
   * then schedules a resend.
   * <p>
   * The checksum contains the sum of all the bytes
   */
  @Override
  public void sendCommand(CommandSender sender) {
    // Frame layout: 0xAA prefix, a length byte counting itself and the seven bytes after it, then
    // one checksum byte.
    int[] bytesSince2000 = HomeUtil.toBytesSince2000();
    List bytes = new ArrayList();
    bytes.add((byte)0xAA);
    bytes.add((byte)0x08);
    bytes.add((byte)0x6B);
    bytes.add((byte)0x00);
    bytes.add((byte)bytesSince2000[0]);
    bytes.add((byte)bytesSince2000[1]);
    bytes.add((byte)bytesSince2000[2]);
    bytes.add((byte)bytesSince2000[3]);
    bytes.add((byte)0x00);
    // Sums every byte as a signed value, the prefix included, and keeps only the low eight bits.
    int checksum = 0;
    int size = bytes.size();
    for (int i = 0; i < size; i++) {
      checksum += (((Byte)bytes.get(i)).byteValue());
    }
    bytes.add((byte)checksum);
    if(sender != null) {
      sender.sendCommand(HomeUtil.removeEscapeBytes(bytes));
      // Resets the resend state so that a later type 3 reply can stop the loop started here.
      pcount = 0;
      stopResend = false;
      scheduleResend(sender);
    }
  }

  /**
   * Resends the time command after three seconds unless resending has been stopped.
   * @param sender
   */
  public void scheduleResend(final CommandSender sender){
    // Each run cancels its own timer and, unless stopResend is set, calls sendCommand, which
    // schedules the next run, so the command repeats every three seconds until stopResend is set.
    Timer timer = new Timer();
    timer.schedule(new TimerTask() {
      @Override
      public void run() {
        //check flag
        if(stopResend) {
          timer.cancel();
        } else {
          timer.cancel();
          sendCommand(sender);
        }
      }
    }, 3000);
  }
  @Override
  public void onDataReceived(byte[] received, CommandSender sender, Activity activity) {
    //Append data to buffer
    if(received == null)
      return;
    for (int ridx = 0; ridx < received.length; ridx++) {
      buffer.add(received[ridx]);
    }
    int size = buffer.size();
    //Step through the received bytes
    outer: for (int i = 0; i < buffer.size(); i++) {
      // Prefix case?
      if (buffer.get(i).byteValue() != (byte)0xAA) {
        continue;
      }
      // Not enough bytes after prefix?
      if ((i >= size - 1) || (buffer.get(i + 1).byteValue() == (byte)0xAA)) {
        continue;
      }
      int start = i + 1;
      int length = buffer.get(i+1).byteValue();
      // Length bytes above 0x7F read as negative and are skipped.
      if (length < 0) {
        continue;
      }
      int checksum = length;
      // Not enough data for the full packet?
      if (start + length > size) {
        // Returns with the buffer intact and waits for more bytes.
        return;
      }
      // Test the checksum
      // Skip the first and last byte
      int extraCounter = 0;
      // The checksum covers the length byte and the length minus one bytes after it. Each doubled
      // 0xAA counts once and extends the frame by one byte.
      for (int mi = 0; mi < length + extraCounter - 1; mi++) {
        // Sanity check
        if (start + length + extraCounter > size) {
          break;
        }
        // Skip any replaced 0xAA bytes, 0xAA 0xAA becomes a single 0xAA
        if (buffer.get(start + mi + 1).byteValue() == (byte)0xAA) {
          if (start + mi + 2 >= size) {
            // A 0xAA at the end of the buffer ends parsing for this call and leaves the buffer as is.
            return;
          }
          if (buffer.get(start + mi + 2).byteValue() != (byte)0xAA) {
            continue outer;
          }
          extraCounter++;
          mi++;
        }
        checksum += buffer.get(start + mi + 1).byteValue();
      }
      // Not enough data for the full packet?
      if (start + length + extraCounter >= size) {
        break;
      }
      int targetChecksum;
      try{
        targetChecksum = buffer.get(start + length + extraCounter).byteValue();
      }catch (Exception e){
        targetChecksum = 0;
      }
      // Both sides are compared as unsigned low bytes, since the stored byte is signed. A sum of
      // 200 arrives as -56 and matches.
      if ((targetChecksum & 0xFF) != (checksum & 0xFF)) {
        if (targetChecksum + 256 != checksum % 256) {
          continue;
        }
      }
      // Holds the unescaped payload without the length byte; index 0 is the packet type.
      List<Byte> workBuffer = new ArrayList<Byte>();
      // ======================== Handle Packet ========================
      for (int mi = 0; mi < length + extraCounter - 1; mi++) {
        // Skip any replaced 0xAA bytes, 0xAA 0xAA becomes a single 0xAA
        workBuffer.add(buffer.get(start + mi + 1));
        if (buffer.get(start + mi + 1).byteValue() == (byte)0xAA) {
          if (start + mi + 2 < size && buffer.get(start + mi + 2).byteValue() == (byte)0xAA) mi++;
        }
      }
      // An empty payload leaves the type at 0, which no case handles.
      byte ptype = 0;
      try{
        ptype = workBuffer.get(0);
      }catch (Exception e){}
      switch ((Byte)ptype) {
        case 1:
          buffer.clear();
          break;
        case 2:
          buffer.clear();
          break;
        case 3:
          // Stop resending the time command
          if(pcount == 0) {
            stopResend = true;
          }
          break;
        case 17:
          if (workBuffer.size() < 4) {
            break;
          }
          // Mode is bit 0 plus bit 1 of byte 1, so it is 0, 1 or 2.
          byte modeType = (byte)((workBuffer.get(1) & 0x01) + ((workBuffer.get(1)>>1) & 0x01));
          if (modeType == 0x00){
            measureMode = 0x00;
            byte dataLowByte = workBuffer.get(2);
            byte dataHighByte = workBuffer.get(3);
            int intLowByte = dataLowByte;
            int intHighByte = dataHighByte;
            if (intLowByte < 0) intLowByte += 256;
            if (intHighByte < 0) intHighByte += 256;
            // Little-endian unsigned hundredths: low 0x2C and high 0x0E give 3628, so 36.28.
            double tempData = (intHighByte * 256 + intLowByte) * 0.01;
            // Bit 2 plus bit 3 picks the field; a sum of 2 stores nothing.
            byte channelType = (byte)(((workBuffer.get(1)>>2) & 0x01) + ((workBuffer.get(1)>>3) & 0x01));
            if(channelType == 0x00){
              primaryValue = tempData;
            }else if(channelType == 0x01){
              secondaryValue = tempData;
            }
          }
          else if (modeType == 0x01){
            measureMode = 0x01;
          }
          else if (modeType == 0x02){
            measureMode = 0x02;
          }
          buffer.subList(0, start + length + extraCounter + 1).clear();
          size = buffer.size();
          i = -1;
          // The listener is called without a null check, so it must be set before data arrives.
          listener.onPrimaryValue(primaryValue);
          break;
        case 18:
          if (workBuffer.size() < 7) {
            break;
          }
          if (first) {
            first = false;
            // Bytes 3 to 6 are the device time since 2000, least significant first, each made
            // unsigned.
            int time1 = ((Byte)workBuffer.get(3)).byteValue() < 0 ? ((Byte)workBuffer.get(3)).byteValue() + 256 : ((Byte)workBuffer.get(3)).byteValue();
            int time2 = ((Byte)workBuffer.get(4)).byteValue() < 0 ? ((Byte)workBuffer.get(4)).byteValue() + 256 : ((Byte)workBuffer.get(4)).byteValue();
            int time3 = ((Byte)workBuffer.get(5)).byteValue() < 0 ? ((Byte)workBuffer.get(5)).byteValue() + 256 : ((Byte)workBuffer.get(5)).byteValue();
            int time4 = ((Byte)workBuffer.get(6)).byteValue() < 0 ? ((Byte)workBuffer.get(6)).byteValue() + 256 : ((Byte)workBuffer.get(6)).byteValue();
            String chartime = HomeUtil.bytesToDateTime(new int[] {time1,time2,time3,time4});
            int deviceTimeSince2000 = time4 * 16777216 + time3 * 65536 + time2 * 256 + time1;
            long dtime = HomeUtil.secondsSince2000Offset(deviceTimeSince2000);
            long offset = Math.abs(dtime);
            // A device clock within 60 seconds is accepted; otherwise the time command is sent
            // again.
            if (offset <= 60) {
              clockTime = chartime;
            } else{
              sendCommand(sender);
            }
          }
          if (((Byte)workBuffer.get(1)).byteValue() < 0)
          {
            // The channel is the low four bits of byte 1.
            channelNumber = (((Byte)workBuffer.get(1)).byteValue() + 256) % 16;
          } else{
            channelNumber = ((Byte)workBuffer.get(1)).byteValue() % 16;
          }
          channel = channelNumber;
          // Takes the high and low nibbles of byte 2, so 0x23 gives "2.3".
          lastVersion = Integer.toString((((Byte)workBuffer.get(2)).byteValue() & 0xFF) / 16) + "." + Integer.toString((((Byte)workBuffer.get(2)).byteValue() & 0xFF) % 16);
          firmwareVersion = lastVersion;
          buffer.clear();
          break;
      }
      // Runs after every frame that passes the checksum, including unknown types and short
      // payloads, so the values may still be null.
      listener.onClockTime(clockTime);
      listener.onFirmwareVersion(firmwareVersion);
      listener.onPrimaryValue(primaryValue);
      listener.onChannelValue(secondaryValue,channel);
    }
  }
}
