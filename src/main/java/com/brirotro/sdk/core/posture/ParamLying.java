package com.brirotro.sdk.core.posture;

/**
 * The lying calibration of one patch, as the native posture detector computes and takes it back;
 * Java only stores it (as JSON) and hands it on.
 */
public class ParamLying {
}
