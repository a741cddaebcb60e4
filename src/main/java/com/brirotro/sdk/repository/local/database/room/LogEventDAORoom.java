/*
 * Wraps the Room DAO that VitalDatabase supplies for log events and forwards each interface call
 * to it unchanged. The write methods delete, insert and update catch any exception and only pass
 * it to LogUtils.d, so a failed write returns normally. deleteAll, the queries and the counts let
 * exceptions reach the caller.
 */
package com.brirotro.sdk.repository.local.database.room;

import com.brirotro.sdk.common.utils.log.LogUtils;

import java.util.List;

public class LogEventDAORoom implements ILogEventDAORoom
{

    public ILogEventDAORoom dao;

    public LogEventDAORoom(VitalDatabase database)
    {
        // Fetched once here; every method reads this field.
        dao = database.getLogEventDAO();
    }

    @Override
    public void delete(LogEvent... data)
    {
        // A failure is logged and dropped, so callers cannot tell whether the rows were removed.
        try
        {
            dao.delete(data);
        }
        catch (Exception e)
        {
            LogUtils.d(e);
        }
    }

    @Override
    public void deleteAll()
    {
        // Not wrapped like the writes, so any database error propagates to the caller.
        dao.deleteAll();
    }

    @Override
    public void insert(LogEvent... data)
    {
        try
        {
            dao.insert(data);
        }
        catch (Exception e)
        {
            LogUtils.d(e);
        }
    }

    @Override
    public List<LogEvent> queryAll()
    {
        return dao.queryAll();
    }

    @Override
    public List<LogEvent> queryAllAscByTime()
    {
        return dao.queryAllAscByTime();
    }

    @Override
    public List<LogEvent> queryLatestCount(int count)
    {
        return dao.queryLatestCount(count);
    }

    @Override
    public void update(LogEvent... data)
    {
        try
        {
            dao.update(data);
        }
        catch (Exception e)
        {
            LogUtils.d(e);
        }
    }

    @Override
    public long getCount()
    {
        return dao.getCount();
    }

    @Override
    public List<LogEvent> queryOldestCount(int count)
    {
        return dao.queryOldestCount(count);
    }

    @Override
    public long getCount(String deviceId)
    {
        return dao.getCount(deviceId);
    }

    @Override
    public List<LogEvent> queryOldestCount(String deviceName, int count)
    {
        return dao.queryOldestCount(deviceName, count);
    }
}
