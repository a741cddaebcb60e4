package com.quasanix.android.fw_update;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

class DeviceParameterRepository {
	private FWParameterReader parameterReader = null;

	public DeviceParameterRepository(FWParameterReader paramReader) {
		parameterReader = paramReader;
	}

	/**
	 * removes unnecessary zeros from version strings
	 *
	 * @param versionString the string to remove unnecessary "0"
	 * @return the cleaned up string
	 */
	private String removeUnusedZeroes(String versionString) {
		StringBuilder result = new StringBuilder();
		String[] parts = versionString.split("\\.");
		for (int i = 0; i < parts.length; i++) {
			result.append(parts[i].replaceAll("^0+(?!$)", ""));
			if (i != parts.length - 1) {
				result.append(".");
			}
		}
		return result.toString();
	}

	/**
	 * reads the device status and checks whether the device is on the charger (status 2)
	 *
	 * @return true if the device is on the charger, false otherwise
	 */
	public boolean isDeviceOnCharger() {
		CountDownLatch countDownLatch = new CountDownLatch(1);
		AtomicBoolean result = new AtomicBoolean();
		parameterReader.readDeviceStatus(new FWParameterListener() {
			@Override
			public void onReadSuccess(String value) {
				result.set(Integer.parseInt(value) == 2);
				countDownLatch.countDown();
			}

			@Override
			public void onReadFailure(int statusCode) {
				countDownLatch.countDown();
			}
		});
		try {
			countDownLatch.await();
		} catch (InterruptedException ie) {
			return false;
		}
		return result.get();
	}

	/**
	 * read the version string of the as7000 from device
	 *
	 * @return the as7000 version string
	 */
	public String readAs700Version() {
		CountDownLatch countDownLatch = new CountDownLatch(1);
		AtomicReference<String> result = new AtomicReference<>();
		parameterReader.readAS7000Version(new FWParameterListener() {
			@Override
			public void onReadSuccess(String value) {
				String version = value.substring(0, value.length()-1);
				result.set(removeUnusedZeroes(version));
				countDownLatch.countDown();
			}

			@Override
			public void onReadFailure(int statusCode) {
				countDownLatch.countDown();
			}
		});
		try {
			countDownLatch.await();
		} catch (InterruptedException ie) {
			return null;
		}
		return result.get();
	}

	/**
	 * read the version string from device
	 *
	 * @return the BLE version string
	 */
	public String readBLEVersion() {
		CountDownLatch countDownLatch = new CountDownLatch(1);
		AtomicReference<String> result = new AtomicReference<>();
		parameterReader.readBLEVersion(new FWParameterListener() {
			@Override
			public void onReadSuccess(String value) {
				String version = value.substring(0, value.length()-1);
				result.set(removeUnusedZeroes(version));
				countDownLatch.countDown();
			}

			@Override
			public void onReadFailure(int statusCode) {
				countDownLatch.countDown();
			}
		});
		try {
			countDownLatch.await();
		} catch (InterruptedException ie) {
			return null;
		}
		return result.get();
	}

	/**
	 * read the hardware version string from device (last character removed)
	 *
	 * @return the hardware version string
	 */
	public String readHWVersion() {
		CountDownLatch countDownLatch = new CountDownLatch(1);
		AtomicReference<String> result = new AtomicReference<>();
		parameterReader.readHWVersion(new FWParameterListener() {
			@Override
			public void onReadSuccess(String value) {
				result.set(value.substring(0, value.length()-1));
				countDownLatch.countDown();
			}

			@Override
			public void onReadFailure(int statusCode) {
				countDownLatch.countDown();
			}
		});
		try {
			countDownLatch.await();
		} catch (InterruptedException ie) {
			return null;
		}
		return result.get();
	}

	/**
	 * read the m4 version string from device
	 *
	 * @return the M4 version string
	 */
	public String readM4Version() {
		CountDownLatch countDownLatch = new CountDownLatch(1);
		AtomicReference<String> result = new AtomicReference<>();
		parameterReader.readM4Version(new FWParameterListener() {
			@Override
			public void onReadSuccess(String value) {
				String version = value.substring(0, value.length()-1);
				result.set(removeUnusedZeroes(version));
				countDownLatch.countDown();
			}

			@Override
			public void onReadFailure(int statusCode) {
				countDownLatch.countDown();
			}
		});
		try {
			countDownLatch.await();
		} catch (InterruptedException ie) {
			return null;
		}
		return result.get();
	}
}
