/*
 * Controls one scale connection through an instruction set and a command cache, both built in the
 * constructor from the same mac and type; the cache is registered in the manager's map by mac.
 * Offline data requests go to the cache through executeCommands, and their listener asks the
 * instruction set for the stored record count. After destroy clears the instruction set, requests
 * report an invalid-state error instead.
 */
package com.ellelor.communication.control;

import android.content.Context;

import com.ellelor.communication.base.comm.BaseComm;
import com.ellelor.communication.base.comm.BaseCommCallback;
import com.ellelor.communication.commandcache.CommandCacheControl;
import com.ellelor.communication.commandcache.CommandCacheInterface;
import com.ellelor.communication.ins.Hs3InsSet;
import com.ellelor.communication.ins.InsCallback;
import com.ellelor.communication.manager.iHealthDevicesManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class Hs3Control implements DeviceControl {
	private String deviceType;
	private BaseComm comm;
	private Hs3InsSet insSet;
	private String currentMac;
	private InsCallback callback;
	private CommandCacheControl commandCache;

	@Override
	public void init() {
		insSet.createChannel();
	}

	@Override
	@Deprecated
	public void destroy() {
		if (insSet != null) {
			insSet.destroy();
			insSet = null;
		}
	}

	@Override
	public void disconnect() {
		comm.disconnect();
	}

	private void notifyInvalidState() {
		JSONObject object = new JSONObject();
		try {
			// The report carries error_num 101 under the error_hs action. A JSON failure is only
			// printed, and the notification still goes out.
			object.put("error_num", 101);
			object.put("error_description", "Invalid state.");

		} catch (JSONException e) {
			e.printStackTrace();
		}
		callback.onNotify(currentMac, deviceType, "error_hs", object.toString());
	}

	public Hs3Control(String packageName, BaseComm communication, Context appContext, String mac, String type,
			BaseCommCallback callback, InsCallback insCallback) {
		this.comm = communication;
		this.currentMac = mac;
		this.deviceType = type;
		this.callback = insCallback;
		this.insSet = new Hs3InsSet(packageName, this.comm, appContext, mac, type, callback, insCallback);

		// Passes error_hs as the cache's third argument, the same action name this controller uses
		// for its invalid-state reports.
		this.commandCache = new CommandCacheControl(mac, type, "error_hs");
		iHealthDevicesManager.getInstance().commandCacheControlMap.put(mac, commandCache);

	}

	/**
	 * Puts the main action first and the extra ones after it, then hands them over with a 50000
	 * value. For example, getOfflineData produces historical_data_hs, action_no_historical_data,
	 * error_hs.
	 */
	private void executeCommands(CommandCacheInterface listener, String action, String... actions) {
		List<String> actionList = new ArrayList<>(1);
		actionList.add(action);
		actionList.addAll(Arrays.asList(actions));
		commandCache.commandExecuteInsSet(actionList, 50000, listener);
	}

	/**
	 * 获取离线数据
	 *
	 */
	public void getOfflineData() {
		if (insSet != null) {
			executeCommands(new CommandCacheInterface() {
				@Override
				public void commandListener() {
					insSet.getOffLineDataNum();
				}
			}, "historical_data_hs", "action_no_historical_data", "error_hs");
		} else {
			notifyInvalidState();
		}
	}


	public static Hs3InsSet getInsSet(Hs3Control control) {
		return control.insSet;
	}

}
