/*
 * RangeDao typed for SportItem entities, adding no methods of its own.
 */
package com.brirotro.sdk.dao;

import com.brirotro.sdk.entity.SportItem;
import com.brirotro.sdk.dao2.RangeDao;

public interface SportItemAccess extends RangeDao<SportItem> {
}
