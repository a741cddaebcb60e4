/*
 * Turns successive windows of samples into AFib episode notifications. buildAfibEvent classifies
 * one window with BrirotroLibrary.afib_predict and the samples' activity flags, then passes the
 * event to judgeEdgeEvent, which collects time-continuous window events until totalCount are held.
 * judgeEdgeGroup counts the AFib windows in that group. Reaching validCount publishes a Start
 * event, or an Append under the same id once an episode is open. A group that falls short closes
 * an open episode with an End event. The group list is emptied after each judgement, while
 * preEdgeEvent, isCurrentEventStarted and currentEventId carry over to the next group.
 */
package com.brirotro.sdk.afib;

import com.brirotro.sdk.DataReceiveListener;
import com.brirotro.sdk.common.utils.log.LogUtils;
import com.brirotro.sdk.core.BrirotroLibrary;
import com.brirotro.sdk.data.stream.afib.EventHandler;
import com.brirotro.sdk.model.Device;
import com.brirotro.sdk.model.Event;
import com.brirotro.sdk.model.SampleData;
import com.brirotro.sdk.model.common.DataType;

import java.util.ArrayList;
import java.util.List;

public class AfibEventJudge {

    // default params
    public static int totalCount = 10;
    /**
     * Both thresholds are static, so setThresholds changes them for every instance at once; a
     * group of totalCount continuous windows needs at least validCount AFib windows to count as an
     * episode.
     */
    public static int validCount = 5;

    /**
     * Continuous window events waiting to be judged as one group; cleared on a time gap and after
     * every group judgement.
     */
    public ArrayList<Event> edgeEventList = new ArrayList<>();

    /**
     * Last event added, kept even after the list is cleared so the next window is still checked
     * for continuity against it.
     */
    public Event preEdgeEvent;
    /**
     * Id of the open episode, taken from the Start event's start time; set back to -1 whenever a
     * group falls short.
     */
    public long currentEventId = -1;
    /**
     * True from a published Start until the End that closes it; decides whether an AFib group
     * starts an episode or appends to it.
     */
    public volatile boolean isCurrentEventStarted = false;


    public static void setThresholds(int total,int valid){
        totalCount = total;
        validCount = valid;

    }

    public final boolean reachesValidCount(int afibCount, int sValidCount) {
        return afibCount >= sValidCount;
    }


    /**
     * dataList must hold at least one sample, since its first and last times are read for logging.
     * Only a result of 1 counts as AFib; 0, negative error codes and any other value give an
     * Unknown event. Activity and Unknown events get their start time as eventId, while AFib
     * events keep whatever id getEvent assigned.
     */
    public Event buildAfibEvent(Device device, DataReceiveListener listener, final ArrayList<SampleData> dataList, double[] rriArray) {
        EventHandler.log("handleAfibEvent, dataList startTime: " + dataList.get(0).getData(DataType.DataKey.time)
                + ", dataList endTime = " + dataList.get(dataList.size() - 1).getData(DataType.DataKey.time), flash);
        int afibResult = BrirotroLibrary.afib_predict(rriArray); // 分析。
        // 如果activity检测到活动，则把当前时间段内的所有点都视为活动
        boolean isActivity = isMostlyActivity(dataList);
        EventHandler.log("handleAfibEvent, afib_predict = " + afibResult + ", isActivity = " + isActivity, flash);
        Event event;

        if (afibResult == 1) {
            // 是AFIB事件
            if (isActivity) {
                // A predicted AFib window that is mostly activity is recorded as Activity, so
                // countAfibEvents does not count it.
                event = EventHandler.getEvent(device, Event.EventType.Activity, dataList, flash); // 潜在的活动事件
                event.eventId = event.getStartTime();
            } else {
                event = EventHandler.getEvent(device, Event.EventType.AFib, dataList, flash);// 潜在的afib事件
            }
        } else if (afibResult <= 0) {
            if (afibResult < 0) {
                LogUtils.e("afib detect on error: code = " + afibResult);
            }
            // 不是AFIB事件
            event = EventHandler.getEvent(device, Event.EventType.Unknown, dataList, flash);
            event.eventId = event.getStartTime();
        } else {
            event = EventHandler.getEvent(device, Event.EventType.Unknown, dataList, flash);// 潜在的，未知事件
            event.eventId = event.getStartTime();
        }

        // Usually returns null; a non-null result means this window completed a group that
        // produced a published Start, Append or End event.
        return judgeEdgeEvent(device, listener, event);
    }


    /**
     * Needs a strict majority: 3 of 5 counts, but 2 of 4 does not. Every sample needs a non-null
     * activity flag, or the unboxing throws.
     */
    public final boolean isMostlyActivity(ArrayList<SampleData> dataList) {
        if (dataList == null || dataList.isEmpty()) return false;
        int count = 0;
        for (int i = 0; i < dataList.size(); i++) {
            boolean isActivity = dataList.get(i).getData(DataType.DataKey.activity);
            if (isActivity) count++;
        }
        boolean isActivity = false;
        if (count * 2 > dataList.size()) {
            isActivity = true;
        }
        return isActivity;
    }

    public final void clearEdgeEvents() {
        edgeEventList.clear();
    }

    /**
     * Returns null until totalCount continuous events are held. The first event after construction
     * or reset only seeds the group, and a gap restarts the group with the current event. Example
     * with totalCount 10: nine continuous windows return null, and the tenth triggers
     * judgeEdgeGroup.
     */
    public final Event judgeEdgeEvent(Device device, DataReceiveListener listener, final Event event) {
        if (event == null) {
            return null;
        }
        if (preEdgeEvent == null) {
            addEdgeEvent(event);
            return null;
        }

        boolean isContinious = isContinuous(preEdgeEvent, event);
        if (!isContinious) {
            EventHandler.log("judgeEventEdge isContinious = false, preEdgeEvent = " + preEdgeEvent + ", event = " + event, flash);
            clearEdgeEvents();
            addEdgeEvent(event);
            return null;
        }

        addEdgeEvent(event);
        if (edgeEventList.size() < totalCount) {
            return null;
        }

        // The list grows by one between judgements, so this trimming matters only if setThresholds
        // lowered totalCount while a group was filling; the oldest events are dropped.
        while (edgeEventList.size() > totalCount) {
            edgeEventList.remove(0);
        }
        return judgeEdgeGroup(device, listener, edgeEventList);
    }


    /**
     * Records the event as the new continuity reference before appending it.
     */
    public final void addEdgeEvent(final Event event) {
        preEdgeEvent = event;
        edgeEventList.add(event);
        EventHandler.log("judgeEventEdge, add event = " + event.toString() + ", edgeEventList.size = " + edgeEventList.size(), flash);
    }

    /**
     * Example with 10/5: six AFib windows and no open episode give a Start whose start time
     * becomes currentEventId. A later group with five AFib windows gives an Append with that id. A
     * group with four gives an End with an empty dataList and resets the id to -1. A short group
     * with no open episode publishes nothing and returns null.
     */
    public final Event judgeEdgeGroup(Device device, DataReceiveListener listener, ArrayList<Event> edgeEventList) {
        int afibCount = countAfibEvents(edgeEventList);

        // 是有效的可以计算的点。判断这些点的afib数量。
        boolean isAfibGroup = reachesValidCount(afibCount, validCount);
        EventHandler.log("judgeEventEdge, isAfibGroup = " + isAfibGroup
                + ", isCurrentEventStarted = " + isCurrentEventStarted + ", sTotalCount = " + totalCount + ", sValidCount = " + validCount + ", afibCount = " + afibCount, flash);
        Event newEvent = null;

        if (isAfibGroup) {
            // 出现一组afib
            Event mergedEvent = mergeEvents(edgeEventList, Event.Tag.Start);
            mergedEvent.extras = totalCount + "/" + validCount + "/" + afibCount;

            if (isCurrentEventStarted) {
                // 如果当前事件已经开始，则判定为发生了事件更新类型的数据包
                newEvent = mergeEvents(edgeEventList, Event.Tag.Append);
                newEvent.eventId = currentEventId;
            } else {
                // 如果当前事件还没开始，则判定为事件开始
                isCurrentEventStarted = true;
                newEvent = mergeEvents(edgeEventList, Event.Tag.Start);
                currentEventId = newEvent.startTime;
                newEvent.eventId = currentEventId;
            }
            // extras records the thresholds and the AFib count, for example 10/5/6.
            newEvent.extras = totalCount + "/" + validCount + "/" + afibCount;
            EventHandler.publishEvent(device, listener, newEvent);

        } else {
            // 设置当前事件结束.
            // 但是，有可能存在一切都很正常，根本没开启过事件的情况。此时要判断是否已经开启过事件
            if (isCurrentEventStarted) {
                isCurrentEventStarted = false;
                newEvent = mergeEvents(edgeEventList, Event.Tag.End);
                newEvent.dataList = new ArrayList<>();
                newEvent.eventId = currentEventId;// 事件id用最小的时间戳作为标记
                newEvent.extras = totalCount + "/" + validCount + "/" + afibCount;
                EventHandler.publishEvent(device, listener, newEvent);
            }
            currentEventId = -1;
        }
        if (newEvent != null) {
            EventHandler.log("there is a afib event: device = " + device + ", listener = " + listener + ", event = " + newEvent, flash);
        }
        // The group is emptied after every judgement, so consecutive groups never share windows;
        // preEdgeEvent is kept for the continuity check.
        clearEdgeEvents();
        return newEvent;
    }

    /**
     * Counts only events typed AFib; Activity and Unknown windows do not count toward validCount.
     */
    public final int countAfibEvents(ArrayList<Event> edgeEventList) {
        int count = 0;
        for (int i = 0; i < edgeEventList.size(); i++) {
            Event event = edgeEventList.get(i);
            if (event.getEventType() == Event.EventType.AFib) {
                count++;
            }
        }
        return count;
    }

    /**
     * 判断当前的心搏事件和前一个点是否是连续的。 通过时间戳可以判断。
     * timeDiff > 0 且 timeDiff < 120000毫秒 就可以认为是连续的。
     */
    public static boolean isContinuous(Event pre, Event current) {
        if (pre == null || current == null) {
            throw new RuntimeException("can not compare a null data");
        }

        // The gap runs from the previous event's end to the current one's start. For example, an
        // end of 1000 and a start of 61000 give 60000, which is continuous, while an equal or
        // earlier start gives a non-positive gap and breaks the group. Any exception while reading
        // the times is treated as a break.
        long timeDiff;
        try {
            long preTimeLong = pre.getEndTime();
            long currentTimeLong = current.getStartTime();
            timeDiff = currentTimeLong - preTimeLong;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        if (0 < timeDiff && timeDiff < 120000L) {
            return true;
        } else {
            return false;
        }
    }


    // 把多个检测到是afib中的事件合并成一个新的Event。
    public final Event mergeEvents(List<Event> edgeEventList, Event.Tag eventTag) {
        Event mergedEvent = new Event();
        mergedEvent.eventType = Event.EventType.AFib;
        mergedEvent.device = edgeEventList.get(0).device;
        // start事件从第一个afib事件开始合并，其他事件合并全部数据
        if (eventTag == Event.Tag.Start) {
            // For Start, windows before the first AFib window are skipped, so U, A, U, A merges
            // only the last three windows' samples. At least one AFib event with samples is
            // needed, or reading the first merged sample below throws.
            boolean added = false;
            for (int i = 0; i < edgeEventList.size(); i++) {
                if (!added) {
                    Event singleLastEvent = edgeEventList.get(i);
                    if (singleLastEvent.eventType == Event.EventType.AFib) {
                        added = true;
                        mergedEvent.dataList.addAll(edgeEventList.get(i).dataList);
                    }
                } else {
                    mergedEvent.dataList.addAll(edgeEventList.get(i).dataList);
                }
            }
        } else {
            for (int i = 0; i < edgeEventList.size(); i++) {
                mergedEvent.dataList.addAll(edgeEventList.get(i).dataList);
            }
        }
        mergedEvent.eventTag = eventTag;
        // Start and end times come from the first and last merged samples, which relies on the
        // events being in time order, as judgeEdgeEvent's continuity check keeps them.
        mergedEvent.startTime = (Long) mergedEvent.dataList.get(0).getData(DataType.DataKey.time);
        mergedEvent.flash = flash;
        mergedEvent.endTime = (Long) mergedEvent.dataList.get(mergedEvent.dataList.size() - 1).getData(DataType.DataKey.time);
        return mergedEvent;
    }


    /**
     * Passed to every EventHandler log call and copied onto merged events.
     */
    public boolean flash;


    /**
     * Clears only the pending group and the continuity reference; an open episode's started flag
     * and id are not touched.
     */
    public void reset() {
        clearEdgeEvents();
        preEdgeEvent = null;
    }

    public AfibEventJudge(boolean mFlash) {
        flash = mFlash;
    }
}
