/*
 * Checks the BodyFitManager singleton: accepted basic info returns 0 and yields body age 45 and
 * visceral-fat level 12, while a second argument of 300 is rejected with 1.
 */
package com.ellelor.communication;

import static org.junit.Assert.assertEquals;

import com.ellelor.communication.manager.BodyFitManager;

import org.junit.Test;

public class BodyFitTest {

  @Test
  public void bodyAgeAndVisceralFatComeFromTheLastValidInput() {
    BodyFitManager bodyFit = BodyFitManager.instance();
    assertEquals(0, bodyFit.setBasicInfo(1, 180, 40, 81.0, 0));
    assertEquals("45", bodyFit.getHtBodyAge());
    assertEquals("12", bodyFit.getHtVFAL());
    assertEquals(1, bodyFit.setBasicInfo(1, 300, 40, 81.0, 0));
  }
}
