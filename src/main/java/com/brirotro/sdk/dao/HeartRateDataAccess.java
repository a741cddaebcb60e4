/*
 * DataDao typed for HeartRateData entities, adding no methods of its own.
 */
package com.brirotro.sdk.dao;

import com.brirotro.sdk.entity.HeartRateData;
import com.brirotro.sdk.dao2.DataDao;

public interface HeartRateDataAccess extends DataDao<HeartRateData> {
}
