/*
 * Holds the process-wide listener lists for every callback group and routes dispatch onto the
 * Android main thread. The static dispatchers in this package call getInstance, fetch a copied
 * list through a getter inside a Runnable, and pass that Runnable to runOnMainThread, which runs
 * it at once on the main thread and posts it to mainHandler from any other. The add and remove
 * methods edit the live ArrayLists directly with no locking or duplicate check. The getters hand
 * out copies, so a listener can change registration during dispatch without disturbing the loop in
 * progress.
 */
package com.brirotro.sdk.callback4;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public final class CallbackRegistry {
    /**
     * Created lazily by getInstance and not reset anywhere here, so listeners stay registered for
     * the life of the process unless removed; registering on a separately constructed registry
     * reaches no dispatcher, since they all read this one.
     */
    public static CallbackRegistry instance;
    /**
     * Each list keeps listeners in registration order, which is the order callbacks reach them;
     * field names do not always match the listener type, so pair each list with its add, get and
     * remove methods by the field they touch.
     */
    public List<ConnectBroadcaster.ConnectListener> connectListeners;
    public List<ConnectionStatusReporter.StatusListener> dataListeners;
    public List<DeviceBroadcaster.DeviceListener> deviceListeners;
    public List<EventBroadcaster.EventListener> eventListeners;
    public List<FirmwareBroadcaster.FirmwareListener> firmwareListeners;
    public List<HealthDataCallbacks.ActivityListener> activityListeners;
    public List<DeviceStatusBus.InfoListener> infoListeners;
    public List<ModeBroadcaster.ModeListener> bindListeners;
    public List<ControlBus.LogListener> logListeners;
    public List<SignalBroadcaster.SignalListener> otaListeners;
    public List<BooleanResultCallbacks.ResultListener> resultListeners;
    public List<HealthDataCallbacks.ProtocolListener> protocolListeners;
    public List<DeviceDataCallbacks.DeviceDataListener> recordListeners;
    public List<ScanCallbacks.ScanListener2> scanListeners;
    public List<HealthDataCallbacks.SyncListener> syncListeners;
    public List<DeviceEventCallbacks.DeviceEventListener> settingListeners;
    public List<SessionBroadcaster.SessionListener> sessionListeners;
    public List<TypedEventBroadcaster.TypedListener> readListeners;
    public List<MeasureReplyBroadcaster.MeasureReplyListener> writeListeners;
    public List<AlarmBroadcaster.AlarmListener> alarmListeners;
    public List<UserBroadcaster.UserListener> userListeners;
    public List<TrendCallbacks.TrendListener> trendListeners;
    public List<SimpleResultCallbacks.SimpleResultListener> simpleResultListeners;
    public List<ReminderBroadcaster.ReminderListener> reminderListeners;
    public List<DataBroadcaster.DataListener2> scanResultListeners;

    /**
     * Bound to the main looper at construction, so it posts to the main thread whichever thread
     * constructs the registry.
     */
    public Handler mainHandler;

    /**
     * Every list starts empty here, so getters never return null and a dispatch with no registered
     * listeners simply calls nobody.
     */
    public CallbackRegistry(){
        this.scanListeners = new ArrayList<>();
        this.dataListeners = new ArrayList<>();
        this.connectListeners = new ArrayList<>();
        this.deviceListeners = new ArrayList<>();
        this.simpleResultListeners = new ArrayList<>();
        this.eventListeners = new ArrayList<>();
        this.otaListeners = new ArrayList<>();
        this.readListeners = new ArrayList<>();
        this.writeListeners = new ArrayList<>();
        this.firmwareListeners = new ArrayList<>();
        this.logListeners = new ArrayList<>();
        this.settingListeners = new ArrayList<>();
        this.alarmListeners = new ArrayList<>();
        this.syncListeners = new ArrayList<>();
        this.activityListeners = new ArrayList<>();
        this.protocolListeners = new ArrayList<>();
        this.resultListeners = new ArrayList<>();
        this.infoListeners = new ArrayList<>();
        this.recordListeners = new ArrayList<>();
        this.sessionListeners = new ArrayList<>();
        this.userListeners = new ArrayList<>();
        this.trendListeners = new ArrayList<>();
        this.reminderListeners = new ArrayList<>();
        this.bindListeners = new ArrayList<>();
        this.scanResultListeners = new ArrayList<>();
        this.mainHandler = new Handler(Looper.getMainLooper());
    }

    /**
     * synchronized makes concurrent first calls create only one instance; later calls return the
     * stored one.
     */
    public static synchronized CallbackRegistry getInstance() {
        if (instance == null) {
            instance = new CallbackRegistry();
        }
        return instance;
    }

    /**
     * Removes the first element equal to the argument; an unregistered listener is ignored, and a
     * listener added twice needs two removals to be fully unregistered.
     */
    public void removeSessionListener(SessionBroadcaster.SessionListener sessionListener){
        this.sessionListeners.remove(sessionListener);
    }

    /**
     * Copies rather than exposing the live list: if listener A removes listener B while handling
     * an event, B still receives that event from the copy but not the next one.
     */
    public List<TypedEventBroadcaster.TypedListener> getReadListeners() {
        List<TypedEventBroadcaster.TypedListener> list = new ArrayList<>();
        list.addAll(this.readListeners);

        return list;
    }

    /**
     * Each getter follows this pattern and returns a new ArrayList on every call, so the caller
     * may keep or change the result without touching registration.
     */
    public List<DeviceBroadcaster.DeviceListener> getDeviceListeners() {
        List<DeviceBroadcaster.DeviceListener> list = new ArrayList<>();
        list.addAll(this.deviceListeners);
        return list;
    }

    /**
     * The write methods work on writeListeners, typed
     * MeasureReplyBroadcaster.MeasureReplyListener.
     */
    public List<MeasureReplyBroadcaster.MeasureReplyListener> getWriteListeners() {
        List<MeasureReplyBroadcaster.MeasureReplyListener> list = new ArrayList<>();
        list.addAll(this.writeListeners);
        return list;
    }

    public List<ConnectionStatusReporter.StatusListener> getDataListeners() {
        List<ConnectionStatusReporter.StatusListener> list = new ArrayList<>();
        list.addAll(this.dataListeners);

        return list;
    }

    public List<ControlBus.LogListener> getLogListeners() {
        List<ControlBus.LogListener> list = new ArrayList<>();
        list.addAll(this.logListeners);
        return list;
    }

    public List<SignalBroadcaster.SignalListener> getOtaListeners() {
        List<SignalBroadcaster.SignalListener> list = new ArrayList<>();
        list.addAll(this.otaListeners);
        return list;
    }

    /**
     * Returns a fresh list even when no session listener is registered, so callers can iterate
     * without a null check.
     */
    public List<SessionBroadcaster.SessionListener> getSessionListeners()
    {
        List<SessionBroadcaster.SessionListener> list = new ArrayList<>();
        list.addAll(this.sessionListeners);
        return list;
    }

    /**
     * The bind methods work on bindListeners, which holds ModeBroadcaster.ModeListener entries.
     */
    public List<ModeBroadcaster.ModeListener> getBindListeners()
    {
        List<ModeBroadcaster.ModeListener> list = new ArrayList<>();
        list.addAll(this.bindListeners);
        return list;
    }

    /**
     * The scan-result methods use scanResultListeners, a list separate from scanListeners;
     * registering in one does not register in the other.
     */
    public List<DataBroadcaster.DataListener2> getScanResultListeners()
    {
        List<DataBroadcaster.DataListener2> list = new ArrayList<>();
        list.addAll(this.scanResultListeners);
        return list;
    }

    public List<DeviceStatusBus.InfoListener> getInfoListeners()
    {
        List<DeviceStatusBus.InfoListener> list = new ArrayList<>();
        list.addAll(this.infoListeners);
        return list;
    }

    /**
     * The settings methods work on the field named settingListeners.
     */
    public List<DeviceEventCallbacks.DeviceEventListener> getSettingsListeners()
    {
        List<DeviceEventCallbacks.DeviceEventListener> list = new ArrayList<>();
        list.addAll(this.settingListeners);
        return list;
    }

    public List<ReminderBroadcaster.ReminderListener> getReminderListeners()
    {
        List<ReminderBroadcaster.ReminderListener> list = new ArrayList<>();
        list.addAll(this.reminderListeners);
        return list;
    }

    public List<UserBroadcaster.UserListener> getUserListeners() {
        List<UserBroadcaster.UserListener> list = new ArrayList<>();
        list.addAll(this.userListeners);
        return list;
    }

    public List<AlarmBroadcaster.AlarmListener> getAlarmListeners() {
        List<AlarmBroadcaster.AlarmListener> list = new ArrayList<>();
        list.addAll(this.alarmListeners);
        return list;
    }

    /**
     * DeviceDataCallbacks.notifyDataReceived reads this copy; registration goes through
     * addRecordListener.
     */
    public List<DeviceDataCallbacks.DeviceDataListener> getRecordListeners() {
        List<DeviceDataCallbacks.DeviceDataListener> list = new ArrayList<>();
        list.addAll(this.recordListeners);
        return list;
    }

    /**
     * Read by BooleanResultCallbacks.notifyResult inside its Runnable, so the copy reflects
     * registrations at the moment the main thread runs it.
     */
    public List<BooleanResultCallbacks.ResultListener> getResultListeners() {
        List<BooleanResultCallbacks.ResultListener> list = new ArrayList<>();
        list.addAll(this.resultListeners);
        return list;
    }

    /**
     * Copied by each ScanCallbacks dispatcher; a listener added between notifyScanStarted and
     * notifyScanFinished receives only the events dispatched after it joins.
     */
    public List<ScanCallbacks.ScanListener2> getScanListeners() {

        List<ScanCallbacks.ScanListener2> list = new ArrayList<>();
        list.addAll(this.scanListeners);
        return list;
    }

    /**
     * Copying here means a connect listener that registers another during a callback does not
     * trigger ConcurrentModificationException in the dispatch loop.
     */
    public List<ConnectBroadcaster.ConnectListener> getConnectListeners()
    {
        List<ConnectBroadcaster.ConnectListener> list = new ArrayList<>();
        list.addAll(this.connectListeners);
        return list;
    }

    /**
     * Used by the four activity dispatchers in HealthDataCallbacks.
     */
    public List<HealthDataCallbacks.ActivityListener> getActivityListeners() {
        List<HealthDataCallbacks.ActivityListener> list = new ArrayList<>();
        list.addAll(this.activityListeners);

        return list;
    }

    /**
     * Used by the protocol dispatchers, which set Protocol.isRunning before this copy is taken.
     */
    public List<HealthDataCallbacks.ProtocolListener> getProtocolListeners() {
        List<HealthDataCallbacks.ProtocolListener> list = new ArrayList<>();
        list.addAll(this.protocolListeners);

        return list;
    }

    /**
     * Shared by every sync dispatcher, from start and progress through the four data callbacks to
     * stop, success and failure.
     */
    public List<HealthDataCallbacks.SyncListener> getSyncListeners() {

        List<HealthDataCallbacks.SyncListener> list = new ArrayList<>();
        list.addAll(this.syncListeners);

        return list;
    }

    /**
     * Read by every TrendCallbacks dispatcher.
     */
    public List<TrendCallbacks.TrendListener> getTrendListeners() {
        List<TrendCallbacks.TrendListener> list = new ArrayList<>();
        list.addAll(this.trendListeners);

        return list;
    }

    /**
     * Read by SimpleResultCallbacks.notifySuccess and notifyFailed.
     */
    public List<SimpleResultCallbacks.SimpleResultListener> getSimpleResultListeners() {
        List<SimpleResultCallbacks.SimpleResultListener> list = new ArrayList<>();
        list.addAll(this.simpleResultListeners);
        return list;
    }

    /**
     * Runs inline when the caller is on the main looper, so listeners finish before this returns;
     * otherwise it posts and returns at once. Because of this split a main-thread call can
     * overtake earlier posts: a notifySyncStart still queued from a background thread is delivered
     * after a notifySyncSuccess made directly on the main thread.
     */
    public void runOnMainThread(Runnable runnable) {
        // Looper.myLooper is null on a thread without a looper, which compares unequal and takes
        // the posting branch.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            mainHandler.post(runnable);
        }
    }

    /**
     * The history methods work on eventListeners; no field is named for history.
     */
    public List<EventBroadcaster.EventListener> getHistoryListeners()
    {
        List<EventBroadcaster.EventListener> list = new ArrayList<>();
        list.addAll(this.eventListeners);
        return list;
    }

    /**
     * ArrayList.remove compares with equals, so a listener overriding equals may remove a
     * different but equal registration.
     */
    public void removeFirmwareListener(FirmwareBroadcaster.FirmwareListener firmwareListener) {
        this.firmwareListeners.remove(firmwareListener);
    }

    public void removeHistoryListener(EventBroadcaster.EventListener eventListener )
    {
        this.eventListeners.remove(eventListener);
    }

    public void removeReadListener(TypedEventBroadcaster.TypedListener readListener) {
        this.readListeners.remove(readListener);
    }
    public void removeDeviceListener(DeviceBroadcaster.DeviceListener deviceListener) {
        this.deviceListeners.remove(deviceListener);
    }

    public void removeWriteListener(MeasureReplyBroadcaster.MeasureReplyListener writeListener) {
        this.writeListeners.remove(writeListener);
    }
    /**
     * The boolean from remove is discarded, so callers cannot tell whether the listener was
     * registered.
     */
    public void removeDataListener(ConnectionStatusReporter.StatusListener dataListener) {
        this.dataListeners.remove(dataListener);
    }

    public void removeLogListener(ControlBus.LogListener logListener) {
        this.logListeners.remove(logListener);
    }

    public void removeOtaListener(SignalBroadcaster.SignalListener otaListener) {
        this.otaListeners.remove(otaListener);
    }

    public void removeBindListener(ModeBroadcaster.ModeListener bindListener) {
        this.bindListeners.remove(bindListener);
    }

    public void removeScanResultListener(DataBroadcaster.DataListener2 scanResultListener) {
        this.scanResultListeners.remove(scanResultListener);
    }

    public void removeInfoListener(DeviceStatusBus.InfoListener infoListener) {
        this.infoListeners.remove(infoListener);
    }

    public void removeSettingsListener(DeviceEventCallbacks.DeviceEventListener settingsListener) {
        this.settingListeners.remove(settingsListener);
    }

    public void removeReminderListener(ReminderBroadcaster.ReminderListener reminderListener) {
        this.reminderListeners.remove(reminderListener);
    }

    public void removeUserListener(UserBroadcaster.UserListener userListener) {
        this.userListeners.remove(userListener);
    }

    public void removeAlarmListener(AlarmBroadcaster.AlarmListener alarmListener) {
        this.alarmListeners.remove(alarmListener);
    }

    public void removeRecordListener(DeviceDataCallbacks.DeviceDataListener recordListener) {
        this.recordListeners.remove(recordListener);
    }

    public void removeResultListener(BooleanResultCallbacks.ResultListener resultListener) {
        this.resultListeners.remove(resultListener);
    }

    public void removeScanListener(ScanCallbacks.ScanListener2 scanListener) {
        this.scanListeners.remove(scanListener);
    }

    public void removeConnectListener(ConnectBroadcaster.ConnectListener connectListener) {
        this.connectListeners.remove(connectListener);
    }

    //Activity
    public void removeActivityListener(HealthDataCallbacks.ActivityListener activityListener) {
        this.activityListeners.remove(activityListener);
    }

    //Protocol
    public void removeProtocolListener(HealthDataCallbacks.ProtocolListener protocolListener) {
        this.protocolListeners.remove(protocolListener);
    }

    /**
     * Events already posted but not yet run will not reach a removed listener, because each
     * Runnable copies the list only when it runs; only a loop already executing keeps it.
     */
    public void removeSyncListener(HealthDataCallbacks.SyncListener syncListener) {
        this.syncListeners.remove(syncListener);
    }

    public void removeTrendListener(TrendCallbacks.TrendListener trendListener) {
        this.trendListeners.remove(trendListener);
    }

    public void removeSimpleResultListener(SimpleResultCallbacks.SimpleResultListener simpleResultListener) {
        this.simpleResultListeners.remove(simpleResultListener);
    }

    public List<FirmwareBroadcaster.FirmwareListener> getFirmwareListeners() {
        List<FirmwareBroadcaster.FirmwareListener> list = new ArrayList<>();
        list.addAll(this.firmwareListeners);

        return list;
    }

    /**
     * Appends without a duplicate check: adding the same listener twice makes it receive each
     * firmware event twice, and one removeFirmwareListener leaves one copy registered.
     */
    public void addFirmwareListener(FirmwareBroadcaster.FirmwareListener firmwareListener) {
        this.firmwareListeners.add(firmwareListener);
    }

    /**
     * Stores into eventListeners, the list returned by getHistoryListeners.
     */
    public void addHistoryListener(EventBroadcaster.EventListener eventListener)
    {
        this.eventListeners.add(eventListener);
    }

    public void addReadListener(TypedEventBroadcaster.TypedListener readListener) {
        this.readListeners.add(readListener);
    }

    public void addDeviceListener(DeviceBroadcaster.DeviceListener deviceListener) {
        this.deviceListeners.add(deviceListener);
    }

    public void addWriteListener(MeasureReplyBroadcaster.MeasureReplyListener writeListener) {
        this.writeListeners.add(writeListener);
    }

    public void addDataListener(ConnectionStatusReporter.StatusListener dataListener) {
        this.dataListeners.add(dataListener);
    }

    public void addLogListener(ControlBus.LogListener logListener) {
        this.logListeners.add(logListener);
    }

    public void addOtaListener(SignalBroadcaster.SignalListener otaListener) {
        this.otaListeners.add(otaListener);
    }

    public void addBindListener(ModeBroadcaster.ModeListener bindListener) {
        this.bindListeners.add(bindListener);
    }

    public void addScanResultListener(DataBroadcaster.DataListener2 scanResultListener) {
        this.scanResultListeners.add(scanResultListener);
    }

    public void addInfoListener(DeviceStatusBus.InfoListener infoListener) {
        this.infoListeners.add(infoListener);
    }

    public void addSettingsListener(DeviceEventCallbacks.DeviceEventListener settingsListener) {
        this.settingListeners.add(settingsListener);
    }

    public void addReminderListener(ReminderBroadcaster.ReminderListener reminderListener) {
        this.reminderListeners.add(reminderListener);
    }
    public void addUserListener(UserBroadcaster.UserListener userListener) {
        this.userListeners.add(userListener);
    }

    public void addAlarmListener(AlarmBroadcaster.AlarmListener alarmListener) {
        this.alarmListeners.add(alarmListener);
    }
    public void addRecordListener(DeviceDataCallbacks.DeviceDataListener recordListener) {
        this.recordListeners.add(recordListener);
    }
    /**
     * A listener registered here receives every later notifyResult call, true or false, until
     * removed.
     */
    public void addResultListener(BooleanResultCallbacks.ResultListener resultListener) {
        this.resultListeners.add(resultListener);
    }

    /**
     * Adding from inside a scan callback takes effect for the next dispatched event, not the
     * current loop.
     */
    public void addScanListener(ScanCallbacks.ScanListener2 scanListener) {
        this.scanListeners.add(scanListener);
    }

    public void addConnectListener(ConnectBroadcaster.ConnectListener connectListener) {
        this.connectListeners.add(connectListener);
    }

    //Activity
    public void addActivityListener(HealthDataCallbacks.ActivityListener activityListener) {
        this.activityListeners.add(activityListener);
    }

    //Protocol
    public void addProtocolListener(HealthDataCallbacks.ProtocolListener protocolListener) {
        this.protocolListeners.add(protocolListener);
    }

    //Sync
    public void addSyncListener(HealthDataCallbacks.SyncListener syncListener) {
        this.syncListeners.add(syncListener);
    }

    /**
     * Trend listeners receive all seven TrendListener callbacks from TrendCallbacks once added.
     */
    public void addTrendListener(TrendCallbacks.TrendListener trendListener) {
        this.trendListeners.add(trendListener);
    }

    /**
     * Registration order decides call order for notifySuccess and notifyFailed.
     */
    public void addSimpleResultListener(SimpleResultCallbacks.SimpleResultListener simpleResultListener) {
        this.simpleResultListeners.add(simpleResultListener);
    }
    //Session
    public void addSessionListener(SessionBroadcaster.SessionListener sessionListener) {
        // Appended at the end, so it is called after every session listener registered before it.
        this.sessionListeners.add(sessionListener);
    }
}
