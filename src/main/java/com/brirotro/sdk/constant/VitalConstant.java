package com.brirotro.sdk.constant;

/** Names shared by the SDK's files; the root folder is the one VitalLog writes its logs under. */
public class VitalConstant {
    public static final String VITALSDK_ROOT_DIR = "vitalsdk";
}
