/*
 * Builds a minimal oximeter history file, a 40-byte header followed by two 5-byte records. It
 * checks that FileParser.parseFile reads the night summary from the header and turns each record
 * into one Spo2Item. Missing values come out as -1, and record times are 4 s apart.
 */
package com.brirotro.sdk.command.checkmeo2.file;

import static org.junit.Assert.assertEquals;

import com.brirotro.sdk.model.Device;
import com.brirotro.sdk.model.O2File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FileParserTest {

    @Test
    public void anOximeterHistoryFileGivesItsNightSummaryAndOneItemPerRecord() {
        // 40 header bytes plus two records of 5 bytes each makes 50 bytes.
        byte[] file = new byte[40 + 2 * 5];
        file[0] = 3;                       // file version
        file[1] = 0;                       // sleep mode
        // 0xE7, 0x07 read low byte first is 0x07E7, which is 2023.
        file[2] = (byte) 0xE7;             // 2023, little-endian
        file[3] = 0x07;
        file[4] = 11;
        file[5] = 5;
        file[6] = 22;
        file[7] = 30;
        file[17] = 96;                     // average SpO2
        file[18] = 88;                     // lowest SpO2
        // An O2 score of 0xFF comes out as -1.
        file[25] = (byte) 0xFF;            // no O2 score
        file[40] = 97;                     // record 1: SpO2 97, pulse 62, motion 3
        file[41] = 62;
        file[43] = 3;
        file[46] = (byte) 0xFF;            // record 2: no SpO2 (0), no pulse (0xFFFF)
        // Pulse occupies two bytes per record, so 0xFF, 0xFF is the 0xFFFF "no pulse" value.
        file[47] = (byte) 0xFF;

        // The date string is passed separately and kept as fileDate.
        O2File o2 = FileParser.parseFile(new Device("AA:BB:CC:DD:EE:04", "O2Ring 0004", -60),
                "20231105223000", file);

        assertEquals(FileParser.OperationMode.SleepMode, o2.mode);
        assertEquals("20231105223000", o2.fileDate);
        assertEquals(96, o2.avgSpO2);
        assertEquals(88, o2.minSpO2);
        assertEquals(-1, o2.O2Score);
        assertEquals(2, o2.spo2History.size());
        O2File.Spo2Item first = o2.spo2History.get(0);
        O2File.Spo2Item second = o2.spo2History.get(1);
        assertEquals(97, first.spo2);
        assertEquals(62, first.pr);
        assertEquals(3, first.accVectorSum);
        // Record 2's SpO2 of 0 and pulse of 0xFFFF both map to -1.
        assertEquals(-1, second.spo2);
        assertEquals(-1, second.pr);
        // an O2 ring records every 4 s
        assertEquals(first.recordTime + 4, second.recordTime);
    }
}
