/*
 * Drives BleTransfer's public API against SdkServer for HTTP and ShadowPenGatt for the pen,
 * checking which listener callbacks fire and with which arguments. Each test starts from a fresh
 * singleton, a new server and a new supported pen. A proxy listener keeps the latest arguments of
 * each callback by name and queues the name, and await blocks until that name has been seen. Pen
 * values are loaded with hold or addHistory before the call that reads them, and values
 * BleTransfer wrote are read back with value.
 */
package com.solbevio.bletransfer;

import static com.solbevio.bletransfer.stubs.ShadowPenGatt.addHistory;
import static com.solbevio.bletransfer.stubs.ShadowPenGatt.hold;
import static com.solbevio.bletransfer.stubs.ShadowPenGatt.value;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.os.Looper;

import com.solbevio.bletransfer.stubs.SdkServer;
import com.solbevio.bletransfer.stubs.ShadowPenGatt;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class BleTransferTest {
	private static final String MAC = "00:11:22:33:44:55";
	private static final String KEY = "test-ally-key";

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Keeps only the latest arguments per callback name, so a repeat overwrites the earlier entry;
	 * tests remove or clear an entry before they expect it again. It is a concurrent map because
	 * callbacks can arrive on threads other than the test's.
	 */
	private final Map<String, Object[]> calls = new ConcurrentHashMap<>();
	/**
	 * Every callback name in arrival order; await uses it only as a wake-up, so names it doesn't
	 * want are simply skipped.
	 */
	private final BlockingQueue<String> arrived = new LinkedBlockingQueue<>();
	private SdkServer server;
	private BleTransfer ble;

	@Before
	public void setUp() throws Exception {
		// Clears BleTransfer's static instance field by reflection (null target, since the field
		// is static) before getInstance, so the previous test's object is not reused.
		setField(null, "instance", null);
		// Binds the port of UrlPath.BASE; the stop in tearDown frees it for the next test.
		server = new SdkServer();
		// Must run before any connection, because the shadow hands this pen to the next GATT that
		// gets a callback.
		ShadowPenGatt.reset(true);
		ble = BleTransfer.getInstance();
		ble.setOnDataCallBackListetner((BleTransfer.OnDataCallListener) Proxy.newProxyInstance(
				getClass().getClassLoader(), new Class<?>[] {BleTransfer.OnDataCallListener.class},
				(proxy, method, args) -> {
					// Null args (a callback with no arguments) become an empty array, since
					// ConcurrentHashMap refuses null values. The put comes before the add, so a
					// woken await always finds the entry.
					calls.put(method.getName(), args == null ? new Object[0] : args);
					arrived.add(method.getName());
					return null;
				}));
	}

	@After
	public void tearDown() {
		ble.close();
		server.stop();
	}

	@Test
	public void initIsRefusedSoConnectOnlyShowsTheToast() throws Exception {
		ble.init(app, KEY);
		Object[] auth = await("onSdkAuthcation");
		// The server's code arrives as the first argument and its message as the second; the
		// message echoes the ally_key and the package name.
		assertEquals(SdkServer.REFUSED, auth[0]);
		assertTrue((String) auth[1], ((String) auth[1]).contains(KEY) && ((String) auth[1]).contains(app.getPackageName()));

		ble.connect(MAC);
		// connect posts the toast to the main Looper, and idle runs it so ShadowToast can read it.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("请检查SDK授权ally_key", ShadowToast.getTextOfLatestToast());

		// A request that fails (here no server answers) is reported too.
		server.stop();
		// Without clearing, await would return the first answer at once instead of waiting for the
		// second.
		calls.clear();
		ble.init(app, KEY);
		// When the request itself fails, the code reported is -1 rather than an HTTP code.
		assertEquals(-1, await("onSdkAuthcation")[0]);
	}

	@Test
	public void connectAsksTheServerToCheckTheDevice() throws Exception {
		ble.init(app, KEY);
		// The server never issues a token, so one is set by reflection; this gets connect past the
		// licence check to the device check.
		setField(ble, "token", "test-token");
		ble.connect(MAC);
		Object[] auth = await("onDeviceAuthcation");
		assertEquals(SdkServer.REFUSED, auth[0]);
		assertTrue((String) auth[1], ((String) auth[1]).contains(MAC));
		// No toast is shown: with a token present, connect asks the server instead.
		assertNull(ShadowToast.getTextOfLatestToast());

		server.stop();
		calls.clear();
		ble.connect(MAC);
		assertEquals(-1, await("onDeviceAuthcation")[0]);
	}

	@Test
	public void realConnectConnectsDiscoversAndTurnsOnNotifications() throws Exception {
		connectPen();
		await("onDeviceConnected");
		await("onServicesDisCovered");
		// The shadow refuses a descriptor write while another is pending and counts a subscription
		// only when the write completes. Both being on therefore shows the two writes were issued
		// one after the other.
		assertTrue(ShadowPenGatt.subscribed(0xff07));
		assertTrue(ShadowPenGatt.subscribed(0xff09));
		// A null address gives false.
		assertFalse(ble.realConnect(null));
	}

	@Test
	public void disconnectReportsAndCloseMakesTheNextConnectionNew() throws Exception {
		connectPen();
		// These are the GATTs Robolectric made for this device, so the list's size counts the
		// connections made.
		List<?> gatts = shadowOf(device()).getBluetoothGatts();
		int made = gatts.size();

		ble.disconnect();
		await("onDeviceDisConnected");
		// After disconnect alone, realConnect makes no new GATT; after close, the next call makes
		// one more.
		assertTrue(ble.realConnect(MAC));
		assertEquals(made, gatts.size());

		ble.close();
		assertTrue(ble.realConnect(MAC));
		assertEquals(made + 1, gatts.size());
	}

	@Test
	public void aDeviceWithoutThePenServiceIsNotSupported() throws Exception {
		// This pen has no ff00, so discovery finds no Rx service.
		ShadowPenGatt.reset(false);
		connectPen();
		await("onDeviceNotSupport");
		assertEquals("Rx service not found!", ShadowToast.getTextOfLatestToast());

		// A device's stack reports discovery on a thread of its own, which has no Looper.
		calls.clear();
		ShadowToast.reset();
		// Discovery is called from a plain thread with no Looper. The toast must still appear once
		// the main Looper runs, so it has to reach the main thread rather than be shown on the
		// calling one.
		Thread stack = new Thread(() -> shadowOf(device()).getBluetoothGatts().get(0).discoverServices());
		stack.start();
		stack.join();
		await("onDeviceNotSupport");
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Rx service not found!", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aPenCallBeforeAnyConnectionOnlyShowsTheToast() {
		ble.init(app, KEY);
		// realInit and realConnect never ran, so no adapter exists yet.
		ble.getBatteryVol();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("BluetoothAdapter not initialized", ShadowToast.getTextOfLatestToast());
		// No callback fires; the toast is the only sign of the refusal.
		assertFalse(calls.containsKey("onBatteryVolStatus"));
	}

	@Test
	public void bindReportsEachReplyAndWritesTheTimeOnSuccess() throws Exception {
		connectPen();
		String[] messages = {"绑定成功", "已被其他设备绑定", "用户拒绝", "用户确认超时"};
		// Replies go from 3 down to 0 so that the success reply, the only one that writes the time
		// to ff01, comes last. Each failure before it must leave ff01 null. messages is indexed by
		// the reply.
		for (int reply = 3; reply >= 0; reply--) {
			// The shadow answers the 0x02 that bindDevice writes to ff05 with a notification of
			// whatever ff09 holds.
			hold(0xff09, (byte) reply);
			// Removing the entry makes await wait for this round's reply.
			calls.remove("onBindDeviceStatus");
			ble.bindDevice();
			assertArrayEquals(new byte[] {0x02}, value(0xff05));
			// The status is "0" plus the reply, so reply 3 gives "03" with 用户确认超时.
			assertArrayEquals(new Object[] {"0" + reply, messages[reply]}, await("onBindDeviceStatus"));
			if (reply > 0) {
				assertNull(value(0xff01));
			}
		}
		assertEquals(7, value(0xff01).length);
		// The seven bytes start with the year as a little-endian short.
		assertEquals(Calendar.getInstance().get(Calendar.YEAR), littleEndian(value(0xff01)).getShort());
	}

	@Test
	public void unbindGoesAheadOnlyWhilePressureIsReleased() throws Exception {
		connectPen();
		// ff0b holds the pressure state, 0x01 here. While that is held, unbind writes nothing to
		// ff05.
		hold(0xff0b, (byte) 0x01);
		ble.unBindDevice();
		assertArrayEquals(new Object[] {"01", "设备当前处于加压状态"}, await("onUnBindDeviceStatus"));
		assertNull(value(0xff05));

		hold(0xff0b, (byte) 0x00);
		ble.unBindDevice();
		// The unbind request is 0x03 on ff05, where bind writes 0x02.
		assertArrayEquals(new byte[] {0x03}, value(0xff05));
		assertArrayEquals(new Object[] {"00", "解绑成功"}, await("onUnBindDeviceStatus"));
	}

	@Test
	public void setBuzzerParamWritesSwitchAndInterval() throws Exception {
		connectPen();
		hold(0xff0b, (byte) 0x00);
		ble.setBuzzerParam((byte) 1, (byte) 5);
		// Switch, then interval, one byte each in argument order.
		assertArrayEquals(new byte[] {1, 5}, value(0xff0a));
		assertArrayEquals(new Object[] {"00", "设置设备蜂鸣选项成功"}, await("onSetBuzzerParamStatus"));
	}

	@Test
	public void setMedicinalTypeWritesTheType() throws Exception {
		connectPen();
		hold(0xff0b, (byte) 0x00);
		ble.setMedicinalType((byte) 3);
		// The type comes first, followed by a second byte, here 1.
		assertArrayEquals(new byte[] {3, 1}, value(0xff08));
		assertArrayEquals(new Object[] {"00", "设置设备药品类型成功"}, await("onSetMedicinalType"));
	}

	@Test
	public void getPressedStatusReportsThePressure() throws Exception {
		connectPen();
		hold(0xff0b, (byte) 0x01);
		ble.getPressedStatus();
		assertArrayEquals(new Object[] {"01", "设备当前处于加压状态"}, await("onGetPressedStatus"));
	}

	@Test
	public void getProductInfoReportsVersionTypeAndText() throws Exception {
		connectPen();
		// A type byte, then the version as a little-endian short (0x34, 0x12 gives 0x1234), then
		// the remaining bytes as text.
		hold(0xff03, (byte) 2, (byte) 0x34, (byte) 0x12, (byte) 'Q', (byte) 'N');
		ble.getProductInfo();
		assertArrayEquals(new Object[] {(byte) 2, (short) 0x1234, "QN"}, await("onProductInfo"));
	}

	@Test
	public void getBatteryVolReportsTheVoltage() throws Exception {
		connectPen();
		hold(0xff04, (byte) 87);
		ble.getBatteryVol();
		assertArrayEquals(new Object[] {(byte) 87}, await("onBatteryVolStatus"));
	}

	@Test
	public void getBuzzerParamReportsSwitchAndInterval() throws Exception {
		connectPen();
		hold(0xff0a, (byte) 1, (byte) 5);
		ble.getBuzzerParam();
		assertArrayEquals(new Object[] {(byte) 1, (byte) 5}, await("onGetBuzzerParamStatus"));
	}

	@Test
	public void getDeviceInfoSplitsCodeTypeAndVersionAndDropsAShortValue() throws Exception {
		connectPen();
		// The 16 bytes are split by position: the first 6 are the code SOLBEV, the next 6 the type
		// QN2000, and the last 4, FV12, give 1.2.
		hold(0xff02, "SOLBEVQN2000FV12".getBytes("UTF-8"));
		ble.getDeviceInfo();
		assertArrayEquals(new Object[] {"SOLBEV", "QN2000", 1.2f}, await("onGetDeviceInfo"));

		calls.clear();
		// Four bytes are too short to split, so no callback fires at all.
		hold(0xff02, "SOLB".getBytes("UTF-8"));
		ble.getDeviceInfo();
		assertFalse(calls.containsKey("onGetDeviceInfo"));
	}

	@Test
	public void getDeviceTimeReportsTheLittleEndianTime() throws Exception {
		connectPen();
		// 0xe9, 0x07 read little-endian is 0x07e9, which is 2025, followed by month, day, hour,
		// minute and second.
		hold(0xff01, (byte) 0xe9, (byte) 0x07, (byte) 3, (byte) 7, (byte) 9, (byte) 5, (byte) 0);
		ble.getDeviceTime();
		assertArrayEquals(new Object[] {(short) 2025, (byte) 3, (byte) 7, (byte) 9, (byte) 5, (byte) 0},
				await("onGetDeviceTime"));
	}

	@Test
	public void setDeviceTimeWritesNowAsSevenLittleEndianBytes() throws Exception {
		connectPen();
		ble.setDeviceTime();
		await("onSetDeviceTime");
		ByteBuffer time = littleEndian(value(0xff01));
		Calendar now = Calendar.getInstance();
		assertEquals(7, time.capacity());
		assertEquals(now.get(Calendar.YEAR), time.getShort());
		// The month is written 1-based, as Calendar's 0-based month plus one.
		assertEquals(now.get(Calendar.MONTH) + 1, time.get());
		assertEquals(now.get(Calendar.DAY_OF_MONTH), time.get());
	}

	@Test
	public void historyIsReportedAndUploadedWithEachRecordsOwnTime() throws Exception {
		ble.init(app, KEY);
		// The token and connect(MAC) come before the pen connection; the uploads that follow are
		// then found under MAC on the server.
		setField(ble, "token", "test-token");
		ble.connect(MAC);
		await("onDeviceAuthcation");
		connectPen();

		// A packet is a first byte, a count, and then that many 9-byte records, so 2 + 2 × 9 = 20
		// bytes. The empty packet headed 0xa0 is the last one read here.
		addHistory(ByteBuffer.allocate(20).put((byte) 0x90).put((byte) 2)
				.put(record(2026, 3, 7, 9, 5, 0, 12, 1)).put(record(2026, 3, 8, 21, 30, 15, 8, 2)).array());
		addHistory((byte) 0xa0, (byte) 0);
		ble.getHistoryInjection();
		// The records from both packets arrive in one list.
		ArrayList<?> injections = (ArrayList<?>) await("onHistoryInjection")[0];
		assertEquals(2, injections.size());
		assertEquals("2026-3-7 9:5:0 dose 12 type 1", describe((Injection) injections.get(0)));
		assertEquals("2026-3-8 21:30:15 dose 8 type 2", describe((Injection) injections.get(1)));

		List<JSONObject> uploaded = awaitRecords(2);
		assertEquals(1, uploaded.get(0).getInt("drug_type"));
		assertEquals(12, uploaded.get(0).getInt("injection_dose"));
		// GregorianCalendar months are 0-based, so 2 is March. device_time is each record's own
		// time in epoch milliseconds.
		assertEquals(new GregorianCalendar(2026, 2, 7, 9, 5, 0).getTimeInMillis(), uploaded.get(0).getLong("device_time"));
		assertEquals(new GregorianCalendar(2026, 2, 8, 21, 30, 15).getTimeInMillis(), uploaded.get(1).getLong("device_time"));

		// A new transfer starts afresh: only the last packet's one record.
		calls.clear();
		// 2 + 9 = 11 bytes. The list holds only this record, not the earlier two.
		addHistory(ByteBuffer.allocate(11).put((byte) 0xa0).put((byte) 1).put(record(2026, 4, 1, 8, 0, 0, 20, 3)).array());
		ble.getHistoryInjection();
		injections = (ArrayList<?>) await("onHistoryInjection")[0];
		assertEquals(1, injections.size());
		assertEquals("2026-4-1 8:0:0 dose 20 type 3", describe((Injection) injections.get(0)));
		// The server keeps every upload, so this record is the third under MAC.
		assertEquals(20, awaitRecords(3).get(2).getInt("injection_dose"));
	}

	@Test
	public void aLiveRecordOnFf07IsReported() throws Exception {
		connectPen();
		// One leading byte and then a 9-byte record, 10 bytes in all.
		ShadowPenGatt.notifyPen(0xff07, ByteBuffer.allocate(10).put((byte) 0x01).put(record(2026, 12, 16, 7, 45, 30, 10, 2)).array());
		assertEquals("2026-12-16 7:45:30 dose 10 type 2", describe((Injection) await("onInjection")[0]));
	}

	/** What an app does once the licence check has passed: the adapter, then the pen. */
	private void connectPen() {
		ble.init(app, KEY);
		ble.realInit();
		assertTrue(ble.realConnect(MAC));
		// Runs the connection the shadow posted, along with the descriptor writes that complete
		// later on the main Looper.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private BluetoothDevice device() {
		return app.getSystemService(BluetoothManager.class).getAdapter().getRemoteDevice(MAC);
	}

	/** The arguments of the named callback, waiting a bounded time for it. */
	private Object[] await(String callback) throws InterruptedException {
		// Loops because other names may come first. Each poll waits up to 10 seconds, and the null
		// from a timeout fails the test.
		while (!calls.containsKey(callback)) {
			assertNotNull("no " + callback, arrived.poll(10, TimeUnit.SECONDS));
		}
		return calls.get(callback);
	}

	private List<JSONObject> awaitRecords(int count) throws InterruptedException {
		// Uploads arrive over HTTP on another thread, so this polls for up to about 10 seconds
		// (100 × 100 ms).
		for (int tries = 0; server.records(MAC).size() < count && tries < 100; tries++) {
			Thread.sleep(100);
		}
		assertEquals(count, server.records(MAC).size());
		return server.records(MAC);
	}

	private static byte[] record(int year, int month, int day, int hour, int minute, int second, int dosage, int type) {
		// The pen's 9-byte little-endian layout: short year, then month, day, hour, minute,
		// second, dosage and type.
		return ByteBuffer.allocate(9).order(ByteOrder.LITTLE_ENDIAN).putShort((short) year).put((byte) month)
				.put((byte) day).put((byte) hour).put((byte) minute).put((byte) second).put((byte) dosage)
				.put((byte) type).array();
	}

	private static String describe(Injection injection) {
		return injection.getYear() + "-" + injection.getMonth() + "-" + injection.getDay() + " "
				+ injection.getHour() + ":" + injection.getMinute() + ":" + injection.getSecond()
				+ " dose " + injection.getDosage() + " type " + injection.getType();
	}

	private static ByteBuffer littleEndian(byte[] value) {
		return ByteBuffer.wrap(value).order(ByteOrder.LITTLE_ENDIAN);
	}

	private static void setField(Object target, String name, Object value) throws Exception {
		// Finds only fields declared on BleTransfer itself; the target is null for a static field.
		Field field = BleTransfer.class.getDeclaredField(name);
		field.setAccessible(true);
		field.set(target, value);
	}
}
