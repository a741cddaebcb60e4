/*
 * Lists the event kinds recorded in the SDK log, each with a numeric code. The codes fall into two
 * groups: 0xF000 and above, and small values from 0x00 up. ActionEventInfo.toLogString uses that
 * split to choose one or two tabs after the name. It also prints the constant's name with
 * underscores replaced by spaces, so renaming a constant changes the text written to log files.
 */
package com.brirotro.sdk.log4;

public enum EventType {
    /**
     * This is the lowest code in the high group. It and every constant down to Close_Gatt_Request
     * print with a single tab.
     */
    Enable_Character(0xF000),
    Abnormal_Disconnect(0xF002),
    Enable_Bluetooth(0xF003),
    Call_State_Changed(0xF004),
    Cancel_Connection(0xF005),
    Connect_State_Change(0xF006),
    Broadcast_Message(0xF007),
    Reconnect_Message(0xF008),
    Upgrade_Progress(0xF009),
    Request_Disconnect(0xF00A),
    Write_No_Response(0xF00B),
    Restart_Bluetooth(0xF00C),
    Bluetooth_Status(0xF00D),
    Ble_Event_Change(0xF00E),
    Set_Measure_Device(0xF00F),
    Program_Exception(0xF010),
    Connection_Queue(0xF011),
    Check_Permission(0xF013),
    Release_Resources(0xF014),
    Update_Gps_Status(0xF015),
    Notification_Service(0xF016),
    Cancel_Reconnect(0xF017),
    Close_Gatt_Request(0xF018),
    /**
     * The small-code group starts here at 0 and runs to File_Message. These names print with two
     * tabs.
     */
    Start_SDK(0x00),
    Start_Service(0x01),
    Start_Scan(0x02),
    Stop_Scan(0x03),
    Connect_Device(0x04),
    Gatt_Services(0x07),
    Receive_Data(0x09),
    Write_Response(0x0A),
    Close_Bluetooth(0x0E),
    Close_Gatt(0x13),
    App_Message(0x14),
    Stop_Service(0x15),
    Stop_SDK(0x16),
    Data_Parse(0x17),
    Warning_Message(0x18),
    Close_Character(0x19),
    Scan_Results(0x1A),
    Scan_Message(0x1C),
    Scan_Timeout(0x1D),
    Connect_Timeout(0x1E),
    Check_Connected(0x20),
    Read_Character(0x24),
    Delete_Device(0x25),
    Add_Device(0x26),
    Connect_Failure(0x27),
    Restart_Service(0x29),
    Add_Action(0x2C),
    Check_Action(0x2D),
    Update_Event(0x2E),
    Scan_Caching(0x32),
    Reset_Protocol(0x33),
    Message_Remind(0x36),
    Read_Response(0x37),
    Pair_Results(0x3A),
    Access_Service(0x3D),
    Message_Filter(0x3E),
    Device_Filter(0x3F),
    Measure_Devices(0x40),
    Upgrade_Message(0x41),
    Write_Call_Msg(0x42),
    Write_Push_Msg(0x43),
    Refresh_Service(0x44),
    Operating_Msg(0x45),
    Push_Message(0x46),
    Write_Timeout(0x47),
    Gatt_Message(0x48),
    Player_Service(0x49),
    Start_Record(0x4A),
    Callback_Msg(0x4B),
    Pairing_Msg(0x4C),
    Gatt_Service(0x4D),
    File_Message(0x4E);

    /**
     * The value used by toLogString's 0xF000 comparison and returned by getCode.
     */
    public int code;

    EventType(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
