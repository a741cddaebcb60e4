package com.brirotro.sdk.event;

import com.brirotro.sdk.model.SampleData;

/**
 * A sample handed to the running posture and activity calibrations over the event bus.
 */
public class CalibrationEvent {

    public SampleData sampleData;
}
