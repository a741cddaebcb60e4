/*
 * RangeDao typed for Event2 entities, adding no methods of its own.
 */
package com.brirotro.sdk.dao;

import com.brirotro.sdk.entity.Event2;
import com.brirotro.sdk.dao2.RangeDao;

public interface EventAccess extends RangeDao<Event2> {
}
