/*
 * Base for scanners that keeps registered drivers in a concurrent map keyed by each driver's
 * driverInfo.target. It also holds a scanning flag and a timeout that starts at 20000. addDriver
 * accepts only targets that isDeviceKnown approves and keeps the first driver per target. add,
 * remove and has lock the map so each check and its write happen together.
 */
package com.brirotro.sdk.scanner

import com.dorsaza.app.digistatgateway.wearable.core.discovery.IScanner
import com.dorsaza.app.digistatgateway.wearable.core.driver.Driver
import com.dorsaza.app.digistatgateway.wearable.core.driver.DriverInfo
import com.brirotro.sdk.log.Logs
import java.util.concurrent.ConcurrentHashMap

abstract class DriverScanner : IScanner
{
    companion object
    {
        val tag = DriverScanner::class.java.simpleName
    }

    val drivers = ConcurrentHashMap<String, Driver>()

    private var scanning: Boolean = false

    private var scanPeriod = 20000

    override fun isScanning(): Boolean
    {
        return scanning
    }

    override fun removeDriver(target: Driver)
    {
        synchronized(drivers)
        {
            drivers.remove(target.driverInfo.target)
        }
    }

    override fun hasDriver(target: Driver): Boolean
    {
        synchronized(drivers)
        {
            return drivers.containsKey(target.driverInfo.target)
        }
    }

    override fun addDriver(target: Driver)
    {
        if (!isDeviceKnown(target.driverInfo.target))
        {
            // Unknown targets are rejected before the map is locked, so nothing is stored.
            throw IllegalArgumentException("unsupported");
        }

        synchronized(drivers)
        {
            if (!drivers.containsKey(target.driverInfo.target))
            {
                drivers[target.driverInfo.target] = target
            }
            else
            {
                // A duplicate target is not stored; the driver registered first stays.
                Logs.warn(tag,"${target.driverInfo.deviceName} ${target.driverInfo.target} already registered")
            }
        }
    }

    override fun isReady(): Boolean
    {
        var allOff = true

        // Runs without the lock; changes made by another thread during the loop may or may not be
        // seen.
        drivers.forEach { _, driver ->
            if (driver.driverInfo.mode != DriverInfo.Mode.ONLINE)
            {
                allOff = false
            }
        }
        // True only when every driver is ONLINE, and also true when no drivers are registered.
        return allOff
    }

    override fun getFoundCount(): Int
    {
        return drivers.size
    }

    override fun setScanning(scanning: Boolean)
    {
        this.scanning = scanning
    }

    override fun setTimeout(timeout: Int)
    {
        // The value is stored as given, with no range check.
        scanPeriod = timeout
    }

    override fun getTimeout(): Int
    {
        return scanPeriod
    }
}
