package com.dorsaza.app.digistatgateway.wearable.core.device;

import com.brirotro.sdk.device8.vvd;
import com.brirotro.sdk.device8.vve;
import com.brirotro.sdk.device8.vvf;
import com.brirotro.sdk.device8.vvg;

/**
 * Joins four listener interfaces so one object receives every callback that
 * StateAwareDeviceObserver dispatches.
 */
public interface IDeviceListener extends
        vvg,
        vvd,
        vve,
        vvf
{
}
