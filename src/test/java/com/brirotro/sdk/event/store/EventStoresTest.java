/*
 * Checks two persistent event stores on key-value storage that is initialized before each test.
 * ConnectEventStore keeps a device's connect event under a key built from its two ids until
 * removePendingUpload marks the upload done. SensorEventStore builds a device's cloud event one
 * field at a time.
 */
package com.brirotro.sdk.event.store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.brirotro.sdk.model.cloud.CloudEvent;
import com.brirotro.sdk.model.cloud.ConnectEvent;
import com.brirotro.sdk.open.VivaLINKMMKV;
import java.util.Set;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class EventStoresTest {
  @Before
  public void initialize() {
    // Both stores read and write through this storage, so it must be initialized before any store
    // call.
    VivaLINKMMKV.initialize(RuntimeEnvironment.getApplication(), "mmkv");
  }

  @Test
  public void firstConnectEventOfADeviceIsKeptUntilItsUploadIsDone() {
    ConnectEventStore.saveConnectEvent("t1", "d1", new ConnectEvent("d1", "VV330", 1, "e1", "app", 1000L));
    // A second save for the same t1/d1 pair is expected to add no key. The pending set still holds
    // the single key, formed as connectEventKey_ followed by both ids joined by underscores.
    ConnectEventStore.saveConnectEvent("t1", "d1", new ConnectEvent("d1", "VV330", 1, "e2", "app", 2000L));
    Set<String> pending = ConnectEventStore.getPendingUploadKeys();
    assertEquals(Set.of("connectEventKey_t1_d1"), pending);
    assertEquals("d1", ConnectEventStore.loadConnectEvent("connectEventKey_t1_d1").getDeviceId());
    // Removal takes the two ids rather than the key string, and it leaves the pending set empty.
    ConnectEventStore.removePendingUpload("t1", "d1");
    assertTrue(ConnectEventStore.getPendingUploadKeys().isEmpty());
  }

  @Test
  public void sensorEventFieldsAreUpdatedOneByOne() {
    // No event exists for d2 until the first field update, which is expected to create it.
    assertNull(SensorEventStore.loadEvent("d2"));
    SensorEventStore.updateSubjectId("d2", "subject");
    SensorEventStore.updateProjectId("d2", "project");
    CloudEvent event = SensorEventStore.loadEvent("d2");
    assertEquals("subject", event.getSubjectId());
    assertEquals("project", event.getProjectId());
  }
}
