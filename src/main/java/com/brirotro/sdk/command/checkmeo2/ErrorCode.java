/*
 * Names one-byte status codes 0x00 to 0x0a and maps each one to a short English message.
 */
package com.brirotro.sdk.command.checkmeo2;

public class ErrorCode {
    /**
     * Zero is the only success code; every other listed value is a failure.
     */
    public static final byte ERR_OK = 0x00;
    public static final byte ERR_CRC = 0x01;
    public static final byte ERR_IO = 0x02;
    public static final byte ERR_FMT = 0x03;
    public static final byte ERR_FSIZE = 0x04;
    public static final byte ERR_TIMEOUT = 0x05;
    public static final byte ERR_ERASE = 0x06;
    public static final byte ERR_WRITE = 0x07;
    public static final byte ERR_CMD = 0x08;
    public static final byte ERR_nFILE = 0x09;
    public static final byte ERR_READ = 0x0a;

    /**
     * Takes an int so a raw byte can be passed, and the byte case labels widen to int; for example
     * 0x09 gives "File does not exist". A status byte of 0x80 or above arrives negative when
     * passed as a signed byte, and, like any value outside 0 to 10, it yields "Unknown Error".
     */
    public static final String getMessage(int errorCode) {
        switch (errorCode) {
            case ErrorCode.ERR_OK:
                return "Success";
            case ErrorCode.ERR_CRC:
                return "CRC error";
            case ErrorCode.ERR_IO:
                return "IO initialize ERROR";
            case ErrorCode.ERR_FMT:
                return "File format ERROR";
            case ErrorCode.ERR_FSIZE:
                return "File size ERROR";
            case ErrorCode.ERR_TIMEOUT:
                return "Time out";
            case ErrorCode.ERR_ERASE:
                return "Erase Error";
            case ErrorCode.ERR_WRITE:
                return "Write file Error";
            case ErrorCode.ERR_CMD:
                return "Command Error";
            case ErrorCode.ERR_nFILE:
                return "File does not exist";
            case ErrorCode.ERR_READ:
                return "Read file ERROR";
            default:
                return "Unknown Error";
        }
    }
}
