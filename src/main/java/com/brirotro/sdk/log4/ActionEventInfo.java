/*
 * Holds one timestamped SDK event and renders it as a tab-separated line for the device log file.
 * The constructor stamps the current time and decides, by event type, which of its data and remark
 * arguments go into sourceData, remark and dataType. toLogString then lays out the time, the type
 * name and sourceData, and adds line breaks before or after some event types to separate sessions
 * and messages in the file.
 */
package com.brirotro.sdk.log4;

import com.brirotro.sdk.codec.DateFormats;

import java.util.Date;

/**
 * 事件记录器
 */
public class ActionEventInfo {
    public EventType eventType;
    public String startTime;
    public int count;
    public String status;
    public String remark;
    public String sourceData;
    public String dataType;
    public boolean isSuccess;
    /**
     * The constructor does not set this field. toLogString adds a leading line break for
     * Start_Service only when the value is above 1.
     */
    public int eventCount;
    public String tag;

    public EventType getEventType() {
        return eventType;
    }

    public String toLogString(final boolean isStop) {
        StringBuffer sb = new StringBuffer();
        // isStop comes from FileLogger.running through LogMessageHandler. An Abnormal_Disconnect
        // gets a leading break only when isStop is false.
        if (getEventType() == EventType.Abnormal_Disconnect && !isStop) {
            sb.append("\r\n");
        }
        if (getEventType() == EventType.App_Message) {
            sb.append("\r\n");
        }
        if (EventType.Start_Service.equals(getEventType()) && eventCount > 1) {
            sb.append("\r\n");
        }
        sb.append("[" + getStartTime() + "]");
        sb.append("\t\t");
        sb.append(getEventType().toString().replace("_", " "));
        // Codes of 0xF000 and above get one tab after the name, and the rest get two. For example,
        // Program_Exception (0xF010) takes one tab and Receive_Data (0x09) takes two.
        if (getEventType().getCode() >= 0xF000) {
            sb.append("\t");
        } else {
            sb.append("\t\t");
        }

        String message = null;
        // Null or empty sourceData prints as a slash. The three write types get a >> prefix before
        // their data.
        if (getSourceData() != null && getSourceData().length() > 0) {
            if (getEventType() == EventType.Write_Response
                    || getEventType() == EventType.Write_Call_Msg
                    || getEventType() == EventType.Write_Push_Msg) {
                message = ">>" + getSourceData();
            } else {
                message = getSourceData();
            }
        } else {
            message = "  /";
        }

        sb.append(message);

        if (getEventType() == EventType.Abnormal_Disconnect
                || getEventType() == EventType.App_Message
                || getEventType() == EventType.Close_Gatt) {
            // Close_Gatt and App_Message always end with a line break. Abnormal_Disconnect ends
            // with one only when isStop is false, which matches its leading break.
            if (getEventType() != EventType.Abnormal_Disconnect || !isStop) {
                sb.append("\r\n");
            }
        }
        return sb.toString();
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    /**
     * startTime is formatted here, so the line shows when the event was created, not when the
     * worker thread writes it. count always starts at 1.
     */
    public ActionEventInfo(EventType eventType, boolean isSuccess, String data, String remark) {
        this.eventType = eventType;
        Date date = new Date(System.currentTimeMillis());
        this.startTime = DateFormats.DATETIME_FORMAT.format(date);
        this.count = 1;
        this.isSuccess = isSuccess;
        // The status is S or F from isSuccess, padded with two spaces. The first branch below
        // overrides it with a slash.
        this.status = (isSuccess ? "  S" : "  F");
        if ((EventType.Connect_State_Change == eventType)
                || (EventType.Data_Parse == eventType)) {
            this.status = "  /";
            this.dataType = remark;
            this.sourceData = data;

        } else if (EventType.Enable_Character == eventType) {
            this.remark = data;
        } else if (EventType.Gatt_Message == eventType) {
            this.remark = remark;
            this.sourceData = data;
        } else if ((EventType.Call_State_Changed == eventType)
                || (EventType.Message_Remind == eventType)
                || (EventType.Data_Parse == eventType)
                || (EventType.Write_Push_Msg == eventType)) {
            this.sourceData = data;
            this.remark = remark;

        } else if (EventType.Receive_Data == eventType) {
            this.remark = remark;
            // Receive_Data keeps its remark in every case, but keeps data only when it has at
            // least two characters.
            if (data != null && data.length() >= 2) {
                this.sourceData = data;
            }

        } else {
            // Other types put the remark in dataType. They keep data only when it has at least two
            // characters, so null or one-character data leaves sourceData null and it prints as a
            // slash.
            this.dataType = remark;
            if (data == null || data.length() < 2) {
                return;
            }
            this.sourceData = data;
        }
    }

    public String getStartTime() {
        return startTime;
    }

    public String getSourceData() {
        return sourceData;
    }

    @Override
    public String toString() {
        return "ActionEventInfo [eventType=" + eventType + ", startTime=" + startTime + ", count=" + count
                + ", status=" + status + ", remark=" + remark + ", sourceData=" + sourceData + ", dataType="
                + dataType + ", isSuccess=" + isSuccess + ", eventCount=" + eventCount + "]";
    }

}
