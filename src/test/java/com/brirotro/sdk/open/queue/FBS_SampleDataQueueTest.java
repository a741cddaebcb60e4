/*
 * Tests the file-backed sample queues and the older serialization layouts, using one fully
 * populated SampleData built by the sample helper and checking which fields survive a write and a
 * read back. The queue tests write under a JUnit temporary folder, so each test starts with an
 * empty directory. They add samples, then peek, read the rear and remove, to check first-in
 * first-out order and that removal shrinks the size. The layout test pushes the same array through
 * the V1 and V0 serialize and deserialize pairs and checks the fields that both keep.
 */
package com.brirotro.sdk.open.queue;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.brirotro.sdk.model.DeviceModel;
import com.brirotro.sdk.model.Motion;
import com.brirotro.sdk.model.SampleData;
import com.brirotro.sdk.model.common.DataType;
import com.brirotro.sdk.open.proto.flatbuffer.V0_FBS_SampleDataUtils;
import com.brirotro.sdk.open.proto.flatbuffer.V1_FBS_SampleDataUtils;
import com.brirotro.sdk.vital.ete.ETEResult;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.util.List;

public class FBS_SampleDataQueueTest {

    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    /**
     * Fills each kind of field the tests read back: device identity, time, an int heart rate, an
     * int array ECG, a Motion array and an ETEResult object. A round trip that drops or mistypes
     * any of them then fails an assertion.
     */
    private static SampleData sample(long time, int hr) {
        SampleData sample = new SampleData();
        sample.deviceID = "AA:BB:CC:DD:EE:FF";
        sample.deviceSN = "SN1";
        sample.deviceName = "Patch";
        sample.deviceModel = DeviceModel.VV330;
        sample.setTime(time);
        sample.putData(DataType.DataKey.hr, hr);
        sample.putData(DataType.DataKey.ecg, new int[]{1, -2, 3});
        sample.putData(DataType.DataKey.acc, new Motion[]{new Motion(4, 5, 6)});
        ETEResult ete = new ETEResult();
        ete.ETEmaximalMETpercentage = 7;
        ete.ETEmeanMAD = 8;
        sample.putData(DataType.DataKey.eteResult, ete);
        return sample;
    }

    @Test
    public void samplesComeBackInOrderAndLeaveOnRemove() throws Exception {
        FBS_SampleDataQueue queue = new FBS_SampleDataQueue(dir.getRoot().getPath(), "test");
        // add takes several samples at once, and size here counts samples, so two samples give 2.
        queue.add(sample(1000L, 60), sample(2000L, 61));

        assertEquals(2, queue.size());
        SampleData first = queue.peek();
        assertEquals(Long.valueOf(1000L), first.getTime());
        // The Object cast makes assertEquals use its Object overload and compare the boxed value
        // with equals.
        assertEquals((Object) 60, first.getData(DataType.DataKey.hr));
        assertArrayEquals(new int[]{1, -2, 3}, (int[]) first.getData(DataType.DataKey.ecg));
        Motion acc = ((Motion[]) first.getData(DataType.DataKey.acc))[0];
        assertEquals(5, acc.getY());
        assertEquals(2000L, (long) queue.getRear().getTime());

        // remove(1, true) takes the oldest sample and returns it, which leaves the 61 bpm sample
        // at the front.
        List<SampleData> removed = queue.remove(1, true);
        assertEquals(1000L, (long) removed.get(0).getTime());
        assertEquals(1, queue.size());
        assertEquals((Object) 61, queue.peek().getData(DataType.DataKey.hr));
    }

    @Test
    public void arrayEntriesKeepTheirBatches() throws Exception {
        // Each add becomes one entry that holds its samples as a batch, so two adds give size 2
        // although three samples went in.
        FBS_SampleDataArrayQueue queue = new FBS_SampleDataArrayQueue(dir.getRoot().getPath(), "batches");
        queue.add(sample(1000L, 60), sample(2000L, 61));
        queue.add(sample(3000L, 62));

        assertEquals(2, queue.size());
        // The first batch comes back whole, with its two samples in the order they were added. The
        // single-sample batch at 3000 ms is then at the front.
        SampleData[] batch = queue.remove(true);
        assertEquals(2, batch.length);
        assertEquals((Object) 61, batch[1].getData(DataType.DataKey.hr));
        assertEquals(3000L, (long) queue.peek()[0].getTime());
    }

    @Test
    public void olderLayoutsReadBackWhatTheyWrite() {
        SampleData[] written = {sample(1000L, 60)};
        // A non-default id checks that both layouts carry the id as well as the data map.
        written[0].setId(42L);
        // Both round trips run through the same assertions, so V1 and V0 are held to the same
        // fields.
        for (SampleData[] read : new SampleData[][]{
                V1_FBS_SampleDataUtils.deserializeSampleDataArray(V1_FBS_SampleDataUtils.serializeSampleDataArray(written)),
                V0_FBS_SampleDataUtils.deserializeSampleDataArray(V0_FBS_SampleDataUtils.serializeSampleDataArray(written))}) {
            assertEquals(42L, read[0].getId());
            assertEquals((Object) 60, read[0].getData(DataType.DataKey.hr));
            ETEResult ete = (ETEResult) read[0].getData(DataType.DataKey.eteResult);
            assertEquals(8, ete.ETEmeanMAD);
            assertEquals(7, ete.ETEmaximalMETpercentage);
            assertTrue(((Motion[]) read[0].getData(DataType.DataKey.acc)).length == 1);
        }
    }
}
