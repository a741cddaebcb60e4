/*
 * Lists the supported device models, each tagged with the DiscoveryKind used to find it. It also
 * maps a model to the type string that other classes match on, such as
 * DirectBleDeviceManager.startScan.
 */
package com.ellelor.communication.manager;

public enum DiscoveryTypeEnum {
	/**
	 * NULL is tagged MIX and has no case in getType, so it maps to the empty string, as BP3M does.
	 */
	NULL(DiscoveryUtil.DiscoveryKind.MIX), 

	/*-------------AM系列-------------------*/
    AM3(DiscoveryUtil.DiscoveryKind.BLE), AM3S(DiscoveryUtil.DiscoveryKind.BLE), AM4(DiscoveryUtil.DiscoveryKind.BLE),

    /**
     * OTHER is shared with KD5811BT and BG5A, which are the types DirectBleDeviceManager.startScan
     * handles together with AM6.
     */
    AM5(DiscoveryUtil.DiscoveryKind.OTHER), AM6(DiscoveryUtil.DiscoveryKind.OTHER),

	/*-------------HS系列-------------------*/
	HS2(DiscoveryUtil.DiscoveryKind.BLE), HS2S(DiscoveryUtil.DiscoveryKind.BLE), HS2SPRO(DiscoveryUtil.DiscoveryKind.BLE), HS3(DiscoveryUtil.DiscoveryKind.BT), HS4(DiscoveryUtil.DiscoveryKind.BLE), HS4S(DiscoveryUtil.DiscoveryKind.BLE_IF_SUPPORT), HS5_WIFI(DiscoveryUtil.DiscoveryKind.WIFI), HS5_BT(
			DiscoveryUtil.DiscoveryKind.BT),

	/*------------BP系列-------------------*/
	BP3M(DiscoveryUtil.DiscoveryKind.USB), BP3L(DiscoveryUtil.DiscoveryKind.BLE), BP5(DiscoveryUtil.DiscoveryKind.BT), BP5S(DiscoveryUtil.DiscoveryKind.BLE), BP7(DiscoveryUtil.DiscoveryKind.BT), BP7S(DiscoveryUtil.DiscoveryKind.BLE_IF_SUPPORT), BP550BT(DiscoveryUtil.DiscoveryKind.BLE), KD5811BT(DiscoveryUtil.DiscoveryKind.OTHER),

	/*-------------ABPM-----------------------*/
	ABPM(DiscoveryUtil.DiscoveryKind.BLE),

	/*-----------血糖系列-------------------*/
	BG1S(DiscoveryUtil.DiscoveryKind.BLE), BG1A(DiscoveryUtil.DiscoveryKind.BLE), BG5(DiscoveryUtil.DiscoveryKind.BT), BG5S(DiscoveryUtil.DiscoveryKind.BLE), BG5A(DiscoveryUtil.DiscoveryKind.OTHER),

	/*-----------血氧系列-------------------*/
	PO1(DiscoveryUtil.DiscoveryKind.BLE), PO3(DiscoveryUtil.DiscoveryKind.BLE),

	/*-----------ECG系列-------------------*/
	ECG3(DiscoveryUtil.DiscoveryKind.BLE), ECG3USB(DiscoveryUtil.DiscoveryKind.USB),

	/*-----------其他-------------------*/
	FDIR_V3(DiscoveryUtil.DiscoveryKind.BLE),

	/**
	 * KD926 and KD723 are BLE models whose type strings add a hyphen: "KD-926" and "KD-723".
	 */
	KD926(DiscoveryUtil.DiscoveryKind.BLE), KD723(DiscoveryUtil.DiscoveryKind.BLE),

	TS28B(DiscoveryUtil.DiscoveryKind.BLE),  NT13B(DiscoveryUtil.DiscoveryKind.BLE),

	PT3SBT(DiscoveryUtil.DiscoveryKind.BLE),

	/**
	 * Every C-prefixed model is found over BLE and maps to its own name.
	 */
	CBP(DiscoveryUtil.DiscoveryKind.BLE), CBG(DiscoveryUtil.DiscoveryKind.BLE), CPO(DiscoveryUtil.DiscoveryKind.BLE), CHS(DiscoveryUtil.DiscoveryKind.BLE), CBS(DiscoveryUtil.DiscoveryKind.BLE);
	

	/**
	 * Package-visible and read directly. It is set once in the constructor from each constant's
	 * argument; for example HS3 is BT, HS4S BLE_IF_SUPPORT and ECG3USB USB.
	 */
	DiscoveryUtil.DiscoveryKind transport;

	DiscoveryTypeEnum(DiscoveryUtil.DiscoveryKind kind) {
		transport = kind;
	}

	/**
	 * Uses only the argument and ignores the constant it is called on. A null argument throws from
	 * the switch. The returned strings are the type names that DirectBleDeviceManager.startScan
	 * switches on, for example "KD-5811BT".
	 */
	public String getType(DiscoveryTypeEnum model) {
		// Stays empty for any constant without a case, which is NULL and BP3M.
		String type = "";
		switch (model) {
		case AM3:
			type = "AM3";
			break;

		case AM3S:
			type = "AM3S";
			break;

		case AM4:
			type = "AM4";
			break;

		case AM5:
			type = "AM5";
			break;

		case AM6:
			type = "AM6";
			break;

		case HS2:
			type = "HS2";
			break;

		case HS2S:
			type = "HS2S";
			break;

		// Several strings differ from the constant name: HS2SPRO gives "HS2S Pro", BP550BT
		// "KN-550BT", ABPM "ABP100", ECG3USB "ECGUSB" and FDIR_V3 "FDIR-V3".
		case HS2SPRO:
			type = "HS2S Pro";
			break;

		case HS3:
			type = "HS3";
			break;

		case HS4:
			type = "HS4";
			break;

		case HS4S:
			type = "HS4S";
			break;

		// Both HS5 constants give "HS5", so the string alone does not say whether the device came
		// over Wi-Fi or classic Bluetooth; only the constant's transport does.
		case HS5_WIFI:
		case HS5_BT:
			type = "HS5";
			break;

		case KD926:
			type = "KD-926";
			break;

		case BP3L:
			type = "BP3L";
			break;

		case BP5:
			type = "BP5";
			break;

		case BP5S:
			type = "BP5S";
			break;

		case BP7:
			type = "BP7";
			break;

		case BP7S:
			type = "BP7S";
			break;

		// This string is also what DirectBleDeviceManager looks for in advertised names to read
		// the device color.
		case KD5811BT:
			type = "KD-5811BT";
			break;

		case BP550BT:
			type = "KN-550BT";
			break;

		case NT13B:
			type = "NT13B";
			break;

		case KD723:
			type = "KD-723";
			break;

		case TS28B:
			type = "TS28B";
			break;

		case FDIR_V3:
			type = "FDIR-V3";
			break;

		case ABPM:
			type = "ABP100";
			break;

		case BG1S:
			type = "BG1S";
			break;

		case BG1A:
			type = "BG1A";
			break;

		case BG5:
			type = "BG5";
			break;

		case BG5S:
			type = "BG5S";
			break;

		// BG5A, like KD-5811BT and AM6, is a string startScan accepts.
		case BG5A:
			type = "BG5A";
			break;

		case PO1:
			type = "PO1";
			break;

		case PO3:
			type = "PO3";
			break;

		case ECG3:
			type = "ECG3";
			break;

		case ECG3USB:
			type = "ECGUSB";
			break;

		case PT3SBT:
			type = "PT3SBT";
			break;

		case CBP:
			type = "CBP";
			break;

		case CBG:
			type = "CBG";
			break;

		case CPO:
			type = "CPO";
			break;

		case CHS:
			type = "CHS";
			break;

		case CBS:
			type = "CBS";
			break;

		default:
			break;
		}

		return type;
	}
}
