/*
 * RangeDao typed for SleepItem entities, adding no methods of its own.
 */
package com.brirotro.sdk.dao;

import com.brirotro.sdk.entity.SleepItem;
import com.brirotro.sdk.dao2.RangeDao;

public interface SleepItemAccess extends RangeDao<SleepItem> {
}
