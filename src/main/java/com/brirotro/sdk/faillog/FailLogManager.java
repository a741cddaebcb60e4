/*
 * Provides one shared store for FailLogInfo records over the greenDAO session from DaoManager.
 * getInstance creates the instance on its first call and fetches the session then, so later calls
 * reuse that session.
 */
package com.brirotro.sdk.faillog;

import java.util.List;

import com.brirotro.sdk.dao.DaoSession;
import com.brirotro.sdk.database.DaoManager;

public class FailLogManager {

  public DaoSession daoSession;
  public static FailLogManager instance;

  public static synchronized FailLogManager getInstance(){
    if (instance != null) {
      return instance;
    }
    instance = new FailLogManager();
    instance.initSession();
    return instance;
  }
  
  public List<FailLogInfo> getAllFailLogs(){
    return daoSession.getFailLogInfoDao().loadAll();
  }
  
  /**
   * insertOrReplace overwrites any stored record with the same key.
   */
  public synchronized void saveFailLog(FailLogInfo info){
    daoSession.getFailLogInfoDao().insertOrReplace(info);
  }
  
  /**
   * Deletes every record whose time equals the argument exactly.
   */
  public synchronized void deleteFailLog(String time){
    daoSession.getFailLogInfoDao().queryBuilder().where(FailLogInfoDao.Properties.Time.eq(time)).buildDelete()
      .executeDeleteWithoutDetachingEntities();
  }

  public final void initSession() {
    daoSession = DaoManager.getInstance().getDaoSession();
  }
}
