/*
 * DataDao typed for SampleRecord entities, adding no methods of its own.
 */
package com.brirotro.sdk.dao;

import com.brirotro.sdk.entity.SampleRecord;
import com.brirotro.sdk.dao2.DataDao;

public interface SampleRecordAccess extends DataDao<SampleRecord> {
}
