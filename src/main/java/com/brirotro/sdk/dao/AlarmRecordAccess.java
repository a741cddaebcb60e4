/*
 * DataDao typed for AlarmRecord entities; it declares no methods of its own.
 */
package com.brirotro.sdk.dao;

import com.brirotro.sdk.entity.AlarmRecord;
import com.brirotro.sdk.dao2.DataDao;

public interface AlarmRecordAccess extends DataDao<AlarmRecord> {
}
