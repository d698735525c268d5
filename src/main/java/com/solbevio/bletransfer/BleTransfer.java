/*
 * Drives one BLE device through a single shared instance and two servers. init posts an SDK
 * authorisation request and, when the reply code is 200, stores a bearer token and fetches the
 * Bluetooth adapter. connect then authorizes the device address with that token and opens a GATT
 * connection; once services are discovered, notifications on 07 and then 09 are switched on. The
 * bind, query and setting methods each start one read or write on a characteristic of the ff00
 * service, and the replies come back through mGattCallback into dealWithData. dealWithData
 * branches on the characteristic UUID and uses the boolean flags set by the public methods to
 * decide what a 09 or 0b reply means, reporting everything through the single OnDataCallListener.
 * A history read repeats on 06 until a final packet, after which the collected records go to the
 * listener and are uploaded.
 */
package com.solbevio.bletransfer;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * BLE Quinova Interface
 */
public class BleTransfer {
	private final static String TAG = "BleTransfer";
	/**
	 * Only a 09 reply of "00" while isBind is set raises this, and in the normal path the
	 * isWriteDate check further down the same dealWithData call clears it again at once.
	 */
	private boolean isWriteDate = false;  //是否需要下一步操作写入日期
	/**
	 * Set by bindDevice; the next 09 value clears it whatever it holds, and only that value is
	 * read as a bind reply.
	 */
	private boolean isBind = false;  //是否绑定设备

	private static BleTransfer instance = null;
	private Context mContext;

	/**
	 * Values kept in mConnectionState; they are separate from the BluetoothProfile constants that
	 * onConnectionStateChange receives.
	 */
	private static final int STATE_DISCONNECTED = 0;
	private static final int STATE_CONNECTING = 1;
	private static final int STATE_CONNECTED = 2;

	/**
	 * Double-checked creation: the outer test skips the lock once the instance exists, and the
	 * inner test stops two threads that both saw null from each building one.
	 */
	public static BleTransfer getInstance() {
		if (instance == null) {
			synchronized (BleTransfer.class) {
				if (instance == null) {
					instance = new BleTransfer();
				}
			}
		}
		return instance;
	}

	/**
	 * Set to STATE_CONNECTING by realConnect and to connected or disconnected by
	 * onConnectionStateChange.
	 */
	private int mConnectionState = STATE_DISCONNECTED;

	/**
	 * Every characteristic below is looked up under this one service; when discovery did not find
	 * it, each read, write and notification helper calls onDeviceNotSupport instead.
	 */
	private static final UUID SERVICE_UUID = UUID.fromString("0000ff00-0000-1000-8000-00805f9b34fb");
	/**
	 * Written with ENABLE_NOTIFICATION_VALUE on 07 and 09, so that the device itself starts
	 * sending notifications, not only the local stack accepting them.
	 */
	private static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

	/**
	 * Roles as the code uses them: 01 is read by getDeviceTime and written by setDeviceTime, 02
	 * read by getDeviceInfo, 03 by getProductInfo, 04 by getBatteryVol, 05 takes bind commands, 06
	 * carries history packets, 07 live records, 08 takes the medicinal type, 09 bind replies, 0a
	 * buzzer parameters, and 0b the status byte that gates unbinding and the two setters.
	 */
	private static final UUID CHAR_UUID01 = UUID.fromString("0000ff01-0000-1000-8000-00805f9b34fb");
	private static final UUID CHAR_UUID02 = UUID.fromString("0000ff02-0000-1000-8000-00805f9b34fb");
	private static final UUID CHAR_UUID03 = UUID.fromString("0000ff03-0000-1000-8000-00805f9b34fb");
	private static final UUID CHAR_UUID04 = UUID.fromString("0000ff04-0000-1000-8000-00805f9b34fb");
	private static final UUID CHAR_UUID05 = UUID.fromString("0000ff05-0000-1000-8000-00805f9b34fb");
	private static final UUID CHAR_UUID06 = UUID.fromString("0000ff06-0000-1000-8000-00805f9b34fb");
	private static final UUID CHAR_UUID07 = UUID.fromString("0000ff07-0000-1000-8000-00805f9b34fb");
	private static final UUID CHAR_UUID08 = UUID.fromString("0000ff08-0000-1000-8000-00805f9b34fb");
	private static final UUID CHAR_UUID09 = UUID.fromString("0000ff09-0000-1000-8000-00805f9b34fb");
	private static final UUID CHAR_UUID0a = UUID.fromString("0000ff0a-0000-1000-8000-00805f9b34fb");
	private static final UUID CHAR_UUID0b = UUID.fromString("0000ff0b-0000-1000-8000-00805f9b34fb");

	/**
	 * Set only by realInit; realConnect, disconnect and the read helpers treat null as not
	 * initialized.
	 */
	private BluetoothAdapter mBluetoothAdapter;
	/**
	 * Created by realConnect and reused there for a reconnect to the same address; close releases
	 * it and sets it back to null.
	 */
	private BluetoothGatt mBluetoothGatt;
	private BluetoothManager mBluetoothManager;
	/**
	 * Address of the last gatt that realConnect created, compared there to decide on reuse; close
	 * clears it.
	 */
	private String mBluetoothDeviceAddress;
	/**
	 * Filled only by an init reply with code 200; connect refuses to run while it is empty, and
	 * the device authorization and history upload send it in the Authorization header.
	 */
	private String token;

	/**
	 * Stores the context, then posts the SDK authorisation to the pool. token and the Bluetooth
	 * adapter are set up only when the server answers code 200. Listener callbacks from here run
	 * on a pool thread; a request that fails is reported with code -1 and the failure's text.
	 */
	public void init(final Context context, final String ally_key) {
		mContext = context;

		// The request runs on the pool, so init returns before the server answers and the caller
		// learns the outcome only through onSdkAuthcation.
		threadPool.execute(new Runnable() {
			@Override
			public void run() {
				try {

					URL url = new URL(UrlPath.sdkAuthcation);
					HttpURLConnection connection = (HttpURLConnection) url
							.openConnection();
					connection.setRequestMethod("POST");
					connection.setConnectTimeout(30 * 1000);
					connection.setReadTimeout(30 * 1000);
					connection.setDoOutput(true);
					connection.setDoInput(true);
					connection.setUseCaches(false);
					connection.setInstanceFollowRedirects(true);
					connection.setRequestProperty("Content-Type",
							"application/x-www-form-urlencoded");
					connection.connect();

					String packageName = mContext.getPackageName();

					// The two pairs are joined in HashMap iteration order, which is not fixed, so
					// ally_key may come first or last in the body.
					Map map = new HashMap<String, String>();
					map.put("ally_key", ally_key);
					map.put("package", packageName);
					String params = convertStringParamter(map);

					OutputStream out = connection.getOutputStream();
					// getBytes uses the platform default charset, which on Android is UTF-8.
					out.write(params.getBytes());
					out.flush();
					out.close();

					// On a non-200 HTTP status msg stays empty. The JSON parse then throws, and the
					// listener hears of it from the catch below, as of any other failure.
					String msg = "";
					int code = connection.getResponseCode();
					if (code == 200) {
						BufferedReader reader = new BufferedReader(
								new InputStreamReader(connection.getInputStream()));
						String line;
						while ((line = reader.readLine()) != null) {
							msg += line + "\n";
						}
						reader.close();
					}
					connection.disconnect();
					JSONObject result = new JSONObject(msg);
					int resultCode = result.getInt("code");
					// The listener hears every parsed reply, including a body code other than 200,
					// before any token is taken.
					if (null != listener) {
						listener.onSdkAuthcation(resultCode, result.getString("msg"));
					}
					// Any other body code leaves token as it was, so connect keeps refusing while
					// it is still empty.
					if (200 == resultCode) {
						JSONObject jsonObjectData = result.getJSONObject("data");
						token = jsonObjectData.getString("token");
						LogUtil.e(TAG, "token received");

						// The adapter is fetched here on the pool thread, after token has been
						// stored.
						realInit();

					}
				} catch (Exception e) {
					// Network errors, a non-JSON body and a missing code, msg, data or token key
					// all end here.
					LogUtil.d(TAG, "Exception：" + e);
					if (null != listener) {
						listener.onSdkAuthcation(-1, e.toString());
					}
				}
			}
		});

	}

	/**
	 * Fetches the BluetoothManager once and the adapter on every call. When the manager is null it
	 * returns before touching mBluetoothAdapter; when the adapter is null that null is stored and
	 * realConnect later refuses to run.
	 */
	public void realInit() {
		// Initializes Bluetooth adapter.
		if (mBluetoothManager == null) {
			mBluetoothManager = (BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE);
			if (mBluetoothManager == null) {
				LogUtil.e(TAG, "Unable to initialize BluetoothManager.");
				return;
			}
		}

		mBluetoothAdapter = mBluetoothManager.getAdapter();
		if (mBluetoothAdapter == null) {
			LogUtil.e(TAG, "Unable to obtain a BluetoothAdapter.");
			return;
		}
	}

	/**
	 * Authorizes the device address with the server, then connects to the device. As in init, a
	 * request that fails is reported with code -1.
	 */
	public void connect(final String address) {

		// This check catches, for example, a connect made before the server has answered init.
		if(TextUtils.isEmpty(token)){
			showMessage("请检查SDK授权ally_key");
			return;
		}

		// Kept for the history upload, which sends it as mac_code; it is stored even when this
		// authorization later fails.
		mMacAddress = address;
		threadPool.execute(new Runnable() {
			@Override
			public void run() {
				try {

					URL url = new URL(UrlPath.macAuthcation);
					HttpURLConnection connection = (HttpURLConnection) url
							.openConnection();
					connection.setRequestMethod("POST");
					connection.setConnectTimeout(30 * 1000);
					connection.setReadTimeout(30 * 1000);
					connection.setDoOutput(true);
					connection.setDoInput(true);
					connection.setUseCaches(false);
					connection.setInstanceFollowRedirects(true);
					connection.setRequestProperty("Content-Type",
							"application/x-www-form-urlencoded");
					// The token from init goes in as a bearer credential.
					connection.setRequestProperty("Authorization", "bearer " + token);
					connection.connect();

					// A single pair, so the field order of the form body does not matter here.
					Map map = new HashMap<String, String>();
					map.put("mac_code", address);
					String params = convertStringParamter(map);
					LogUtil.d(TAG, "params:" + params);

					OutputStream out = connection.getOutputStream();
					out.write(params.getBytes());
					out.flush();
					out.close();

					// As in init, a non-200 HTTP status leaves msg empty, so the JSON parse throws,
					// onDeviceAuthcation reports it from the catch and no connection is attempted.
					String msg = "";
					int code = connection.getResponseCode();
					if (code == 200) {
						BufferedReader reader = new BufferedReader(
								new InputStreamReader(connection.getInputStream()));
						String line;
						while ((line = reader.readLine()) != null) {
							msg += line + "\n";
						}
						reader.close();
					}
					connection.disconnect();
					LogUtil.d(TAG, "Result:" + msg);
					JSONObject result = new JSONObject(msg);
					int resultCode = result.getInt("code");
					if (null != listener) {
						listener.onDeviceAuthcation(resultCode, result.getString("msg"));
					}
					if (200 == resultCode) {
						// The data object is fetched but not used; a reply without it throws,
						// lands in the catch, and realConnect is not reached.
						result.getJSONObject("data");
						// Runs on the pool thread and its boolean result is dropped; progress is
						// reported only through mGattCallback. An invalid address makes
						// getRemoteDevice throw IllegalArgumentException, which the catch reports
						// as onDeviceAuthcation(-1, ...).
						realConnect(address);
					}
				} catch (Exception e) {
					LogUtil.d(TAG, "Exception：" + e);
					if (null != listener) {
						listener.onDeviceAuthcation(-1, e.toString());
					}
				}
			}
		});

	}

	/**
	 * Connects to the GATT server of the device with the given address.
	 * @param address bluetooth mac address of the device
	 * @return true if the connection was started
	 */
    public boolean realConnect(final String address) {
        // A null adapter means realInit has not succeeded, for instance because init never got
        // code 200.
        if (mBluetoothAdapter == null || address == null) {
            LogUtil.w(TAG, "BluetoothAdapter not initialized or unspecified address.");
            return false;
        }

        // Previously connected device.  Try to reconnect.
        if (mBluetoothDeviceAddress != null && address.equals(mBluetoothDeviceAddress)
                && mBluetoothGatt != null) {
            LogUtil.d(TAG, "Trying to use an existing mBluetoothGatt for connection.");
            // connect() on an existing gatt asks the stack to reconnect the same link; false is
            // passed straight back and the state is left as it was.
            if (mBluetoothGatt.connect()) {
                mConnectionState = STATE_CONNECTING;
                return true;
            } else {
                return false;
            }
        }

        final BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(address);
        if (device == null) {
            LogUtil.w(TAG, "Device not found.  Unable to connect.");
            return false;
        }
        // We want to directly connect to the device, so we are setting the autoConnect
        // parameter to false.
        mBluetoothGatt = device.connectGatt(mContext, false, mGattCallback);
        LogUtil.d(TAG,"mBluetoothGatt="+mBluetoothGatt);
        LogUtil.d(TAG,"Trying to create a new connection.");
        // The address is recorded only once a new gatt exists, so the reuse test above can match
        // only an address that got this far.
        mBluetoothDeviceAddress = address;
        mConnectionState = STATE_CONNECTING;
        return true;
    }

	/**
	 * 参数，key与value拼接
	 */
	public static String convertStringParamter(Map parameterMap) {
		// Builds key=value pairs joined by &, adding & only while another key remains: a map
		// holding only mac_code AA gives "mac_code=AA". A null value becomes an empty string, a
		// null map gives "", and a non-String key or value throws ClassCastException at its cast.
		StringBuffer parameterBuffer = new StringBuffer();
		if (parameterMap != null) {
			Iterator iterator = parameterMap.keySet().iterator();
			String key = null;
			String value = null;
			while (iterator.hasNext()) {
				key = (String) iterator.next();
				if (parameterMap.get(key) != null) {
					value = (String) parameterMap.get(key);
				} else {
					value = "";
				}

				parameterBuffer.append(key).append("=").append(value);
				if (iterator.hasNext()) {
					parameterBuffer.append("&");
				}
			}
		}
		return parameterBuffer.toString();
	}

	/**
	 * disconnect device
	 */
	public void disconnect() {
		if (mBluetoothAdapter == null || mBluetoothGatt == null) {
			LogUtil.w(TAG, "BluetoothAdapter not initialized");
			return;
		}
		mBluetoothGatt.disconnect();
	}

	/**
	 * close device connect
	 */
    public void close() {
        if (mBluetoothGatt == null) {
            return;
        }
        LogUtil.w(TAG, "mBluetoothGatt closed");
        mBluetoothDeviceAddress = null;
        mBluetoothGatt.close();
        mBluetoothGatt = null;
    }

	/**
	 * Only starts the read; the value arrives later in onCharacteristicRead and is parsed by
	 * dealWithData. The returned status is false when the stack refuses, for example while another
	 * GATT operation is pending, and it is only logged.
	 */
	private void readCharacteristic01() {
		if (mBluetoothAdapter == null || mBluetoothGatt == null) {
			showMessage("BluetoothAdapter not initialized");
			return;
		}

		BluetoothGattService RxService = mBluetoothGatt.getService(SERVICE_UUID);
		if (RxService == null) {
			showMessage("Rx service not found!");
			if (null != listener) {
				listener.onDeviceNotSupport();
			}
			return;
		}
		BluetoothGattCharacteristic RxChar = RxService
				.getCharacteristic(CHAR_UUID01);
		if (RxChar == null) {
			showMessage("Rx charateristic not found!");
			if (null != listener) {
				listener.onDeviceNotSupport();
			}
			return;
		}

		boolean status = mBluetoothGatt.readCharacteristic(RxChar);

		LogUtil.d(TAG,"read TXchar - status=" + status);
	}

	/**
	 * The write helpers check only mBluetoothGatt, not the adapter. The write completes
	 * asynchronously and its result is not reported anywhere.
	 */
	private void writeCharacteristic01(byte[] value) {
		if (mBluetoothGatt == null) {
			showMessage("mBluetoothGatt not found!");
			return;
		}
		BluetoothGattService RxService = mBluetoothGatt.getService(SERVICE_UUID);
		if (RxService == null) {
			showMessage("Rx service not found!");
			if (null != listener) {
				listener.onDeviceNotSupport();
			}
			return;
		}
		BluetoothGattCharacteristic RxChar = RxService
				.getCharacteristic(CHAR_UUID01);
		if (RxChar == null) {
			showMessage("Rx charateristic not found!");
			if (null != listener) {
				listener.onDeviceNotSupport();
			}
			return;
		}
		// setValue stores the bytes on the characteristic object that writeCharacteristic then
		// sends.
		RxChar.setValue(value);
		boolean status = mBluetoothGatt.writeCharacteristic(RxChar);

		LogUtil.d(TAG,"write TXchar - status=" + status);
	}

	/**
	 * The reply is parsed in dealWithData as UTF-8 text: two 6-character fields and a number after
	 * "FV".
	 */
	private void readCharacteristic02() {
		if (mBluetoothAdapter == null || mBluetoothGatt == null) {
			showMessage("BluetoothAdapter not initialized");
			return;
		}
		BluetoothGattService RxService = mBluetoothGatt.getService(SERVICE_UUID);
		if (RxService == null) {
			showMessage("Rx service not found!");
			if (null != listener) {
				listener.onDeviceNotSupport();
			}
			return;
		}
		BluetoothGattCharacteristic RxChar = RxService
				.getCharacteristic(CHAR_UUID02);
		if (RxChar == null) {
			showMessage("Rx charateristic not found!");
			if (null != listener) {
				listener.onDeviceNotSupport();
			}
			return;
		}

		boolean status = mBluetoothGatt.readCharacteristic(RxChar);

		LogUtil.d(TAG,"read TXchar - status=" + status);

	}

	/**
	 * The reply is one byte, a little-endian short and then UTF-8 text; a value shorter than 3
	 * bytes throws in dealWithData before the text is built.
	 */
	private void readCharacteristic03() {
		if (mBluetoothAdapter == null || mBluetoothGatt == null) {
			showMessage("BluetoothAdapter not initialized");
			return;
		}

		BluetoothGattService RxService = mBluetoothGatt.getService(SERVICE_UUID);
		if (RxService == null) {
			showMessage("Rx service not found!");
			if (null != listener) {
				listener.onDeviceNotSupport();
			}
			return;
		}
		BluetoothGattCharacteristic RxChar = RxService
				.getCharacteristic(CHAR_UUID03);
		if (RxChar == null) {
			showMessage("Rx charateristic not found!");
			if (null != listener) {
				listener.onDeviceNotSupport();
			}
			return;
		}

		boolean status = mBluetoothGatt.readCharacteristic(RxChar);

		LogUtil.d(TAG,"read TXchar - status=" + status);
	}

	/**
	 * Only the first byte of the reply is used, passed on as a signed byte.
	 */
	private void readCharacteristic04() {
		if (mBluetoothAdapter == null || mBluetoothGatt == null) {
			showMessage("BluetoothAdapter not initialized");
			return;
		}

		BluetoothGattService RxService = mBluetoothGatt.getService(SERVICE_UUID);
		if (RxService == null) {
			showMessage("Rx service not found!");
			if (null != listener) {
				listener.onDeviceNotSupport();
			}
			return;
		}
		BluetoothGattCharacteristic RxChar = RxService
				.getCharacteristic(CHAR_UUID04);
		if (RxChar == null) {
			showMessage("Rx charateristic not found!");
			if (null != listener) {
				listener.onDeviceNotSupport();
			}
			return;
		}

		boolean status = mBluetoothGatt.readCharacteristic(RxChar);

		LogUtil.d(TAG,"read TXchar - status=" + status);
	}

	/**
	 * Receives one-byte commands: 0x02 from bindDevice, and 0x03 when an unbind request gets a 0b
	 * reply of "00".
	 */
	private void writeCharacteristic05(byte[] value) {
		if (mBluetoothGatt == null) {
			showMessage("mBluetoothGatt not found!");
			return;
		}
		BluetoothGattService RxService = mBluetoothGatt.getService(SERVICE_UUID);
		if (RxService == null) {
			showMessage("Rx service not found!");
			if (null != listener) {
				listener.onDeviceNotSupport();
			}
			return;
		}
		BluetoothGattCharacteristic RxChar = RxService
				.getCharacteristic(CHAR_UUID05);
		if (RxChar == null) {
			showMessage("Rx charateristic not found!");
			if (null != listener) {
				listener.onDeviceNotSupport();
			}
			return;
		}
		RxChar.setValue(value);
		boolean status = mBluetoothGatt.writeCharacteristic(RxChar);

		LogUtil.d(TAG,"write TXchar - status=" + status);
	}

	/**
	 * Each 06 reply that starts with 90 calls this again from dealWithData, so one
	 * getHistoryInjection call drives a chain of reads until an a0 packet, an unknown sync byte or
	 * a failed read ends it.
	 */
	private void readCharacteristic06() {
		if (mBluetoothAdapter == null || mBluetoothGatt == null) {
			showMessage("BluetoothAdapter not initialized");
			return;
		}
		BluetoothGattService RxService = mBluetoothGatt.getService(SERVICE_UUID);
		if (RxService == null) {
			showMessage("Rx service not found!");
			if (null != listener) {
				listener.onDeviceNotSupport();
			}
			return;
		}
		BluetoothGattCharacteristic RxChar = RxService
				.getCharacteristic(CHAR_UUID06);
		if (RxChar == null) {
			showMessage("Rx charateristic not found!");
			if (null != listener) {
				listener.onDeviceNotSupport();
			}
			return;
		}

		boolean status = mBluetoothGatt.readCharacteristic(RxChar);

		LogUtil.d(TAG,"read TXchar - status=" + status);

	}

	/**
	 * Precondition: mBluetoothGatt is non-null. The only caller is onServicesDiscovered; 09 is
	 * enabled from onDescriptorWrite once this descriptor write completes.
	 */
	private void enableCharacteristicNotification07() {
		BluetoothGattService RxService = mBluetoothGatt.getService(SERVICE_UUID);
		if (RxService == null) {
			showMessage("Rx service not found!");
			if (null != listener) {
				listener.onDeviceNotSupport();
			}
			return;
		}

		BluetoothGattCharacteristic TxChar = RxService
				.getCharacteristic(CHAR_UUID07);
		if (TxChar == null) {
			showMessage("Tx charateristic not found!");
			if (null != listener) {
				listener.onDeviceNotSupport();
			}
			return;
		}
		// This only turns on local delivery of the notifications; the descriptor write below is
		// what asks the device to send them.
		boolean status = mBluetoothGatt.setCharacteristicNotification(TxChar, true);
		LogUtil.d(TAG,"Notification TXchar 07 - status=" + status);

		//0x2902 org.bluetooth.descriptor.gatt.client_characteristic_configuration.xml
		BluetoothGattDescriptor descriptor = TxChar.getDescriptor(CCCD);
		descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
		// Its completion comes back in onDescriptorWrite, which then subscribes to 09.
		mBluetoothGatt.writeDescriptor(descriptor);
	}

	/**
	 * Receives two bytes from dealWithData: mMedicinalType followed by 0x01.
	 */
	private void writeCharacteristic08(byte[] value) {
		if (mBluetoothGatt == null) {
			showMessage("mBluetoothGatt not found!");
			return;
		}
		BluetoothGattService RxService = mBluetoothGatt.getService(SERVICE_UUID);
		if (RxService == null) {
			showMessage("Rx service not found!");
			if (null != listener) {
				listener.onDeviceNotSupport();
			}
			return;
		}
		BluetoothGattCharacteristic RxChar = RxService
				.getCharacteristic(CHAR_UUID08);
		if (RxChar == null) {
			showMessage("Rx charateristic not found!");
			if (null != listener) {
				listener.onDeviceNotSupport();
			}
			return;
		}
		RxChar.setValue(value);
		boolean status = mBluetoothGatt.writeCharacteristic(RxChar);

		LogUtil.d(TAG,"write TXchar - status=" + status);
	}

	/**
	 * Like the 07 helper, this expects mBluetoothGatt to be set. Its own descriptor write also
	 * completes in onDescriptorWrite, where the UUID test stops the chain.
	 */
	private void enableCharacteristicNotification09() {
		BluetoothGattService RxService = mBluetoothGatt.getService(SERVICE_UUID);
		if (RxService == null) {
			showMessage("Rx service not found!");
			if (null != listener) {
				listener.onDeviceNotSupport();
			}
			return;
		}

		BluetoothGattCharacteristic TxChar = RxService
				.getCharacteristic(CHAR_UUID09);
		if (TxChar == null) {
			showMessage("Tx charateristic not found!");
			if (null != listener) {
				listener.onDeviceNotSupport();
			}
			return;
		}
		boolean status = mBluetoothGatt.setCharacteristicNotification(TxChar, true);
		LogUtil.d(TAG,"Notification TXchar 09 - status=" + status);

		//0x2902 org.bluetooth.descriptor.gatt.client_characteristic_configuration.xml
		BluetoothGattDescriptor descriptor = TxChar.getDescriptor(CCCD);
		descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
		mBluetoothGatt.writeDescriptor(descriptor);
	}

	/**
	 * The reply is two bytes, read in dealWithData as kaiguan and then jiange.
	 */
	private void readCharacteristic0a() {
		if (mBluetoothAdapter == null || mBluetoothGatt == null) {
			showMessage("BluetoothAdapter not initialized");
			return;
		}

		BluetoothGattService RxService = mBluetoothGatt.getService(SERVICE_UUID);
		if (RxService == null) {
			showMessage("Rx service not found!");
			if (null != listener) {
				listener.onDeviceNotSupport();
			}
			return;
		}
		BluetoothGattCharacteristic RxChar = RxService
				.getCharacteristic(CHAR_UUID0a);
		if (RxChar == null) {
			showMessage("Rx charateristic not found!");
			if (null != listener) {
				listener.onDeviceNotSupport();
			}
			return;
		}

		boolean status = mBluetoothGatt.readCharacteristic(RxChar);

		LogUtil.d(TAG,"read TXchar - status=" + status);

	}

	/**
	 * Receives mKaiguan and mJiange from dealWithData once a 0b reply of "00" lets the buzzer
	 * setting go ahead.
	 */
	private void writeCharacteristic0a(byte[] value) {
		if (mBluetoothGatt == null) {
			showMessage("mBluetoothGatt not found!");
			return;
		}
		BluetoothGattService RxService = mBluetoothGatt.getService(SERVICE_UUID);
		if (RxService == null) {
			showMessage("Rx service not found!");
			if (null != listener) {
				listener.onDeviceNotSupport();
			}
			return;
		}
		BluetoothGattCharacteristic RxChar = RxService
				.getCharacteristic(CHAR_UUID0a);
		if (RxChar == null) {
			showMessage("Rx charateristic not found!");
			if (null != listener) {
				listener.onDeviceNotSupport();
			}
			return;
		}
		RxChar.setValue(value);
		boolean status = mBluetoothGatt.writeCharacteristic(RxChar);

		LogUtil.d(TAG, "write TXchar - status=" + status);
	}

	/**
	 * Its reply is matched against whichever of isUnBind, isSetBuzzerParam, isSetMedicinalType and
	 * isGetPressedStatus are set when it arrives.
	 */
	private void readCharacteristic0b() {
		if (mBluetoothAdapter == null || mBluetoothGatt == null) {
			showMessage("BluetoothAdapter not initialized");
			return;
		}

		BluetoothGattService RxService = mBluetoothGatt.getService(SERVICE_UUID);
		if (RxService == null) {
			showMessage("Rx service not found!");
			if (null != listener) {
				listener.onDeviceNotSupport();
			}
			return;
		}
		BluetoothGattCharacteristic RxChar = RxService
				.getCharacteristic(CHAR_UUID0b);
		if (RxChar == null) {
			showMessage("Rx charateristic not found!");
			if (null != listener) {
				listener.onDeviceNotSupport();
			}
			return;
		}

		boolean status = mBluetoothGatt.readCharacteristic(RxChar);

		LogUtil.d(TAG,"read TXchar - status=" + status);

	}

	/**
	 * Each of these four is set by one public method right before it reads 0b and cleared when a
	 * 0b reply reaches dealWithData.
	 */
	private boolean isUnBind = false;//解绑前是否处于加压状态
	private boolean isSetBuzzerParam = false;//设置蜂鸣器
	private boolean isSetMedicinalType = false;//设置药品类型
	private boolean isGetPressedStatus = false;//查询设备处于何种状态

	/**
	 * 绑定设备,需要设备响应
	 */
	public void bindDevice() {

		// The flag goes up before the write so that a fast 09 reply is already read as a bind
		// reply. When writeCharacteristic05 returns early because there is no gatt, the flag stays
		// set until the next 09 value.
		isBind = true;
		// hex2byte("02") yields the single byte 0x02: '0' is index 0 and '2' is index 2 in the
		// lookup string, so 0 << 4 | 2 = 2.
		byte[] bytes = hex2byte("02");
		writeCharacteristic05(bytes);
	}

	/**
	 * 解绑设备,需要设备响应
	 */
	public void unBindDevice() {
		// Nothing is written yet: the 0b reply decides, and only "00" leads to the 0x03 command on
		// 05.
		isUnBind = true;
		readCharacteristic0b();
	}

	/**
	 * 蜂鸣器设置
	 * @param kaiguan 蜂鸣器开关
	 * @param jiange 蜂鸣间隙
	 */
	public void setBuzzerParam(byte kaiguan,byte jiange) {
		// The two bytes wait in fields because they are written only later, from dealWithData,
		// once the 0b reply is "00"; a second call before that reply overwrites them.
		isSetBuzzerParam = true;
		mKaiguan = kaiguan;
		mJiange = jiange;
		readCharacteristic0b();
	}

	/**
	 * 设置设备连接的药品类型
	 * @param medicinalType 药品类型
	 */
	public void setMedicinalType(byte medicinalType) {
		// As with the buzzer setting, the type waits in mMedicinalType until a 0b reply of "00"
		// writes it to 08.
		isSetMedicinalType = true;
		mMedicinalType = medicinalType;
		readCharacteristic0b();
	}

	/**
	 * 获取设备的当前处于加压还是泄压状态
	 */
	public void getPressedStatus() {
		// Answered through onGetPressedStatus from the next 0b reply; that same reply also serves
		// any other 0b request pending at the time.
		isGetPressedStatus = true;
		readCharacteristic0b();
	}

	/**
	 * 获取设备生产信息
	 */
	public void getProductInfo() {
		readCharacteristic03();
	}

	/**
	 * 获取设备电池电压
	 */
	public void getBatteryVol() {
		readCharacteristic04();
	}

	/**
	 * 获取设备蜂鸣器参数
	 */
	public void getBuzzerParam() {
		readCharacteristic0a();
	}

	/**
	 * 获取设备的设备厂商代码,设备型号，设备硬件版本
	 */
	public void getDeviceInfo() {
		readCharacteristic02();
	}

	/**
	 * 获取设备当前系统时间
	 */
	public void getDeviceTime() {
		readCharacteristic01();
	}

	/**
	 * 设置设备当前系统时间
	 */
	public void setDeviceTime() {
		// Calendar.getInstance() takes the phone's default time zone, so the device gets local
		// wall-clock time.
		Calendar cal = Calendar.getInstance();

		int year = cal.get(Calendar.YEAR);

		int month = cal.get(Calendar.MONTH) + 1;// 0开始
		int day = cal.get(Calendar.DAY_OF_MONTH);

		int hour = cal.get(Calendar.HOUR_OF_DAY);

		int minute = cal.get(Calendar.MINUTE);

		int second = cal.get(Calendar.SECOND);

		LogUtil.d(TAG,  year + "年" + month + "月" + day + "日" + hour + "时" + minute
				+ "分" + second + "秒");

		// Packs 7 bytes: year as a little-endian short, then month, day, hour, minute and second
		// as single bytes, so a year value of 0x07D0 goes out as D0 07.
		ByteBuffer buf = ByteBuffer.allocate(7);
		buf.order(ByteOrder.LITTLE_ENDIAN);  //以小端模式写入
		buf.putShort((short) year);
		buf.put((byte) month);
		buf.put((byte) day);
		buf.put((byte) hour);
		buf.put((byte) minute);
		buf.put((byte) second);
		byte[] bytes = buf.array();
		writeCharacteristic01(bytes);

		// Fires right after the write helper returns, whether or not the write was started; no
		// reply from the device is awaited.
		if (null != listener) {
			listener.onSetDeviceTime();
		}
	}

	/**
	 * Filled across the chain of 06 reads and passed itself to onHistoryInjection when the final
	 * packet arrives, so a listener holding that reference sees it emptied by the next
	 * getHistoryInjection.
	 */
	private ArrayList<Injection> injectionDatas = new ArrayList<Injection>();

	/**
	 * 获取设备注入记录
	 */
	public void getHistoryInjection() {
		// Clearing before the first read leaves only this run's records in the list.
		injectionDatas.clear();
		readCharacteristic06();

	}

	private byte mKaiguan;
	private byte mJiange;
	private byte mMedicinalType;
	/**
	 * Set by connect and sent as mac_code with each history upload.
	 */
	private String mMacAddress;

	/**
	 * Only one listener is kept; a later call replaces it, and null silences every callback
	 * because each call site checks for null.
	 */
	public void setOnDataCallBackListetner(OnDataCallListener listetner) {
		listener = listetner;
	}

	/**
	 * Callbacks arrive on whichever thread produced them: the two authorization callbacks on a
	 * pool thread, replies from the device on the thread that delivers BluetoothGattCallback
	 * events, and onSetDeviceTime and some onDeviceNotSupport calls on the caller's thread.
	 */
	public interface OnDataCallListener {

		public void onSdkAuthcation(int code, String msg);//SDK Authcation

		public void onDeviceAuthcation(int code, String msg);//Device Authcation

		public void onDeviceConnected();  //设备连接成功

		public void onDeviceDisConnected();  //设备断开连接

		public void onServicesDisCovered();  //设备服务发现

		public void onDeviceNotSupport();  //设备不支持QUINOVA Service

		public void onBindDeviceStatus(String code, String info);  //绑定设备回应

		public void onUnBindDeviceStatus(String code, String info);  //解绑设备回应

		public void onSetBuzzerParamStatus(String code, String info);  //设置蜂鸣器回应

		public void onSetMedicinalType(String code, String info);  //设置药品类型回应

		public void onGetPressedStatus(String code, String info);  //获取设备压力回应

		public void onBatteryVolStatus(byte vol);  //设备电量

		public void onGetBuzzerParamStatus(byte kaiguan, byte jiange);  //设备蜂鸣器参数: kaiguan 启动状态, jiange 蜂鸣器间隔时间

		public void onGetDeviceInfo(String deviceCode, String devType, float hardwareVsrsion);

		public void onProductInfo(byte version, short devType, String info);

		public void onGetDeviceTime(short year,
									byte month,
									byte day, byte hour, byte minute, byte second);

		public void onSetDeviceTime();

		public void onHistoryInjection(ArrayList<Injection> injections);  //历史记录

		public void onInjection(Injection injection);  //实时记录

	}

	private OnDataCallListener listener;

	// Implements callback methods for GATT events that the app cares about.  For example,
	// connection change and services discovered.
	private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {

		// status is not looked at, so a failed connection attempt shows up only as newState
		// disconnected. After a connect, discovery starts at once and its result comes to
		// onServicesDiscovered.
		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
			if (newState == BluetoothProfile.STATE_CONNECTED) {
				mConnectionState = STATE_CONNECTED;
				if (null != listener) {
					listener.onDeviceConnected();
				}
				LogUtil.i(TAG, "Connected to GATT server.");
				// Attempts to discover services after successful connection.
				LogUtil.i(TAG, "Attempting to start service discovery:" +
						mBluetoothGatt.discoverServices());
			} else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
				// The gatt stays open after a disconnect; close frees it, and until then
				// realConnect reuses it for the same address.
				mConnectionState = STATE_DISCONNECTED;
				if (null != listener) {
					listener.onDeviceDisConnected();
				}
				LogUtil.i(TAG, "Disconnected from GATT server.");
			}
		}

		@Override
		// New services discovered
		public void onServicesDiscovered(BluetoothGatt gatt, int status) {
			if (status == BluetoothGatt.GATT_SUCCESS) {

				if (null != listener) {
					listener.onServicesDisCovered();
				}
				LogUtil.w(TAG, "mBluetoothGatt = " + mBluetoothGatt);

				// 07 carries live injection records and 09 carries bind replies. Without these
				// subscriptions neither reaches dealWithData. The GATT takes one descriptor write
				// at a time, so 09's follows in onDescriptorWrite once 07's has completed.
				enableCharacteristicNotification07();
			} else {
				// On failure nothing is subscribed and the listener is not told.
				LogUtil.w(TAG, "onServicesDiscovered received: " + status);
			}
		}

		@Override
		public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
			// Only the completion of the 07 write moves on; the 09 completion and any other
			// descriptor write do nothing here. status is not checked, so 09 is subscribed even
			// when the 07 write failed.
			if (CHAR_UUID07.equals(descriptor.getCharacteristic().getUuid())) {
				enableCharacteristicNotification09();
			}
		}

		@Override
		// Result of a characteristic read operation
		public void onCharacteristicRead(BluetoothGatt gatt,
										 BluetoothGattCharacteristic characteristic,
										 int status) {
			// Failed reads are dropped with no callback. A pending flag such as isUnBind
			// then stays set until the next successful 0b reply.
			if (status == BluetoothGatt.GATT_SUCCESS) {
				dealWithData(characteristic);
			}
		}

		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
			// Notifications and read results share dealWithData, which tells them apart only by
			// UUID.
			dealWithData(characteristic);
		}
	};

	/**
	 * Dispatches on the characteristic UUID. Each branch parses getValue() inside its own try, so
	 * a value that is too short or malformed is printed and dropped without a callback; values of
	 * a characteristic with no branch are ignored.
	 */
	private void dealWithData(BluetoothGattCharacteristic characteristic) {
		if (CHAR_UUID09.equals(characteristic.getUuid())) {

			// 09 values arrive as notifications, which are enabled once 07's are (onDescriptorWrite).
			// They are treated as bind replies only while isBind is set.
			byte[] txValue = characteristic.getValue();
			try {
				// Each byte becomes two lower-case hex digits, so a one-byte reply of zero gives
				// "00".
				String text = getHexValue(txValue);
				Log.d(TAG, "09 text=" + text);
				Log.d(TAG, "isBind=" + isBind);
				Log.d(TAG, "isWriteDate=" + isWriteDate);
				if (isBind) {
					isBind = false;

					// Only "00" to "03" are recognised; any other value clears isBind with no
					// callback.
					if ("00".equals(text)) {//绑定成功
						isWriteDate = true;

						Calendar cal = Calendar.getInstance();

						int year = cal.get(Calendar.YEAR);

						int month = cal.get(Calendar.MONTH) + 1;// 0开始
						int day = cal.get(Calendar.DAY_OF_MONTH);

						int hour = cal.get(Calendar.HOUR_OF_DAY);

						int minute = cal.get(Calendar.MINUTE);

						int second = cal.get(Calendar.SECOND);

						LogUtil.d(TAG,  year + "年" + month + "月" + day + "日" + hour + "时" + minute
								+ "分" + second + "秒");

						// Same 7-byte time layout that setDeviceTime writes.
						ByteBuffer buf = ByteBuffer.allocate(7);
						buf.order(ByteOrder.LITTLE_ENDIAN);  //以小端模式写入
						buf.putShort((short) year);
						buf.put((byte) month);
						buf.put((byte) day);
						buf.put((byte) hour);
						buf.put((byte) minute);
						buf.put((byte) second);
						byte[] bytes = buf.array();
						writeCharacteristic01(bytes);
					} else if ("01".equals(text)) {
						LogUtil.e(TAG, "已被其他设备绑定");

						if (null != listener) {
							listener.onBindDeviceStatus(text, "已被其他设备绑定");
						}

					} else if ("02".equals(text)) {
						LogUtil.e(TAG, "用户拒绝");

						if (null != listener) {
							listener.onBindDeviceStatus(text, "用户拒绝");
						}
					} else if ("03".equals(text)) {
						LogUtil.e(TAG, "用户确认超时");

						if (null != listener) {
							listener.onBindDeviceStatus(text, "用户确认超时");
						}
					}

				}

				// Runs in the same call right after the branch above: a "00" reply has just set
				// isWriteDate, so the same text now reports bind success, after the time write has
				// been queued.
				if (isWriteDate) {
					isWriteDate = false;
					if ("00".equals(text)) {
						LogUtil.e(TAG, "绑定成功");

						if (null != listener) {
							listener.onBindDeviceStatus(text, "绑定成功");
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else if(CHAR_UUID0b.equals(characteristic.getUuid())){
			byte[] txValue = characteristic.getValue();
			try {
				String text = getHexValue(txValue);
				LogUtil.d(TAG, "0b text=" + text);

				// The four 0b-gated flags are independent, so one 0b reply serves and
				// clears every request pending at that moment. "00" lets the queued action go
				// ahead and "01" reports the pressurised state. Any other value clears the flag
				// with no callback.
				if (isUnBind) {
					isUnBind = false;
					if ("00".equals(text)) {
						LogUtil.e(TAG, "设备当前处于泄压状态");
						byte[] bytes = hex2byte("03");
						writeCharacteristic05(bytes);

						if (null != listener) {
							// Unbind success is reported as soon as the 0x03 write has been
							// issued, without a further device reply.
							listener.onUnBindDeviceStatus(text, "解绑成功");
						}
					} else if ("01".equals(text)) {
						LogUtil.e(TAG, "设备当前处于加压状态");

						if (null != listener) {
							listener.onUnBindDeviceStatus(text, "设备当前处于加压状态");
						}
					}
				}

				if (isSetBuzzerParam) {
					isSetBuzzerParam = false;
					if ("00".equals(text)) {
						LogUtil.e(TAG, "设备当前处于泄压状态");

						// Two bytes in the order kaiguan, jiange; byte order has no effect on
						// single-byte puts.
						ByteBuffer buf = ByteBuffer.allocate(2);
						buf.order(ByteOrder.LITTLE_ENDIAN);  //以小端模式写入
						buf.put(mKaiguan);
						buf.put(mJiange);
						byte[] bytes = buf.array();
						writeCharacteristic0a(bytes);

						if (null != listener) {
							listener.onSetBuzzerParamStatus(text, "设置设备蜂鸣选项成功");
						}
						// Zeroed after the write; after a "01" reply they keep their values until
						// the next setBuzzerParam overwrites them.
						mKaiguan = 0;
						mJiange = 0;
					} else if ("01".equals(text)) {
						LogUtil.e(TAG, "设备当前处于加压状态");

						if (null != listener) {
							listener.onSetBuzzerParamStatus(text, "设备当前处于加压状态");
						}
					}
				}

				if (isSetMedicinalType) {
					isSetMedicinalType = false;
					if ("00".equals(text)) {
						LogUtil.e(TAG, "设备当前处于泄压状态");

						ByteBuffer buf = ByteBuffer.allocate(2);
						buf.order(ByteOrder.LITTLE_ENDIAN);  //以小端模式写入
						buf.put(mMedicinalType);  //药品类型
						buf.put((byte)0x01);
						byte[] bytes = buf.array();
						writeCharacteristic08(bytes);

						if (null != listener) {
							listener.onSetMedicinalType(text, "设置设备药品类型成功");
						}
						// As with the buzzer bytes, a "01" reply leaves mMedicinalType unchanged.
						mMedicinalType = 0;
					} else if ("01".equals(text)) {
						LogUtil.e(TAG, "设备当前处于加压状态");

						if (null != listener) {
							listener.onSetMedicinalType(text, "设备当前处于加压状态");
						}
					}
				}

				// A query only, so nothing is written whatever the reply.
				if (isGetPressedStatus) {
					isGetPressedStatus = false;

					if ("00".equals(text)) {
						LogUtil.e(TAG, "设备当前处于泄压状态");

						if (null != listener) {
							listener.onGetPressedStatus(text, "设备当前处于泄压状态");
						}
					} else if ("01".equals(text)) {
						LogUtil.e(TAG, "设备当前处于加压状态");

						if (null != listener) {
							listener.onGetPressedStatus(text, "设备当前处于加压状态");
						}
					}
				}

			} catch (Exception e) {
				e.printStackTrace();
			}
		} else if(CHAR_UUID04.equals(characteristic.getUuid())) {
			byte[] txValue = characteristic.getValue();
			try {
				String text = getHexValue(txValue);
				LogUtil.d(TAG, "04 text=" + text);

				// The hex text above is used only for logging. An empty value makes get throw
				// BufferUnderflowException, so nothing is reported.
				ByteBuffer buf = ByteBuffer.wrap(txValue);
				buf.order(ByteOrder.LITTLE_ENDIAN);
				byte vol = buf.get();
				LogUtil.d(TAG, "vol=" + vol);

				if (null != listener) {
					listener.onBatteryVolStatus(vol);
				}

			} catch (Exception e) {
				e.printStackTrace();
			}
		} else if(CHAR_UUID0a.equals(characteristic.getUuid())) {
			byte[] txValue = characteristic.getValue();
			try {
				String text = getHexValue(txValue);
				LogUtil.d(TAG, "0a text=" + text);

				ByteBuffer buf = ByteBuffer.wrap(txValue);
				buf.order(ByteOrder.LITTLE_ENDIAN);
				// A value shorter than two bytes throws on the second get, and nothing is
				// reported.
				byte kaiguan = buf.get();
				LogUtil.d(TAG, "kaiguan=" + kaiguan);

				byte jiange = buf.get();
				LogUtil.d(TAG, "jiange=" + jiange);

				if (null != listener) {
					listener.onGetBuzzerParamStatus(kaiguan, jiange);
				}

			} catch (Exception e) {
				e.printStackTrace();
			}


		} else if(CHAR_UUID02.equals(characteristic.getUuid())) {

			byte[] txValue = characteristic.getValue();
			try {
				// substring(0, 6) and substring(6, 12) need at least 12 characters; a shorter
				// reply throws and is dropped.
				String text = new String(txValue, "UTF-8");

				LogUtil.d(TAG, "02 text=" + text);

				String deviceCode = text.substring(0, 6);
				String devType = text.substring(6, 12);

				// A reply ending in "FV12" gives 1.2; when no number follows FV, 0 is reported.
				float ver = getQlink2Version(text);

				LogUtil.d(TAG, "02 deviceCode=" + deviceCode);
				LogUtil.d(TAG, "02 devType=" + devType);

				LogUtil.d(TAG, "02 ver=" + ver);

				if (null != listener) {
					listener.onGetDeviceInfo(deviceCode, devType, ver);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}


		} else if(CHAR_UUID01.equals(characteristic.getUuid())) {
			byte[] txValue = characteristic.getValue();
			try {
				// Decodes the same 7-byte layout setDeviceTime writes; bytes D0 07 give a year of
				// 0x07D0.
				ByteBuffer buf = ByteBuffer.wrap(txValue);
				buf.order(ByteOrder.LITTLE_ENDIAN);
				short year = buf.getShort();
				LogUtil.d(TAG, "year=" + year);

				byte month = buf.get();
				LogUtil.d(TAG, "month=" + month);

				byte day = buf.get();
				LogUtil.d(TAG, "day=" + day);

				byte hour = buf.get();
				LogUtil.d(TAG, "hour=" + hour);

				byte minute = buf.get();
				LogUtil.d(TAG, "minute=" + minute);

				byte second = buf.get();
				LogUtil.d(TAG, "second=" + second);

				if (null != listener) {
					listener.onGetDeviceTime(year, month, day, hour, minute, second);
				}

			} catch (Exception e) {
				e.printStackTrace();
			}

		} else if(CHAR_UUID06.equals(characteristic.getUuid())) {
			// Layout of an 06 packet: byte 0 is 0x90 (more records follow) or 0xa0 (last packet),
			// and byte 1 is the record count. Each record is then 9 bytes: year as a little-endian
			// short, month, day, hour, minute, second, dosage and type. A two-record packet is 2 +
			// 2 × 9 = 20 bytes. A shorter packet throws while reading and is dropped by the catch
			// below.
			byte[] txValue = characteristic.getValue();
			try {
				ByteBuffer buf = ByteBuffer.wrap(txValue);
				buf.order(ByteOrder.LITTLE_ENDIAN);

				LogUtil.d(TAG, "06--------------------------------");

				//sync
				byte sync = buf.get();
				LogUtil.d(TAG, "sync=" + sync);
				String syncHex = getHexValue(new byte[]{sync});

				LogUtil.d(TAG, "syncHex=" + syncHex);

				// The sync byte is compared as a hex string because Java bytes are signed. (byte)
				// 0x90 is -112, so a direct sync == 0x90 test would never match. "%02x" prints
				// the same byte as "90".
				if ("90".equals(syncHex)) {
					LogUtil.d(TAG, "继续，需要更多的读取请求来获取更多的注入记录");

					byte count = buf.get();
					LogUtil.d(TAG, "count=" + count);

					// On a continuing packet only a count of 2 is decoded; any other count adds
					// nothing but still asks for the next packet.
					if (0x02==count) {
						short year = buf.getShort();
						LogUtil.d(TAG, "year=" + year);
						byte month = buf.get();
						LogUtil.d(TAG, "month=" + month);
						byte day = buf.get();
						LogUtil.d(TAG, "day=" + day);
						byte hour = buf.get();
						LogUtil.d(TAG, "hour=" + hour);
						byte minute = buf.get();
						LogUtil.d(TAG, "minute=" + minute);
						byte second = buf.get();
						LogUtil.d(TAG, "second=" + second);
						byte dosage = buf.get();
						LogUtil.d(TAG, "dosage=" + dosage);
						byte type = buf.get();
						LogUtil.d(TAG, "type=" + type);

						short year1 = buf.getShort();
						LogUtil.d(TAG, "year1=" + year1);
						byte month1 = buf.get();
						LogUtil.d(TAG, "month1=" + month1);
						byte day1 = buf.get();
						LogUtil.d(TAG, "day1=" + day1);
						byte hour1 = buf.get();
						LogUtil.d(TAG, "hour1=" + hour1);
						byte minute1 = buf.get();
						LogUtil.d(TAG, "minute1=" + minute1);
						byte second1 = buf.get();
						LogUtil.d(TAG, "second1=" + second1);
						byte dosage1 = buf.get();
						LogUtil.d(TAG, "dosage1=" + dosage1);
						byte type1 = buf.get();
						LogUtil.d(TAG, "type1=" + type1);

						Injection injection = new Injection();
						injection.setYear(year);
						injection.setMonth(month);
						injection.setDay(day);
						injection.setHour(hour);
						injection.setMinute(minute);
						injection.setSecond(second);
						injection.setDosage(dosage);
						injection.setType(type);

						Injection injection1 = new Injection();
						injection1.setYear(year1);
						injection1.setMonth(month1);
						injection1.setDay(day1);
						injection1.setHour(hour1);
						injection1.setMinute(minute1);
						injection1.setSecond(second1);
						injection1.setDosage(dosage1);
						injection1.setType(type1);

						injectionDatas.add(injection);
						injectionDatas.add(injection1);
					}

					// Asked for whatever count was, so the chain goes on until a final packet or a
					// failed read.
					readCharacteristic06();
				} else if ("a0".equals(syncHex)) {
					LogUtil.d(TAG, "完成，所有记录传输完毕");
					// count is final so the upload Runnable below can still read it after this
					// method has returned.
					final byte count = buf.get();
					LogUtil.d(TAG, "count=" + count);
					// Counts 1 and 2 are decoded; any other count adds nothing, but
					// onHistoryInjection still fires with the records gathered so far.
					if (0x01==count) {
						short year = buf.getShort();
						LogUtil.d(TAG, "year=" + year);
						byte month = buf.get();
						LogUtil.d(TAG, "month=" + month);
						byte day = buf.get();
						LogUtil.d(TAG, "day=" + day);
						byte hour = buf.get();
						LogUtil.d(TAG, "hour=" + hour);
						byte minute = buf.get();
						LogUtil.d(TAG, "minute=" + minute);
						byte second = buf.get();
						LogUtil.d(TAG, "second=" + second);
						byte dosage = buf.get();
						LogUtil.d(TAG, "dosage=" + dosage);
						byte type = buf.get();
						LogUtil.d(TAG, "type=" + type);

						Injection injection = new Injection();
						injection.setYear(year);
						injection.setMonth(month);
						injection.setDay(day);
						injection.setHour(hour);
						injection.setMinute(minute);
						injection.setSecond(second);
						injection.setDosage(dosage);
						injection.setType(type);

						injectionDatas.add(injection);
					} else if (0x02==count) {
						short year = buf.getShort();
						LogUtil.d(TAG, "year=" + year);
						byte month = buf.get();
						LogUtil.d(TAG, "month=" + month);
						byte day = buf.get();
						LogUtil.d(TAG, "day=" + day);
						byte hour = buf.get();
						LogUtil.d(TAG, "hour=" + hour);
						byte minute = buf.get();
						LogUtil.d(TAG, "minute=" + minute);
						byte second = buf.get();
						LogUtil.d(TAG, "second=" + second);
						byte dosage = buf.get();
						LogUtil.d(TAG, "dosage=" + dosage);
						byte type = buf.get();
						LogUtil.d(TAG, "type=" + type);

						short year1 = buf.getShort();
						LogUtil.d(TAG, "year1=" + year1);
						byte month1 = buf.get();
						LogUtil.d(TAG, "month1=" + month1);
						byte day1 = buf.get();
						LogUtil.d(TAG, "day1=" + day1);
						byte hour1 = buf.get();
						LogUtil.d(TAG, "hour1=" + hour1);
						byte minute1 = buf.get();
						LogUtil.d(TAG, "minute1=" + minute1);
						byte second1 = buf.get();
						LogUtil.d(TAG, "second1=" + second1);
						byte dosage1 = buf.get();
						LogUtil.d(TAG, "dosage1=" + dosage1);
						byte type1 = buf.get();
						LogUtil.d(TAG, "type1=" + type1);

						Injection injection = new Injection();
						injection.setYear(year);
						injection.setMonth(month);
						injection.setDay(day);
						injection.setHour(hour);
						injection.setMinute(minute);
						injection.setSecond(second);
						injection.setDosage(dosage);
						injection.setType(type);

						Injection injection1 = new Injection();
						injection1.setYear(year1);
						injection1.setMonth(month1);
						injection1.setDay(day1);
						injection1.setHour(hour1);
						injection1.setMinute(minute1);
						injection1.setSecond(second1);
						injection1.setDosage(dosage1);
						injection1.setType(type1);

						injectionDatas.add(injection);
						injectionDatas.add(injection1);
					}

					// The upload is queued only while a listener is set.
					if (null != listener) {
						listener.onHistoryInjection(injectionDatas);

						// The upload sends a copy, as the next getHistoryInjection clears the list.
						final ArrayList<Injection> uploaded = new ArrayList<Injection>(injectionDatas);
						threadPool.execute(new Runnable() {
							@Override
							public void run() {
								try {

									URL url = new URL(UrlPath.deviceActiveUpdload);
									HttpURLConnection connection = (HttpURLConnection) url
											.openConnection();
									connection.setRequestMethod("POST");
									connection.setConnectTimeout(30 * 1000);
									connection.setReadTimeout(30 * 1000);
									connection.setDoOutput(true);
									connection.setDoInput(true);
									connection.setUseCaches(false);
									connection.setInstanceFollowRedirects(true);
									connection.setRequestProperty("Content-Type",
											"application/x-www-form-urlencoded");
									// The token from init is sent again here; while it is still
									// null the header reads "bearer null".
									connection.setRequestProperty("Authorization", "bearer "+token);
									connection.connect();

									JSONArray jsonArray = new JSONArray();
									for (int i = 0; i < uploaded.size(); i++) {
										Injection injection = uploaded.get(i);
										JSONObject jsonObject = new JSONObject();
										jsonObject.put("drug_type", injection.getType());
										jsonObject.put("injection_dose", injection.getDosage());
										// The parts are joined without zero padding, so a month
										// byte of 3 gives "-3-", and the string goes to DateUtil
										// with the yyyy-MM-dd HH:mm:ss pattern.
										String timeStr = injection.getYear() + "-"
												+ injection.getMonth() + "-"
												+ injection.getDay() + " "
												+ injection.getHour() + ":"
												+ injection.getMinute() + ":"
												+ injection.getSecond();
										long device_time = DateUtil.getStringToDate(timeStr, "yyyy-MM-dd HH:mm:ss");
										jsonObject.put("device_time", device_time);

										jsonArray.put(jsonObject);

									}
									LogUtil.d(TAG, "jsonArray:" + jsonArray.toString());

									// log_list carries the JSON array as text, and mac_code comes
									// from the last connect.
									Map map = new HashMap<String, String>();
									map.put("mac_code", mMacAddress);
									map.put("log_list", jsonArray.toString());
									String params = convertStringParamter(map);
									LogUtil.d(TAG, "params:" + params);

									OutputStream out = connection.getOutputStream();
									out.write(params.getBytes());
									out.flush();
									out.close();

									// The response is read only for logging.
									String msg = "";
									int code = connection.getResponseCode();
									if (code == 200) {
										BufferedReader reader = new BufferedReader(
												new InputStreamReader(connection.getInputStream()));
										String line;
										while ((line = reader.readLine()) != null) {
											msg += line + "\n";
										}
										reader.close();
									}
									connection.disconnect();
									LogUtil.d(TAG, "Result:" + msg);
									// the response is only parsed after a single-record reply
									if (0x01 == count) {
										new JSONObject(msg);
									}
								} catch (Exception e) {

									// Upload failures are logged only; the records are not sent
									// again.
									LogUtil.d(TAG, "Exception：" + e);
								}
							}
						});
					}

				}

			} catch (Exception e) {
				e.printStackTrace();
			}

		} else if(CHAR_UUID07.equals(characteristic.getUuid())) {
			// An 07 notification carries one live record. A leading byte is read and not used,
			// then comes the same 9-byte record layout as in 06, so the packet is 10 bytes in all.
			byte[] txValue = characteristic.getValue();
			try {
				ByteBuffer buf = ByteBuffer.wrap(txValue);
				buf.order(ByteOrder.LITTLE_ENDIAN);

				LogUtil.d(TAG, "07--------------------------------");
				byte byte01 = buf.get();
				LogUtil.d(TAG, "byte01=" + byte01);

				short year = buf.getShort();
				LogUtil.d(TAG, "year=" + year);
				byte month = buf.get();
				LogUtil.d(TAG, "month=" + month);
				byte day = buf.get();
				LogUtil.d(TAG, "day=" + day);
				byte hour = buf.get();
				LogUtil.d(TAG, "hour=" + hour);
				byte minute = buf.get();
				LogUtil.d(TAG, "minute=" + minute);
				byte second = buf.get();
				LogUtil.d(TAG, "second=" + second);
				byte dosage = buf.get();
				LogUtil.d(TAG, "dosage=" + dosage);
				byte type = buf.get();
				LogUtil.d(TAG, "type=" + type);

				// A live record goes straight to onInjection and is not added to injectionDatas.
				Injection injection = new Injection();
				injection.setYear(year);
				injection.setMonth(month);
				injection.setDay(day);
				injection.setHour(hour);
				injection.setMinute(minute);
				injection.setSecond(second);
				injection.setDosage(dosage);
				injection.setType(type);

				if (null != listener) {
					listener.onInjection(injection);
				}

			} catch (Exception e) {
				e.printStackTrace();
			}

		} else if(CHAR_UUID03.equals(characteristic.getUuid())) {
			byte[] txValue = characteristic.getValue();
			try {
				ByteBuffer buf = ByteBuffer.wrap(txValue);
				buf.order(ByteOrder.LITTLE_ENDIAN);

				LogUtil.d(TAG, "03--------------------------------");

				// Byte 0 is version and bytes 1 and 2 are a little-endian short.
				byte version = buf.get();
				short devType = buf.getShort();

				// The text is everything after those 3 bytes; a 10-byte value gives 7 bytes of
				// text.
				byte[] strValue = new byte[txValue.length - 3];
				System.arraycopy(txValue,3,strValue,0,txValue.length - 3);
				String text = new String(strValue, "UTF-8");

				LogUtil.d(TAG, "version=" + version);
				LogUtil.d(TAG, "devType=" + devType);
				LogUtil.d(TAG, "text=" + text);

				if (null != listener) {
					listener.onProductInfo(version, devType, text);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

		}
	}

	/**
	 * bytes to hexString
	 */
	private String getHexValue(byte[] array) {
		// Two lower-case hex digits per byte with no separator: bytes 0x0a and 0x90 give "0a90",
		// because %02x prints a negative byte as its unsigned value. An empty array gives "".
		StringBuffer sb = new StringBuffer();
		for (byte byteChar : array) {
			sb.append(String.format("%02x", byteChar));
		}
		return "" + sb;
	}

	/**
	 * 将16进制的字符电转换成对应的字节数组
	 *
	 * @param hexString
	 *            16进制的字符串
	 * @return 字节数组
	 */
	private byte[] hex2byte(String hexString) {
		// Reads two characters per byte after upper-casing, so "0a" and "0A" both give 0x0A.
		// Integer halving of the length drops an odd last character, so "123" gives one byte,
		// 0x12. A character outside 0-9 and A-F makes indexOf return -1, and as the second
		// character of a pair that turns the whole byte into 0xFF, so "0G" gives 0xFF.
		String HEX = "0123456789ABCDEF";

		if (hexString == null || "".equals(hexString)) {
			return null;
		}

		hexString = hexString.toUpperCase();
		int length = hexString.length() / 2;
		char[] hexChars = hexString.toCharArray();
		byte[] d = new byte[length];
		for (int i = 0; i < length; i++) {
			int pos = i * 2;
			d[i] = (byte) (HEX.indexOf(hexChars[pos]) << 4 | HEX
					.indexOf(hexChars[pos + 1]));
		}
		return d;
	}

	/**
	 * Takes the text between the first "FV" and any later one and divides its integer value by 10.
	 * Text without FV, text ending in FV, or anything parseInt rejects lands in the catch and
	 * gives 0.
	 */
	private float getQlink2Version(String version) {
		try {
			String v = version.split("FV")[1];
			return Integer.parseInt(v) / 10f;
		} catch (Exception e) {
			e.printStackTrace();
		}

		return 0;
	}

	/**
	 * Cached pool: each task takes an idle thread or a new one, so authorization, connect and
	 * upload requests can run at the same time. It is set up with the other fields when the single
	 * instance is built, so its place at the end of the class does not matter.
	 */
	private ExecutorService threadPool = Executors.newCachedThreadPool();

	/**
	 * Uses mContext from init, so init must have run before any read or write reaches here. The
	 * toast is shown on the main thread, as callers include GATT callbacks on threads without a
	 * Looper.
	 */
	private void showMessage(final String msg) {
		LogUtil.e(TAG, msg);
		// A new Handler on the main Looper is created for each message.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(mContext, msg, Toast.LENGTH_SHORT).show();
			}
		});
	}
}
