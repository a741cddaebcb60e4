/*
 * Decodes Bluetooth LE scan results for the SDK. Static helpers pull a model code, version and
 * device type out of the advertised name. Others walk raw advertisement records (a length byte, a
 * type byte, then length minus one payload bytes) to find manufacturer-specific fields (type 0xFF)
 * and service UUID lists, and slice fixed offsets of manufacturer data into a MAC address, status
 * byte or AdvertisementData. Only the UUID-resolving methods touch shared state, the
 * BondedDeviceFilter singleton. Many helpers answer bad input with null, 0, an empty string or a
 * default value, and several print and swallow exceptions.
 */
package com.brirotro.sdk.codec;

import com.pridevan.plugin.ble.data.BTDeviceInfo;
import com.brirotro.sdk.bluetooth3.ProtocolStandard;
import com.brirotro.sdk.scan.AdvertisementData;
import com.brirotro.sdk.scan.BondedDeviceFilter;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;

public class AdvParser {

	/**
	 * Shared singleton handle that parseFromUuids resolves each UUID string through; being public
	 * and non-final, replacing it changes that method's results for every caller.
	 */
	public static BondedDeviceFilter resolver = BondedDeviceFilter
			.getInstance();

	public static final int FLAG_BIT0 = 1;
	public static final int FLAG_BIT1 = 2;
	public static final int FLAG_BIT2 = 4;

	public static int passThrough(int n) {
		return n;
	}

	/**
	 * Parse model code: the characters between the 2-character prefix and the
	 * first underline, padded or cut to 4 characters.
	 */
	public static String parseModelCode(String name) {
		// Names of two characters or fewer cannot hold the 2-character prefix plus a code, so they
		// give null.
		if (name == null || name.length() <= 2)

			return null;

		// A missing underscore gives -1, and one at index 0 or 1 sits inside the prefix; both give
		// null. Example: "LSAB_01" has its underscore at 4, so the code is "AB".
		if (name.indexOf("_") < 2) {
			return null;
		}
		String code = name.substring(2, name.indexOf("_"));
		if ("".equals(code))
			return null;

		// Appending four spaces and then cutting to 4 both pads and truncates: "AB" becomes "AB  "
		// and "ABCDEF" becomes "ABCD".
		code = (code + "    ").substring(0, 4);

		return code;
	}

	/**
	 * Parses the number that follows the first character of the name.
	 */
	public static int parseVersion(String name) {
		if (name == null || name.length() <= 1) {
			return 0;
		}
		// Everything after the first character must be a plain decimal integer: "V12" gives 12,
		// while "V1.2" or "V12a" fail parsing and fall through to 0; a sign is accepted, so "V-3"
		// gives -3.
		String version = name.substring(1);

		try {
			return Integer.parseInt(version);
		} catch (Exception e) {
		}

		return 0;
	}

	/**
	 * Get device type
	 */
	public static int parseDeviceType(String name) {
		int type = 0;
		if (name == null || name.length() <= 2)
			return type;

		// Prefix matching is case-sensitive, and a name of exactly two characters never gets here,
		// so "LS" alone is type 0 while "LS1" is type 4.
		String prefix = name.substring(0, 2);
		if ("LS".equals(prefix))
			type = 4;
		else if ("SD".equals(prefix))
			type = 2;
		else if ("BL".equals(prefix))
			type = 1;

		return type;
	}

	/**
	 * Parse device status information. mac address is stored in the offset 2 -
	 * 7, starting from 0.
	 */
	public static int parseStatus(byte[] manufacturerData) {
		int status = 0;
		try {
			// Arrays shorter than 11 bytes leave status at 0; a null array throws inside the try
			// and also yields 0 after the stack trace is printed.
			if (manufacturerData.length >= 11) {
				byte[] mac = new byte[6];
				// Extract mac address
				System.arraycopy(manufacturerData, 2, mac, 0, 6);
				ByteConversions.bytesToHex(mac).toUpperCase();

				byte[] statusBytes = new byte[1];
				System.arraycopy(manufacturerData, 10, statusBytes, 0, 1);
				// Byte 10 is returned unsigned, 0 to 255, so 0xFF gives 255 rather than -1.
				status = ByteConversions.toUnsigned(statusBytes[0]);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		return status;
	}

	/**
	 * offset device mac address: subtracts 2 from the last octet
	 */
	public static String offsetMacAddress(String mac) {
		if (mac == null || mac.length() == 0)
			return mac;

		try {
			// Only the text after the last colon is changed. Example: "aa:bb:cc:dd:ee:05" becomes
			// "AA:BB:CC:DD:EE:03".
			int sepIdx = mac.lastIndexOf(":");
			String postfix = mac.substring(sepIdx + 1);
			int portInt = Integer.parseInt(postfix, 16);
			portInt = portInt - 2;
			// Casting to byte wraps below zero: a last octet of 01 gives -1, which becomes FF, and
			// 00 becomes FE; the higher octets are never borrowed from.
			byte destPort = (byte) portInt;
			int unsignedPort = ByteConversions.toUnsigned(destPort);
			postfix = Integer.toHexString(unsignedPort);
			postfix = ByteConversions.padLeft(postfix, 2);
			mac = mac.substring(0, sepIdx) + ":" + postfix;
			return mac.toUpperCase();
		} catch (Exception e) {
			// A string without any colon makes sepIdx -1, so substring(0, -1) throws and the
			// original text comes back unchanged and not upper-cased; a non-hex last octet ends
			// the same way.
			e.printStackTrace();
			return mac;
		}
	}

	/**
	 * calculate percentage value.
	 */
	public static int calcPercent(int fileSize, int sent) {
		// One percent of the file in bytes, by integer division, so for files under 100 bytes it
		// is 0 and the direct formula below is used instead, e.g. fileSize 50 and sent 20 give 40.
		int partLength = fileSize / 100;

		// Anything at or past the total is 100, which also covers fileSize 0 with sent 0 before
		// any division can happen.
		if (fileSize == sent || sent >= fileSize)

			return 100;

		if (partLength == 0)
			return sent * 100 / fileSize;

		if (sent % partLength < partLength) {
			// Example: fileSize 1000 gives partLength 10, so sent 255 yields 25. Truncation can
			// reach 100 before the end, e.g. fileSize 1099, partLength 10, sent 1005 gives 100, so
			// it is held at 99 until sent reaches fileSize.
			int percentage = sent / partLength;
			if (percentage == 100 || percentage > 100)
				percentage = 99;

			return percentage;
		}

		return 0;
	}

	/**
	 * Parse advertisement mac address
	 */
	public static String parseMacAddress(byte[] manufacturerData) {
		String mac = null;
		try {
			// Null or under 6 bytes returns null; at least 11 bytes take the address from offsets
			// 2 to 7, while 6 to 10 bytes take the last six bytes.
			if (manufacturerData != null && manufacturerData.length >= 6) {
				byte[] macBytes = new byte[6];
				if (manufacturerData.length >= 11) {
					System.arraycopy(manufacturerData, 2, macBytes, 0, 6);
				} else {
					System.arraycopy(manufacturerData, manufacturerData.length
							- 6, macBytes, 0, 6);
				}

				mac = ByteConversions.bytesToHex(macBytes);
				mac = mac.toUpperCase();

			}

		} catch (Exception e) {
			e.printStackTrace();
			mac = "";
		}
		return mac;
	}

	/**
	 * Reads the first two bytes of the manufacturer specific data as hex;
	 * the last matching field wins.
	 */
	public static String parseLocalName(byte[] adv) {
		int idx = 0;
		String name = "";
		// Byte idx is a record length that counts the type byte but not itself; a zero length ends
		// the walk early.
		while (idx < adv.length - 2) {
			int stepSize = adv[idx] & 0xff;
			if (stepSize == 0x00)

				break;

			idx += 1;

			int dataLength = stepSize - 1;
			// Only type 0xFF records with a length of at least 11 count, and the two bytes right
			// after the type byte must lie inside the array. Example: a record 0B FF 12 34 ...
			// gives "1234".
			if (adv[idx] == (byte) 0xff && stepSize >= 11
					&& idx + 1 + 2 <= adv.length) {

				byte[] macBytes = ByteConversions.copyRange(adv, idx + 1, idx + 1
						+ 2);
				name = ByteConversions.bytesToHex(macBytes);
			}

			// Skips the type byte and the rest of the payload to land on the next length byte,
			// e.g. from a length of 11 at index 0 to index 12.
			idx += 1 + dataLength;
		}
		return name;
	}

	/**
	 * Parse device service uuids
	 */
	public static List<UUID> parseServiceUuids(byte[] bytes) {
		List<UUID> advertisedUUIDs = new ArrayList<UUID>();
		if (bytes == null) {
			return advertisedUUIDs;
		}
		try {
			// Advertisement data stores UUIDs little-endian, so getShort and getLong read them
			// directly in this order.
			ByteBuffer buffer = ByteBuffer.wrap(bytes)
					.order(ByteOrder.LITTLE_ENDIAN);
			while (buffer.remaining() > 2) {
				// length counts the type byte, so a record with one 16-bit UUID has length 3 and
				// one with a single 128-bit UUID has length 17; the loops below stop once fewer
				// than 2 or 16 remain, leaving the 1 for the type byte.
				byte length = buffer.get();
				if (length == 0)

					break;

				// A length larger than the whole array cannot be a real record, so the UUIDs found
				// so far are returned.
				if (length > bytes.length) {
					return advertisedUUIDs;
				}
				byte type = buffer.get();
				switch (type) {

					case 0x02: // Partial list of 16-bit UUIDs
					case 0x03: // Complete list of 16-bit UUIDs
						while (length >= 2) {
							// Convert the 16-bit UUID to a full 128-bit UUID
							UUID uuid = UUID.fromString(String.format(
									"%08x-0000-1000-8000-00805f9b34fb",
									buffer.getShort()));
							// Duplicates are dropped for 16-bit UUIDs only; 128-bit UUIDs are
							// added as read.
							if (!advertisedUUIDs.contains(uuid)) {
								advertisedUUIDs.add(uuid);
							}
							length -= 2;
						}
						break;

					case 0x06: // Partial list of 128-bit UUIDs
					case 0x07: // Complete list of 128-bit UUIDs
						while (length >= 16) {
							// Read the 128-bit UUID
							long lsb = buffer.getLong();
							// The least significant half comes first in little-endian data, so lsb
							// is read before msb.
							long msb = buffer.getLong();
							advertisedUUIDs.add(new UUID(msb, lsb));
							length -= 16;
						}
						break;

					// The type byte was already read, so length - 1 payload bytes remain to be
					// skipped.
					default:
						((Buffer) buffer).position(buffer.position() + length - 1);
						break;
				}
			}
		} catch (Exception e) {
			// A record claiming more bytes than remain makes getShort, getLong or position throw;
			// the trace is printed and the UUIDs gathered up to that point are still returned.
			e.printStackTrace();
		}

		return advertisedUUIDs;
	}

	/**
	 * Detect if the name matches dfu naming rules.
	 */
	public static boolean isDfuName(String name) {
		if (name != null && name.length() > 0) {
			// Case-sensitive prefix test; "LsDfu" already starts with "LsD", so the first test
			// decides every match.
			return name.startsWith("LsD") || name.startsWith("LsDfu");
		}

		return false;
	}

	/**
	 * Reads bytes 2 and 3 of the manufacturer specific data as hex;
	 * the last matching field wins.
	 */
	public static String parseSerialNumber(byte[] data) {
		int idx = 0;
		String name = "";
		while (idx < data.length - 2) {
			int advLength = data[idx] & 0xff;
			if (advLength == 0x00)

				break;

			idx += 1;

			int infoLength = advLength - 1;
			// Same record walk as parseLocalName, but the two bytes start three past the type
			// byte, so a record 0B FF 12 34 56 78 ... gives "5678".
			if (data[idx] == (byte) 0xff && advLength >= 11
					&& idx + 3 + 2 <= data.length) {
				byte[] macBytes = ByteConversions.copyRange(data, idx + 3, idx + 3
						+ 2);
				name = ByteConversions.bytesToHex(macBytes);
			}

			idx += 1 + infoLength;
		}
		return name;
	}

	/**
	 * Returns the first code other than "00" from the resolver as a decimal int, or 0 when the
	 * list is null or empty or every code is "00"; a code that is not a decimal number makes
	 * Integer.parseInt throw NumberFormatException to the caller.
	 */
	public static int parseFromUuids(List<UUID> uuids) {
		if (uuids == null || uuids.size() == 0)
			return 0;
		for (UUID uuid : uuids) {
			String code = resolver.offsetMacAddress(uuid.toString());
			if ("00".equals(code)) {
				continue;
			}

			return Integer.parseInt(code);
		}

		return 0;
	}

	public static boolean isBitSet(int flags, int bit) {

		// Shift binds tighter than &, so this is (flags >> bit) & 1 and bit is a position, not a
		// mask. Example: flags 6 with bit 1 gives true, with bit 0 false.
		int value = flags >> bit & 1;

		return value == 1;
	}

	public static AdvertisementData parseAdvData(byte[] manufacturerData, String name) {

		AdvertisementData advData = null;
		if (manufacturerData != null && manufacturerData.length > 0) {
			boolean validFrame = isValidFrame(manufacturerData);
			//if name is longer than 2 characters, indexOffset is 2, otherwise 0.
			int  indexOffset = name != null && name.length() > 2 ? 2 : 0;
			// The first byte's high bit must be set and the array must reach the status byte at
			// indexOffset + 4, which also guarantees byte 3 exists; otherwise null is returned.
			// Example: name "LS" keeps offset 0 and needs 5 bytes, "LS1" moves status to byte 6
			// and needs 7.
			if (validFrame && manufacturerData.length > indexOffset + 4) {
				advData = new AdvertisementData();

				byte[] versionBytes = new byte[2];

				byte[] flagBytes = new byte[1];

				byte[] statusBytes = new byte[1];

				System.arraycopy(manufacturerData, 0, versionBytes, 0, 2);
				// Bytes 0 and 1 become a 4-digit upper-case hex string, e.g. 80 12 gives "8012".
				String medicalVersion = ByteConversions.bytesToHex(versionBytes);

				advData.setVersion(medicalVersion);

				//offset 3
				System.arraycopy(manufacturerData, 3, flagBytes, 0, 1);
				// The flag byte is read at offset 3 whatever the name; only the status offset
				// moves.
				byte flags = flagBytes[0];

				advData.setFlags(flags);

				//offset indexOffset + 4
				System.arraycopy(manufacturerData, indexOffset + 4, statusBytes, 0, 1);
				String validStatus = ByteConversions.bytesToHex(statusBytes);

				advData.setStatus(validStatus);

			}

		}
		return advData;

	}

	public static String formatMac(String mac) {
		if (mac != null) {
			// Only strings without any colon are regrouped. Example: "aabbccddeeff" becomes
			// "AA:BB:CC:DD:EE:FF"; an odd length drops the last character, and an empty string
			// stays empty.
			if (!mac.contains(":")) {
				String formatMac = "";

				int coupleCount = mac.length()/2;

				for (int i = 0; i < coupleCount; i++) {
					String temp = "";
					if (i != (coupleCount -1)) {
						temp = mac.substring( i * 2, (i + 1) * 2)+":";
					}else{
						temp = mac.substring( i * 2, (i + 1) * 2);
					}
					formatMac += temp;
				}
				mac = formatMac;
			}
			mac = mac.toUpperCase();
		}

		return mac;
	}

	public static boolean isValidFrame(byte[] manufacturerData) {
		if (manufacturerData == null || manufacturerData.length == 0) {
			return false;
		}
		int realByte = 0x0;
		int validByte = 0x80;

		// The hex round trip gives the unsigned value of byte 0, and only its top bit is tested:
		// 0x85 passes, 0x05 does not.
		String hex = ByteConversions.bytesToHex(new byte[]{manufacturerData[0]});

		realByte = Integer.parseInt(hex, 16) & 0x80;

		return realByte == validByte;
	}

	public static String resolveDeviceType(String modelNo, List<UUID> serviceUuids) {
		ProtocolStandard protocolStandard = ProtocolStandard.Unknown;

		// Null or empty lists skip the resolver and give the string of ProtocolStandard.Unknown.
		if (serviceUuids != null && serviceUuids.size() > 0) {
			protocolStandard = BondedDeviceFilter.getInstance().resolveType(serviceUuids);
		}

		return protocolStandard.toString();
	}

	public static Date parseTimestamp(String body, boolean unix) {
		// body is hex seconds, and text that is not hex makes Long.valueOf throw
		// NumberFormatException. With unix true it is an age, so the time is now minus that many
		// seconds; otherwise it counts seconds from the epoch.
		long value = Long.valueOf(body, 16);
		Calendar c = Calendar.getInstance();
		if (unix) {
			c.setTimeInMillis((System.currentTimeMillis() / 1000 - value) * 1000);
		} else {
			c.setTimeInMillis(1000 * value);
		}
		// getRawOffset leaves out daylight saving, so only the standard zone offset is removed.
		// Example: non-unix "3C" is 60 s after the epoch; in a zone eight hours ahead of UTC,
		// 28800 s are then subtracted.
		int offset = TimeZone.getDefault().getRawOffset();
		c.add(Calendar.SECOND, -offset / 1000);
		return c.getTime();
	}

	public static List<String> describeDevices(Map<String, BTDeviceInfo> bondMap) {

		List<String> stringList = null;
		// Returns null, not an empty list, for a null or empty map; otherwise one text block per
		// entry holding key, value and a separator line, each ended by CRLF.
		if (bondMap != null && !bondMap.isEmpty()) {
			stringList = new ArrayList<>();
			for (Map.Entry<String, BTDeviceInfo> entry : bondMap.entrySet()) {
				StringBuffer buffer = new StringBuffer();
				String key = entry.getKey();

				BTDeviceInfo info = entry.getValue();

				buffer.append("key ="+key);
				buffer.append("\r\n");
				buffer.append("value ="+info.toString());
				buffer.append("\r\n");
				buffer.append("==================================");
				buffer.append("\r\n");

				stringList.add(buffer.toString());

			}
		}
		return stringList;
	}

	/**
	 * Concatenates the hex of the payload of every manufacturer specific
	 * data field.
	 */
	public static String parseManufacturerData(byte[] data) {
		int idx = 0;
		String hex = "";
		try {
			while (idx < data.length - 2) {
				// idx is the record's length byte and typeIdx its type byte; after idx += 2, idx
				// is the first of len - 1 payload bytes. Example: 03 FF 12 34 adds "1234".
				int typeIdx = idx + 1;
				int len = data[idx] & 0xff;
				if (len == 0x00)
					return hex;

				idx += 2;
				if ((data[typeIdx] & 0xff) == 0xff) {
					hex = hex + ByteConversions.bytesToHex(ByteConversions.copyRange(data, idx, len - 1 + idx));
				}
				idx += len - 1;
			}
			return hex;
		} catch (Exception e) {
		}
		// Any exception during the walk ends it here with the hex gathered so far.
		return hex;
	}

	/**
	 * Reads byte 4 of the manufacturer specific data; 1 when there is none.
	 */
	public static int parseManufacturerByte(byte[] adv) {
		byte value = 1;
		int idx = 0;
		while (idx < adv.length - 2) {
			int stepSize = adv[idx] & 0xff;
			if (stepSize == 0x00)
				break;

			// idx is the length byte, so idx + 6 is payload byte 4. The value stays a signed byte,
			// so 0x80 and above come back negative, and a later matching record overrides an
			// earlier one.
			if (adv[idx + 1] == (byte) 0xff && stepSize >= 11
					&& idx + 6 < adv.length) {
				value = adv[idx + 6];
			}
			idx += stepSize + 1;
		}
		return value;
	}

	public static int readFirstByte(byte[] data) {
		if (data != null && data.length > 0) {
			// Sign-extended: a first byte of 0xFF returns -1, the same value as null or empty
			// input.
			return data[0];
		}
		return -1;
	}

	/**
	 * Formats two big-endian 24-bit values as two 8-digit decimal numbers.
	 */
	public static String parseNumericSerial(byte[] data) {
		if (data == null || data.length < 6) {
			return null;
		}
		try {
			Object[] parts = new Object[2];
			byte[] highBytes = new byte[4];
			byte[] lowBytes = new byte[4];
			// Each 3-byte group fills the low three bytes of a zeroed 4-byte array, so the
			// big-endian getInt reads 0 to 16777215. Example: 00 00 01 00 01 00 gives 1 and 256,
			// formatted "0000000100000256"; bytes past the sixth are ignored.
			System.arraycopy(data, 0, highBytes, 1, 3);
			System.arraycopy(data, 3, lowBytes, 1, 3);
			ByteBuffer highBuffer = ByteBuffer.wrap(highBytes);
			ByteBuffer lowBuffer = ByteBuffer.wrap(lowBytes);
			parts[0] = highBuffer.getInt();
			parts[1] = lowBuffer.getInt();
			return String.format("%08d%08d", parts);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
}
