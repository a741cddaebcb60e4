/*
 * Pairs each numeric result code from the SDK with a readable message and maps codes back to
 * constants. The codes cover init failure, device-reported measurement errors 0 to 21 and 30 to
 * 36, input and state errors, and SDK errors from 10002 upward. Callers read the public code and
 * msg fields directly, as BP5SManager does for INIT_ERROR.
 */
package com.brirotro.sdk.device.bp5s;

public enum  ResultEnum {
    INIT_ERROR(10001,"init pem file error, authentication not pass"),

    /**
     * Several messages repeat, such as those for codes 9 and 10 or 20 and 21, so a message alone
     * does not identify a constant; compare codes instead.
     */
    BPError0(0, "Unable to take measurements due to arm/wrist movements"),
    BPError1(1, "Failed to detect systolic pressure"),
    BPError2(2, "Failed to detect diastolic pressure"),
    BPError3(3, "Pneumatic system blocked or cuff is too tight during inflation"),
    BPError4(4, "Pneumatic system leakage or cuff is too loose during inflation"),
    BPError5(5, "Cuff pressure reached over 300mmHg"),
    BPError6(6, "Cuff pressure reached over 15 mmHg for more than 160 seconds"),
    BPError7(7, "bluetooth read or write error"),
    BPError8(8, "three backup data error"),
    BPError9(9, "Data retrieving error"),
    BPError10(10, "Data retrieving error"),
    BPError11(11, "Communication CRC Error"),
    BPError12(12, "Communication Connection Error"),
    BPError13(13, "Low Battery"),
    BPError14(14, "Device bluetooth set failed"),
    BPError15(15, "Systolic exceeds 260mmHg or diastolic exceeds 199mmHg"),
    BPError16(16, "Systolic below 60mmHg or diastolic below 40mmHg"),
    BPError17(17, "Arm/wrist movement beyond range"),
    BPError18(18, "Heart rate in measure result exceeds min limit"),
    BPError19(19, "PP(Average BP) exceeds limit"),
    BPError20(20, "User stop measure(for ABPM history measurement only)"),
    BPErrorUserStopMeasure(21, "User stop measure(for ABPM history measurement only)"),
    BPNormalError(30, "device error, error message displayed automatically"),
    BPOverTimeError(31, "Abnormal communication"),
    BPNoRespondError(32, "Device is measuring, can't respond directive"),
    BPBeyondRangeError(33, "device is out of communication range"),
    BPDidDisconnect(34, "device is disconnected"),
    BPAskToStopMeasure(35, "measurement has been stopped"),
    BPDeviceBusy(36, "device is busy doing other things"),
    BPInputParameterError(400,"error input parameter"),
    BPInvalidOperation(402,"Invalid operation"),
    INVALID_STATE(101,"Invalid state"),
    DATA_JSON_ERROR(10002,"parser error"),
    OTHER_COMMAND_IS_PROCESSING(10003,"other command is processing..."),
    action_timeout(10004,"command time out!"),
    BP5_SDK_NOT_Initialize(10005,"BP device is not connected, there is no target BP5 instance"),

    AOJ_CONNECT_FAILURE(1001,"aoj connect failure"),
    UNKNOWN(100000,"unknown error");

    public int code;
    public String msg;

    ResultEnum(int code, String message) {
        this.code = code;
        this.msg = message;
    }

    /**
     * Overloads the generated valueOf(String) with a linear scan in declaration order. All codes
     * are distinct, so at most one constant matches: valueOf(33) gives BPBeyondRangeError, and an
     * unlisted code such as 999 gives UNKNOWN rather than null.
     */
    public static ResultEnum valueOf(int code) {
        for (ResultEnum resultEnum : ResultEnum.values()) {
            if (resultEnum.code == code) {
                return resultEnum;
            }
        }
        return UNKNOWN;
    }
}
