/*
 * Holds a set of alarm-related settings as a plain serializable bean: a version string, query and
 * alarm intervals, query and alarm radii, and a database path, each read and written through a
 * matching getter and setter that does no checking.
 */
package org.welririx.services.protocols;

import java.io.Serializable;

/**
 * Implementing Serializable lets an instance's field values be written and read back through Java
 * object serialization.
 */
public class AlarmParam implements Serializable
{
    /**
     * Fields hold null or zero until a setter runs, and setters accept any value, including null
     * or negative numbers.
     */
    private String     version;
    private long       queryInterval;  // 查询间隔
    private long       alarmInterval;  // 告警间隔
    private int        queryRadius;    // 查询半径
    private int        alarmRadius;    // 告警半径
    private String     dbUrl;          // 数据库路径
    
    public String getVersion()
    {
        return version;
    }
    public void setVersion(String version)
    {
        this.version = version;
    }
    public long getQueryInterval()
    {
        return queryInterval;
    }
    public void setQueryInterval(long queryInterval)
    {
        this.queryInterval = queryInterval;
    }
    public long getAlarmInterval()
    {
        return alarmInterval;
    }
    public void setAlarmInterval(long alarmInterval)
    {
        this.alarmInterval = alarmInterval;
    }
    public int getQueryRadius()
    {
        return queryRadius;
    }
    public void setQueryRadius(int queryRadius)
    {
        this.queryRadius = queryRadius;
    }
    public int getAlarmRadius()
    {
        return alarmRadius;
    }
    public void setAlarmRadius(int alarmRadius)
    {
        this.alarmRadius = alarmRadius;
    }
    public String getDbUrl()
    {
        return dbUrl;
    }
    public void setDbUrl(String dbUrl)
    {
        this.dbUrl = dbUrl;
    }
    
    
}
