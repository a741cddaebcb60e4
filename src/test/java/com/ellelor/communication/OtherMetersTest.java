package com.ellelor.communication;

import static com.ellelor.communication.FakeComm.bytes;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.app.Application;

import com.ellelor.communication.base.comm.BaseCommCallback;
import com.ellelor.communication.control.Bg1aControl;
import com.ellelor.communication.control.Hs3Control;
import com.ellelor.communication.control.Po1Control;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class OtherMetersTest {

  private static final String MAC = "004D32000009";
  private final Application app = RuntimeEnvironment.getApplication();
  private final FakeComm comm = new FakeComm();
  private final List<String> reports = new ArrayList<>();
  private final BaseCommCallback connection = (mac, type, status, errorId, extra) -> { };

  @Test
  public void hs3ReadsItsStoredWeighings() {
    Hs3Control hs3 = new Hs3Control("", comm, app, MAC, "HS3", connection, (m, t, a, msg) -> reports.add(a + " " + msg));
    hs3.getOfflineData();
    assertArrayEquals(bytes(0xA8, 0x40, 0, 0, 0), comm.takeSent());
    comm.answer(0x40, bytes(1));
    comm.answer(0x46, bytes(24, 2, 3, 7, 15, 0x02, 0xEE));
    assertEquals(List.of("historical_data_hs {\"history\":[{\"date\":\"2024-02-03 07:15:00\",\"weight\":75}]}"), reports);
  }

  @Test
  public void po1ReportsItsBattery() {
    new Po1Control("", app, "", comm, MAC, "PO1", connection, (m, t, a, msg) -> reports.add(a + " " + msg)).getBattery();
    assertArrayEquals(bytes(0xA7, 0x20, 0, 0, 0), comm.takeSent());
    comm.answer(0x20, bytes(55));
    assertEquals(List.of("action_get_battery {\"battery\":55}"), reports);
  }

  @Test
  public void bg1aKeepsTheStripStatusOfItsDeviceInformation() {
    Bg1aControl bg1a = new Bg1aControl(app, comm, "", MAC, "BG1A", (m, t, a, msg) -> reports.add(a), connection);
    bg1a.getDeviceInfo();
    assertArrayEquals(bytes(0xA3, 0x21), comm.takeSent());
    comm.answer(0x21, bytes(2, 90));
    assertEquals(2, bg1a.getStripStatus());
    assertEquals(List.of("action_get_device_info"), reports);
  }
}
