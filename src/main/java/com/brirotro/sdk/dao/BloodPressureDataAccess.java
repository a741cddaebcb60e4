/*
 * DataDao typed for BloodPressureData entities, adding no methods of its own.
 */
package com.brirotro.sdk.dao;

import com.brirotro.sdk.entity.BloodPressureData;
import com.brirotro.sdk.dao2.DataDao;

public interface BloodPressureDataAccess extends DataDao<BloodPressureData> {
}
