/*
 * Checks that SendEvent_RQ serializes an ErrorInfo that has only a text as an Event with code
 * GENERIC. The text is written encoded, so the angle brackets of the message never appear raw
 * inside the XML attribute.
 */
package com.brirotro.sdk.error;

import static org.junit.Assert.assertEquals;

import com.dorsaza.app.digistatgateway.communication.model.SendEvent_RQ;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ErrorInfoTest {
  @Test
  public void eventWithoutACodeIsSentAsGenericWithItsTextInBase64() {
    String xml = new SendEvent_RQ(new ErrorInfo("Fall <detected>")).toXML();
    assertEquals("<Event code='GENERIC' text='RmFsbCA8ZGV0ZWN0ZWQ+' />", xml);
  }
}
