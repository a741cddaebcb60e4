package com.brirotro.sdk.repository.local.database;

import com.brirotro.sdk.model.SampleData;
import com.brirotro.sdk.model.common.IVitalData;

/**
 * A vital-data record as the local store and the uploader hand it on: a sample with its device's
 * identity.
 */
public class VitalData extends SampleData {

    public VitalData() {
    }

    public VitalData(IVitalData data) {
        super(data);
    }
}
