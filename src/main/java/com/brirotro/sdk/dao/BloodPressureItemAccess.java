/*
 * RangeDao typed for BloodPressureItem entities, adding no methods of its own.
 */
package com.brirotro.sdk.dao;

import com.brirotro.sdk.entity.BloodPressureItem;
import com.brirotro.sdk.dao2.RangeDao;

public interface BloodPressureItemAccess extends RangeDao<BloodPressureItem> {
}
