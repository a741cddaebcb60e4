package com.brirotro.sdk.listener;

/**
 * Takes the two sensor temperatures (°C) of a body-temperature measurement instead of the
 * computed body temperature: ET the environment, BT the body surface.
 */
public interface RawBodyTempListener extends BodyTempListener {

    void onTemperature(float tempET, float tempBT);
}
