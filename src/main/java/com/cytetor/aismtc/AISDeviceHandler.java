/*
 * Keeps one shared connection to a Bluetooth device and relays its readings to registered
 * listeners. openConnection starts a worker thread that connects and runs a fixed handshake:
 * connect command, firmware read, full state read, and a battery read on older firmware. It then
 * loops, and each pass takes at most one queued action from a single synchronized slot, polls
 * readings and sleeps 20 ms. Public setters store new values and put an action code in that slot,
 * and the worker sends the matching framed command through CRCUtils. Results come back as Android
 * Handler messages, which the nested handler passes to every attached listener; any failed
 * exchange reports an error, closes the link and ends the thread.
 */
package com.cytetor.aismtc;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.graphics.PointF;
import android.os.Handler;
import android.os.Message;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Reached only through getInstance, so every screen shares the same state, action slot and
 * listener list.
 */
public class AISDeviceHandler {

	/**
	 * Created during class initialisation, which also builds mHandler and so fixes which thread's
	 * looper delivers the listener callbacks.
	 */
	private static final AISDeviceHandler instance = new AISDeviceHandler();

	/**
	 * Message codes used as msg.what between the worker and AISHandler. They form a separate
	 * number space from the ACTION_ codes, so the shared values 4 and 10 never clash: actions go
	 * only into mAction, and messages only into msg.what.
	 */
	private static final int CONNECTED = 1;
	private static final int ERROR = 2;
	private static final int MESSAGE = 3;
	private static final int NEW_VALUE = 0;
	private static final int NEW_EXPERT_VALUE = 8;
	private static final int ACTION_DONE = 4;
	private static final int NEW_BATTERY_STATUS = 6;
	private static final int NEW_TEMPERATURE_COMPENSATION_VALUE = 7;
	private static final int NEW_HIDE_STATUS = 11;

	/**
	 * mState moves from DISCONNECTED to OPENING_CONNECTION in openConnection, to CONNECTED once
	 * the handshake ends, and back to DISCONNECTED when the worker stops for any reason.
	 */
	public static final int STATE_DISCONNECTED = 0;
	public static final int STATE_OPENING_CONNECTION = 1;
	public static final int STATE_CONNECTED = 2;

	/**
	 * Action codes for the one-slot queue in mAction. The worker takes a code, runs the matching
	 * command, then posts ACTION_DONE carrying that code. A code without a case still gets
	 * ACTION_DONE but sends nothing; for example, setAction(99) only reports 99 back.
	 */
	public static final int ACTION_DO_CALIBRATION = 0;
	public static final int ACTION_SET_SENSITIVITY_0 = 1;
	public static final int ACTION_SET_SENSITIVITY_1 = 2;
	public static final int ACTION_SET_SENSITIVITY_2 = 3;
	private static final int ACTION_STANDALONE_MODE = 4;
	private static final int ACTION_SET_NEW_HIDE_POINT = 5;
	private static final int ACTION_SET_NORMAL_MODE = 6;
	private static final int ACTION_UPDATE_AREA_ANGLES = 7;
	private static final int ACTION_UPDATE_TOLERANCES = 8;
	public static final int ACTION_SAVE = 9;
	public static final int ACTION_RESET_TO_FACTORY = 12;
	public static final int ACTION_REDEFINE_REFERENCE = 13;
	private static final int ACTION_DO_NOTHING = -1;

	private static final int NEW_MEASUREMENT_STATE = 10;

	private static final int ACTION_SET_TEMPERATURE_COMPENSATION_ALGO_STATE = 10;
	private static final int ACTION_SET_GROUND_FOLLOWER_ALGO_STATE = 11;

	private static final int ACTION_CHANGE_BIPPERMUTED = 14;
	private static final int ACTION_CHANGE_MUTE_ORANGE = 15;
	private static final int ACTION_UPDATE_AREA_ANGLES_GRAY = 16;

	/**
	 * Static, so it keeps the last connected device's version across connections. Until a device
	 * reply replaces it, 0xFFF (4095) passes every "> 292" check, and the setters that test it
	 * queue their action even before a device answers.
	 */
	private static short mFirmwareVersion = 0xFFF;
	/**
	 * Holds one pending request. A later setter overwrites an earlier one that the worker has not
	 * yet taken.
	 */
	private int mAction = ACTION_DO_NOTHING;
	private int mState = STATE_DISCONNECTED;
	private AISDeviceThread mThread;
	/**
	 * Changed only after the device accepts a sensitivity command or reports one in its state, so
	 * getSensitivity returns the last value the device confirmed, not the last one asked for.
	 */
	private int mSensitivity = 2;
	private short mToleranceGround = 60;
	private short mTolerance = 20;
	private boolean mHide = false;
	private PointF mHiddenPoint;
	private short mAngleStart = 8192;
	private short mAngleStop = 16384;
	private short mAngleRef = 0;
	private short mAngleStartGray = 0;
	private short mAngleStopGray = 0;
	private boolean mBipperMuted = false;
	private boolean mMuteOutOfOrange = false;
	/**
	 * Stored as 1 or 0 by the setters and sent as a two-byte little-endian word.
	 * updateCurrentState overwrites them with the device's own words, so any nonzero reply reads
	 * back as true.
	 */
	private short mDisableTemperatureAlgo = 0;
	private short mDisableGroundFollowerAlgo = 0;

	/**
	 * Read under the lock by the worker on each pass, so toggling them takes effect on the next
	 * pass without queuing an action.
	 */
	private boolean mRequestTemperatureCompensation = false;
	private boolean mRequestHiddenQuantity = false;
	private boolean mDisplayAngleValue = false;
	private boolean mDisplayHiddenRawValues = false;

	/**
	 * Runs on the looper thread of whoever built the singleton, so every listener callback it
	 * makes arrives on that thread, never on the worker.
	 */
	private final static class AISHandler extends Handler {

		private final WeakReference<AISDeviceHandler> mAISDeviceHandler;

		AISHandler(AISDeviceHandler xAISDeviceHandler) {
			mAISDeviceHandler = new WeakReference<AISDeviceHandler>(
					xAISDeviceHandler);
		}

		@Override
		public void handleMessage(Message msg) {
			// If the referent has been cleared, queued messages are dropped without touching the
			// listeners.
			AISDeviceHandler aisDeviceHandler = mAISDeviceHandler.get();
			if (aisDeviceHandler == null) {
				return;
			}

			short[] value;
			String message;

			switch (msg.what) {

			// The obj array has length 2 here (x, y). Both values go to dataProcessor before any
			// listener sees them, so listeners that query the processor already see this point.
			case NEW_VALUE:
				value = (short[]) msg.obj;
				aisDeviceHandler.dataProcessor.feed(value[0], value[1]);

				for (AISDeviceHandlerListener aisDeviceHandlerListener : aisDeviceHandler.mCallbacks) {
					aisDeviceHandlerListener.onNewValue(value[0], value[1]);
				}
				break;

			case CONNECTED:
				for (AISDeviceHandlerListener aisDeviceHandlerListener : aisDeviceHandler.mCallbacks) {
					aisDeviceHandlerListener.onConnected();
				}
				break;

			case ERROR:
				message = (String) msg.obj;

				// Errors build up until readAndFlushError is called, with a space between them;
				// for example, "Error during connection" followed by "Communication error" gives
				// "Error during connection Communication error".
				if (!aisDeviceHandler.mError.equals(""))
					aisDeviceHandler.mError = aisDeviceHandler.mError + " ";
				aisDeviceHandler.mError = aisDeviceHandler.mError + message;

				for (AISDeviceHandlerListener aisDeviceHandlerListener : aisDeviceHandler.mCallbacks) {
					aisDeviceHandlerListener.onError(message);
				}
				break;

			case MESSAGE:
				message = (String) msg.obj;

				for (AISDeviceHandlerListener aisDeviceHandlerListener : aisDeviceHandler.mCallbacks) {
					aisDeviceHandlerListener.onMessage((String) msg.obj);
				}
				break;

			case ACTION_DONE:
				// The action code was boxed into an Integer by obtainMessage, so this unboxing
				// cast must match that type.
				int action = (Integer) msg.obj;

				for (AISDeviceHandlerListener aisDeviceHandlerListener : aisDeviceHandler.mCallbacks) {
					aisDeviceHandlerListener.onActionDone(action);
				}
				break;

			case NEW_BATTERY_STATUS:
				// Boxed as Short by the worker, so the cast must stay Short, not Integer.
				short batteryValue = (Short) msg.obj;

				for (AISDeviceHandlerListener aisDeviceHandlerListener : aisDeviceHandler.mCallbacks) {
					aisDeviceHandlerListener.onNewBatteryValue(batteryValue);
				}
				break;

			case NEW_TEMPERATURE_COMPENSATION_VALUE:
				short temperatureValue = (Short) msg.obj;

				for (AISDeviceHandlerListener aisDeviceHandlerListener : aisDeviceHandler.mCallbacks) {
					aisDeviceHandlerListener
							.onTemperatureCompensationValue(temperatureValue);
				}
				break;

			case NEW_EXPERT_VALUE:
				// This array has length 3: x, y and the ground quantity.
				value = (short[]) msg.obj;
				aisDeviceHandler.dataProcessor.feed(value[0], value[1]);

				for (AISDeviceHandlerListener aisDeviceHandlerListener : aisDeviceHandler.mCallbacks) {
					aisDeviceHandlerListener.onNewExpertValue(value[0],
							value[1], value[2]);
				}
				break;

			case NEW_MEASUREMENT_STATE:
				// This array has length 8, in the order filled by the worker's
				// NEW_MEASUREMENT_STATE message: x, y, drift x, drift y, filtered battery,
				// amplitude, ground quantity and hidden angle.
				value = (short[]) msg.obj;
				aisDeviceHandler.dataProcessor.feed(value[0], value[1]);

				for (AISDeviceHandlerListener aisDeviceHandlerListener : aisDeviceHandler.mCallbacks) {
					aisDeviceHandlerListener.onNewSystemState(value[0],
							value[1], value[2], value[3], value[4], value[5],
							value[6], value[7]);
				}
				break;

			case NEW_HIDE_STATUS:
				// The message carries no payload, so listeners get mHide and mHiddenPoint as they
				// are when the message is handled, not when it was posted.
				for (AISDeviceHandlerListener aisDeviceHandlerListener : aisDeviceHandler.mCallbacks) {
					aisDeviceHandlerListener.onNewHideStatus(aisDeviceHandler.mHide,
							aisDeviceHandler.mHiddenPoint);
				}
				break;

			default:
				break;
			}

		}
	}

	/**
	 * Built in the field initialiser with Handler's no-argument constructor, which binds to the
	 * current thread's Looper. The singleton must therefore first be touched on a thread that has
	 * one.
	 */
	private AISHandler mHandler = new AISHandler(this);
	/**
	 * A plain ArrayList. attach and detach change it from the caller's thread, while handleMessage
	 * and signalMaterialChange walk it with for-each loops.
	 */
	private List<AISDeviceHandlerListener> mCallbacks = new ArrayList<AISDeviceHandlerListener>();

	public DataProcessor dataProcessor = new DataProcessor();
	/**
	 * Smooths battery readings. Its window is reset by setCount and clear during each handshake,
	 * and it is fed either by updateBatteryValue or by the battery word of each system state read.
	 */
	private MovingAverageFilter mBatteryStatus = new MovingAverageFilter(5);

	private String mError = "";

	/**
	 * Callbacks arrive on the handler's thread. There are two exceptions: onMaterialChanged runs
	 * on the thread that calls signalMaterialChange, and the first onNewHideStatus runs inside
	 * attach.
	 */
	public interface AISDeviceHandlerListener {
		public void onConnected();

		public void onError(String message);

		public void onMessage(String message);

		public void onActionDone(int action);

		public void onNewValue(short x, short y);

		public void onNewBatteryValue(short batteryValue);

		public void onTemperatureCompensationValue(short temperatureValue);

		public void onNewHideStatus(boolean hidden, PointF hiddenPoint);

		public void onNewExpertValue(short x, short y, short ground);

		public void onNewSystemState(short x, short y, short driftx,
				short drifty, short battery, short amplitude, short ground,
				short hideAngle);

		public void onMaterialChanged();
	}

	private AISDeviceHandler() {
	}

	/**
	 * Returns the accumulated text and resets it to empty, so each error is returned by exactly
	 * one call.
	 */
	public String readAndFlushError() {

		String error = mError;
		mError = "";

		return error;
	}

	public static AISDeviceHandler getInstance() {
		return instance;
	}

	/**
	 * Does nothing for a null address or when a connection is already open or opening. The OPENING
	 * state is set before the thread starts, so a second call made at once is also turned away.
	 */
	public void openConnection(String device) {
		if (device == null)
			return;

		if (getState() != STATE_DISCONNECTED)
			return;

		// The address string is resolved through the default adapter, and the worker owns the
		// resulting device from here on.
		setState(STATE_OPENING_CONNECTION);

		BluetoothDevice remoteDevice = BluetoothAdapter.getDefaultAdapter()
				.getRemoteDevice(device);
		mThread = new AISDeviceThread(remoteDevice);
		mThread.start();
	}

	/**
	 * Only marks the worker cancelled; the state stays non-disconnected until the worker has sent
	 * its disconnect command and closed the socket. An openConnection call in that window returns
	 * without doing anything. Clearing mThread makes a repeat call a no-op.
	 */
	public void closeConnection() {
		if (mThread != null) {
			mThread.cancel();
			mThread = null;
		}
	}

	/**
	 * Same steps as closeConnection: the worker is marked cancelled and dropped, and it shuts the
	 * link down on its own next pass.
	 */
	public void closeConnectionForPause() {
		if (mThread != null) {
			mThread.cancel();
			mThread = null;
		}
	}

	/**
	 * The list accepts duplicates, so attaching the same listener twice makes it receive every
	 * callback twice, and one detach removes only one copy.
	 */
	public void attach(AISDeviceHandlerListener xAISDeviceHandlerListener) {
		mCallbacks.add(xAISDeviceHandlerListener);
		
		// to ensure new observers have intial status of hiding
		xAISDeviceHandlerListener.onNewHideStatus(mHide, mHiddenPoint);
	}

	public void detach(AISDeviceHandlerListener xAISDeviceHandlerListener) {
		mCallbacks.remove(xAISDeviceHandlerListener);
	}

	/**
	 * Writes any code straight into the slot without checking it, replacing whatever was pending.
	 */
	public synchronized void setAction(int xAction) {
		mAction = xAction;
	}

	public synchronized int getSensitivity() {
		return mSensitivity;
	}

	public static synchronized short getFirmwareVersion() {
		return mFirmwareVersion;
	}

	public synchronized short getToleranceGround() {
		return mToleranceGround;
	}

	public synchronized short getTolerance() {
		return mTolerance;
	}

	public synchronized short getAngleStart() {
		return mAngleStart;
	}

	public synchronized short getAngleStartGray() {
		return mAngleStartGray;
	}

	public synchronized short getAngleStop() {
		return mAngleStop;
	}

	public synchronized short getAngleStopGray() {
		return mAngleStopGray;
	}
	
	public synchronized short getAngleRef() {
		return mAngleRef;
	}
	
	/**
	 * The device encodes 180 degrees as 32768 units; for example, mAngleRef 8192 gives 8192 × 180
	 * / 32768 = 45.0 degrees.
	 */
	public synchronized float getAngleRefDegree() {
		return (mAngleRef * 180.0f) / 32768.0f;
	}

	/**
	 * The new values are stored before the worker sends them, so the getters return them at once,
	 * and the next full state read replaces them with the device's values.
	 */
	public synchronized void setAreaAngles(short angleStart, short angleStop) {
		mAngleStart = angleStart;
		mAngleStop = angleStop;
		mAction = ACTION_UPDATE_AREA_ANGLES;
	}

	/**
	 * Queues ACTION_UPDATE_AREA_ANGLES_GRAY; when it runs, the worker sends both values as two
	 * little-endian words.
	 */
	public synchronized void setAreaAnglesGray(short angleStartGray, short angleStopGray) {
		mAngleStartGray = angleStartGray;
		mAngleStopGray = angleStopGray;
		mAction = ACTION_UPDATE_AREA_ANGLES_GRAY;
	}
	
	/**
	 * Sent in this order: the first parameter fills the first word and the second parameter fills
	 * the second.
	 */
	public synchronized void setTolerances(short withGround, short withoutGround) {
		mToleranceGround = withGround;
		mTolerance = withoutGround;
		mAction = ACTION_UPDATE_TOLERANCES;
	}

	public synchronized void saveToFlash() {
		mAction = ACTION_SAVE;
	}

	public synchronized void resetToFactory() {
		mAction = ACTION_RESET_TO_FACTORY;
	}

	/**
	 * Only queues the request. Any value other than 0 or 1 maps to sensitivity 2; for example,
	 * setSensitivity(7) queues ACTION_SET_SENSITIVITY_2.
	 */
	public synchronized void setSensitivity(int value) {
		switch (value) {
		case 0:
			mAction = ACTION_SET_SENSITIVITY_0;
			break;
		case 1:
			mAction = ACTION_SET_SENSITIVITY_1;
			break;
		case 2:
		default:
			mAction = ACTION_SET_SENSITIVITY_2;
			break;
		}
	}

	public synchronized void setRequireTemperatureCompensation(boolean flag) {
		mRequestTemperatureCompensation = flag;
	}

	public synchronized void setRequireHiddenQuantity(boolean flag) {
		mRequestHiddenQuantity = flag;
	}

	public synchronized void setDisplayAngleValue(boolean flag) {
		mDisplayAngleValue = flag;
	}
	
	public synchronized boolean getRequireHiddenQuantityState() {
		return mRequestHiddenQuantity;
	}
	
	public synchronized boolean getDisplayAngleValue() {
		return mDisplayAngleValue;
	}
	
	public synchronized void setDisplayHiddenRawValues(boolean flag) {
		mDisplayHiddenRawValues = flag;
	}
	
	public synchronized boolean getDisplayHiddenRawValues() {
		return mDisplayHiddenRawValues;
	}
	
	/**
	 * Checked only on the firmware 289-or-newer path, where it keeps raw x and y from being
	 * replaced by the hidden-point projection.
	 */
	private boolean mExpertDisplay = false;
	
	public synchronized void setExpertDisplay(boolean flag) {
		mExpertDisplay = flag;
	}

	public synchronized boolean getTemperatureAlgoState() {
		return (mDisableTemperatureAlgo != 0);
	}
	
	/**
	 * true becomes the word 1 and false becomes 0. This is stored at once and sent on the worker's
	 * next pass.
	 */
	public synchronized void setTemperatureAlgoState(boolean state) {
		mDisableTemperatureAlgo = (short) ((state) ? 1 : 0);
		mAction = ACTION_SET_TEMPERATURE_COMPENSATION_ALGO_STATE;
	}

	public synchronized boolean getGroundFollowerAlgoState() {
		return (mDisableGroundFollowerAlgo != 0);
	}	
	
	public synchronized void setGroundFollowerAlgoState(boolean state) {
		mDisableGroundFollowerAlgo = (short) ((state) ? 1 : 0);
		mAction = ACTION_SET_GROUND_FOLLOWER_ALGO_STATE;
	}
	
	
	private synchronized void setState(int xState) {
		mState = xState;
	}

	public synchronized int getState() {
		return mState;
	}

	/**
	 * hiddenPoint must be non-null when hide is true; setHidePoint sends nothing while the point
	 * is null. mHide itself changes only after the device answers.
	 */
	public synchronized void setHideState(boolean hide, PointF hiddenPoint) {
		mHiddenPoint = hiddenPoint;
		if (hide)
			mAction = ACTION_SET_NEW_HIDE_POINT;
		else
			mAction = ACTION_SET_NORMAL_MODE;
	}

	public synchronized boolean getHideStatus() {
		return mHide;
	}

	/**
	 * Calls each listener directly on the calling thread while holding this object's lock, so the
	 * worker's synchronized sections wait until every listener returns.
	 */
	public synchronized void signalMaterialChange() {
		for (AISDeviceHandlerListener aisDeviceHandlerListener : mCallbacks) {
			aisDeviceHandlerListener.onMaterialChanged();
		}
	}

	/**
	 * Owns the socket and streams for one connection and is the only writer of the measured fields
	 * below. Each helper returns 0 on success or -1 after it has already reported "Communication
	 * error", set DISCONNECTED and closed all three streams; every caller then simply returns,
	 * which ends the thread.
	 */
	private class AISDeviceThread extends Thread {

		private final BluetoothDevice mDevice;
		/**
		 * Set by cancel. Kept apart from the action slot, which the run's start and every setter
		 * overwrite, so the request to close is never lost.
		 */
		private volatile boolean mCancelled = false;

		/**
		 * Latest decoded readings. Only this thread writes them, and each message copies them into
		 * a new array so the handler never shares them.
		 */
		private short mMeasuredX;
		private short mMeasuredY;
		private short mDriftX;
		private short mDriftY;
		private short mBattery;
		private short mAmplitude;
		private short mGroundQuantity;
		private short mHiddenAngle;

		AISDeviceThread(BluetoothDevice xDevice) {

			mDevice = xDevice;

			mMeasuredX = 0;
			mMeasuredY = 0;
			mDriftX = 0;
			mDriftY = 0;
			mBattery = 0;
			mAmplitude = 0;
			mGroundQuantity = 0;
			mHiddenAngle = 0;

		}

		/**
		 * Asks for a two-byte reply and decodes it little-endian into the static firmware version.
		 * Every later step of the handshake depends on this value.
		 */
		private int readFirmware(InputStream inputStream,
				OutputStream outputStream,
				BluetoothConnector.BluetoothSocketWrapper bluetoothSocket) {

			byte[] receiveBufferData = new byte[2];

			byte[] data;
			short fwVersion = 0;
			try {
				data = CRCUtils.sendWithCRC(inputStream, outputStream,
						(byte) 0x10, receiveBufferData.length);

				int i = 0;
				short tmp = 0;

				// Little-endian decode: the high byte is shifted in first, then the low byte is
				// ORed in. For example, the bytes {0x21, 0x01} give 0x0121 = 289, and {0x00, 0x80}
				// gives -32768 because the result is a short.
				tmp |= data[i + 1] & 0xFF;
				tmp <<= 8;
				tmp |= data[i + 0] & 0xFF;
				fwVersion = tmp;
			} catch (Exception e) {
				e.printStackTrace();
				mHandler.obtainMessage(ERROR, -1, -1, "Communication error")
						.sendToTarget();
				setState(STATE_DISCONNECTED);
				try {
					inputStream.close();
				} catch (IOException e1) {
				}
				try {
					outputStream.close();
				} catch (IOException e1) {
				}
				try {
					bluetoothSocket.close();
				} catch (IOException e1) {
				}
				return -1;
			}

			// Stored only after a full decode, so a failed read leaves the previous connection's
			// version in place.
			synchronized (AISDeviceHandler.this) {
				mFirmwareVersion = fwVersion;
			}

			return 0;
		}

		/**
		 * Sends the calibration command and then keeps polling measurements. It returns only when
		 * a reading has neither coordinate equal to -32000, or when a poll fails.
		 */
		private int doCoarseCalibration(InputStream inputStream,
				OutputStream outputStream,
				BluetoothConnector.BluetoothSocketWrapper bluetoothSocket) {

			try {
				CRCUtils.sendWithCRC(10000, inputStream, outputStream,
						(byte) 0xDC, 10);
			} catch (Exception e) {
				e.printStackTrace();
				mHandler.obtainMessage(ERROR, -1, -1, "Communication error")
						.sendToTarget();
				setState(STATE_DISCONNECTED);
				try {
					inputStream.close();
				} catch (IOException e1) {
				}
				try {
					outputStream.close();
				} catch (IOException e1) {
				}
				try {
					bluetoothSocket.close();
				} catch (IOException e1) {
				}
				return -1;
			}

			// No retry limit: each pass is one measurement exchange, and the loop ends on the
			// first reading where both coordinates differ from -32000.
			do {

				if (updateMeasurementValue(inputStream, outputStream,
						bluetoothSocket) != 0)
					return -1;

			} while (!((mMeasuredX != -32000) && (mMeasuredY != -32000)));

			return 0;
		}

		/**
		 * Encodes the level as one little-endian word, sends it, then waits for a usable
		 * measurement in the same way as doCoarseCalibration. The caller updates mSensitivity only
		 * after this returns 0.
		 */
		private int setDeviceSensitivity(short sensitivity,
				InputStream inputStream, OutputStream outputStream,
				BluetoothConnector.BluetoothSocketWrapper bluetoothSocket) {

			byte[] data = new byte[2];

			int i = 0;
			// For example, sensitivity 2 is sent as the bytes {0x02, 0x00}.
			data[i + 0] = (byte) (sensitivity & 0xFF);
			data[i + 1] = (byte) ((sensitivity >> 8) & 0xFF);

			try {
				CRCUtils.sendWithCRC(10000, inputStream, outputStream,
						(byte) 0xDD, data, 10);
			} catch (Exception e) {
				e.printStackTrace();
				mHandler.obtainMessage(ERROR, -1, -1, "Communication error")
						.sendToTarget();
				setState(STATE_DISCONNECTED);
				try {
					inputStream.close();
				} catch (IOException e1) {
				}
				try {
					outputStream.close();
				} catch (IOException e1) {
				}
				try {
					bluetoothSocket.close();
				} catch (IOException e1) {
				}
				return -1;
			}

			do {

				if (updateMeasurementValue(inputStream, outputStream,
						bluetoothSocket) != 0)
					return -1;

			} while (!((mMeasuredX != -32000) && (mMeasuredY != -32000)));

			return 0;
		}

		/**
		 * Reads a four-byte reply: x from bytes 0 and 1, y from bytes 2 and 3. Callers compare
		 * both against -32000 before forwarding them.
		 */
		private int updateMeasurementValue(InputStream inputStream,
				OutputStream outputStream,
				BluetoothConnector.BluetoothSocketWrapper bluetoothSocket) {

			byte[] receiveBufferData = new byte[4];
			byte[] data;

			try {
				data = CRCUtils.sendWithCRC(inputStream, outputStream,
						(byte) 0xDA, receiveBufferData.length);

				int i = 0;

				mMeasuredX = 0;
				mMeasuredX |= data[i + 1] & 0xFF;
				mMeasuredX <<= 8;
				mMeasuredX |= data[i + 0] & 0xFF;

				mMeasuredY = 0;
				mMeasuredY |= data[i + 3] & 0xFF;
				mMeasuredY <<= 8;
				mMeasuredY |= data[i + 2] & 0xFF;

				return 0;
			} catch (Exception e) {
				e.printStackTrace();
				mHandler.obtainMessage(ERROR, -1, -1, "Communication error")
						.sendToTarget();
				setState(STATE_DISCONNECTED);
				try {
					inputStream.close();
				} catch (IOException e1) {
				}
				try {
					outputStream.close();
				} catch (IOException e1) {
				}
				try {
					bluetoothSocket.close();
				} catch (IOException e1) {
				}
				return -1;
			}
		}

		/**
		 * Reads a 16-byte reply as eight little-endian words in this order: x, y, drift x, drift
		 * y, battery, amplitude, ground quantity and hidden angle. This is the only poll on the
		 * firmware 289-or-newer path.
		 */
		private int readSystemMeasurementState(InputStream inputStream,
				OutputStream outputStream,
				BluetoothConnector.BluetoothSocketWrapper bluetoothSocket) {

			byte[] receiveBufferData = new byte[16];
			byte[] data;

			try {
				data = CRCUtils.sendWithCRC(inputStream, outputStream,
						(byte) 0xE3, receiveBufferData.length);

				int i = 0;

				mMeasuredX = 0;
				mMeasuredX |= data[i + 1] & 0xFF;
				mMeasuredX <<= 8;
				mMeasuredX |= data[i + 0] & 0xFF;

				mMeasuredY = 0;
				mMeasuredY |= data[i + 3] & 0xFF;
				mMeasuredY <<= 8;
				mMeasuredY |= data[i + 2] & 0xFF;

				mDriftX = 0;
				mDriftX |= data[i + 5] & 0xFF;
				mDriftX <<= 8;
				mDriftX |= data[i + 4] & 0xFF;

				mDriftY = 0;
				mDriftY |= data[i + 7] & 0xFF;
				mDriftY <<= 8;
				mDriftY |= data[i + 6] & 0xFF;

				mBattery = 0;
				mBattery |= data[i + 9] & 0xFF;
				mBattery <<= 8;
				mBattery |= data[i + 8] & 0xFF;

				mAmplitude = 0;
				mAmplitude |= data[i + 11] & 0xFF;
				mAmplitude <<= 8;
				mAmplitude |= data[i + 10] & 0xFF;

				mGroundQuantity = 0;
				mGroundQuantity |= data[i + 13] & 0xFF;
				mGroundQuantity <<= 8;
				mGroundQuantity |= data[i + 12] & 0xFF;

				mHiddenAngle = 0;
				mHiddenAngle |= data[i + 15] & 0xFF;
				mHiddenAngle <<= 8;
				mHiddenAngle |= data[i + 14] & 0xFF;

				return 0;
			} catch (Exception e) {
				e.printStackTrace();
				mHandler.obtainMessage(ERROR, -1, -1, "Communication error")
						.sendToTarget();
				setState(STATE_DISCONNECTED);
				try {
					inputStream.close();
				} catch (IOException e1) {
				}
				try {
					outputStream.close();
				} catch (IOException e1) {
				}
				try {
					bluetoothSocket.close();
				} catch (IOException e1) {
				}
				return -1;
			}
		}

		/**
		 * Used only for firmware older than 289. The raw word is added to the moving average, and
		 * the averaged value, cast to short, is posted to the listeners.
		 */
		private int updateBatteryValue(InputStream inputStream,
				OutputStream outputStream,
				BluetoothConnector.BluetoothSocketWrapper bluetoothSocket) {

			byte[] receiveBufferData = new byte[2];
			byte[] data;

			try {
				data = CRCUtils.sendWithCRC(inputStream, outputStream,
						(byte) 0xD9, receiveBufferData.length);

				int i = 0;

				short tmp = 0;
				tmp |= data[i + 1] & 0xFF;
				tmp <<= 8;
				tmp |= data[i + 0] & 0xFF;

				mBatteryStatus.add((float) tmp);

				// compute returns a float, and the cast drops the fraction.
				short batteryValue = (short) mBatteryStatus.compute();
				mHandler.obtainMessage(NEW_BATTERY_STATUS, -1, -1, batteryValue)
						.sendToTarget();

				return 0;
			} catch (Exception e) {
				e.printStackTrace();
				mHandler.obtainMessage(ERROR, -1, -1, "Communication error")
						.sendToTarget();
				setState(STATE_DISCONNECTED);
				try {
					inputStream.close();
				} catch (IOException e1) {
				}
				try {
					outputStream.close();
				} catch (IOException e1) {
				}
				try {
					bluetoothSocket.close();
				} catch (IOException e1) {
				}
				return -1;
			}
		}

		/**
		 * Decodes a two-byte word and posts it unchanged. The caller limits how often this runs.
		 */
		private int updateTemperatureCompensationValue(
				InputStream inputStream, OutputStream outputStream,
				BluetoothConnector.BluetoothSocketWrapper bluetoothSocket) {

			byte[] receiveBufferData = new byte[2];
			byte[] data;

			try {
				data = CRCUtils.sendWithCRC(inputStream, outputStream,
						(byte) 0xE8, receiveBufferData.length);

				int i = 0;

				short tmp = 0;
				tmp |= data[i + 1] & 0xFF;
				tmp <<= 8;
				tmp |= data[i + 0] & 0xFF;

				mHandler.obtainMessage(NEW_TEMPERATURE_COMPENSATION_VALUE, -1, -1,
						tmp).sendToTarget();

				return 0;
			} catch (Exception e) {
				e.printStackTrace();
				mHandler.obtainMessage(ERROR, -1, -1, "Communication error")
						.sendToTarget();
				setState(STATE_DISCONNECTED);
				try {
					inputStream.close();
				} catch (IOException e1) {
				}
				try {
					outputStream.close();
				} catch (IOException e1) {
				}
				try {
					bluetoothSocket.close();
				} catch (IOException e1) {
				}
				return -1;
			}
		}

		/**
		 * Reads a six-byte reply: x, y and the ground quantity as little-endian words. It updates
		 * the same measured fields that the NEW_EXPERT_VALUE message copies.
		 */
		private int updateGroundQuantityValue(InputStream inputStream,
				OutputStream outputStream,
				BluetoothConnector.BluetoothSocketWrapper bluetoothSocket) {

			byte[] receiveBufferData = new byte[6];
			byte[] data;

			try {
				data = CRCUtils.sendWithCRC(inputStream, outputStream,
						(byte) 0xE9, receiveBufferData.length);

				int i = 0;

				mMeasuredX = 0;
				mMeasuredX |= data[i + 1] & 0xFF;
				mMeasuredX <<= 8;
				mMeasuredX |= data[i + 0] & 0xFF;

				mMeasuredY = 0;
				mMeasuredY |= data[i + 3] & 0xFF;
				mMeasuredY <<= 8;
				mMeasuredY |= data[i + 2] & 0xFF;

				mGroundQuantity = 0;
				mGroundQuantity |= data[i + 5] & 0xFF;
				mGroundQuantity <<= 8;
				mGroundQuantity |= data[i + 4] & 0xFF;

				return 0;
			} catch (Exception e) {
				e.printStackTrace();
				mHandler.obtainMessage(ERROR, -1, -1, "Communication error")
						.sendToTarget();
				setState(STATE_DISCONNECTED);
				try {
					inputStream.close();
				} catch (IOException e1) {
				}
				try {
					outputStream.close();
				} catch (IOException e1) {
				}
				try {
					bluetoothSocket.close();
				} catch (IOException e1) {
				}
				return -1;
			}
		}

		/**
		 * Reads the device's full configuration into the shared fields and queues the hide or
		 * normal-mode command that matches it. The firmware version must already be known, because
		 * it decides both the command byte and the reply length.
		 */
		private int updateCurrentState(InputStream inputStream,
				OutputStream outputStream,
				BluetoothConnector.BluetoothSocketWrapper bluetoothSocket) {

			byte[] receiveBufferData;
			byte cmd;
			// Above 292 the reply has 37 bytes and carries the gray area and the orange flag;
			// otherwise it has 31 bytes.
			if (mFirmwareVersion > 292) {
				receiveBufferData = new byte[37];
				cmd = (byte) 0xD8;
			} else if (mFirmwareVersion > 291) {
				receiveBufferData = new byte[31];
				cmd = (byte) 0xD7;
			} else {
				receiveBufferData = new byte[31];
				cmd = (byte) 0xD7;
			}

			byte[] data;

			try {
				data = CRCUtils.sendWithCRC(inputStream, outputStream, cmd,
						receiveBufferData.length);
			} catch (Exception e) {
				e.printStackTrace();
				mHandler.obtainMessage(ERROR, -1, -1, "Communication error")
						.sendToTarget();
				setState(STATE_DISCONNECTED);
				try {
					inputStream.close();
				} catch (IOException e1) {
				}
				try {
					outputStream.close();
				} catch (IOException e1) {
				}
				try {
					bluetoothSocket.close();
				} catch (IOException e1) {
				}
				return -1;
			}

			// Word 0 is the hide flag. Only the value 1 counts as hidden; any other value is
			// treated as normal mode.
			int i = 0;
			short tmp = 0;

			tmp |= data[i + 1] & 0xFF;
			tmp <<= 8;
			tmp |= data[i + 0] & 0xFF;

			boolean hide = false;
			short hideRefX = 0;
			short hideRefY = 0;
			short hidePointX = 0;
			short hidePointY = 0;

			// The reference point is in bytes 6 to 9 and the hidden point in bytes 10 to 13; they
			// are decoded only when the flag is 1. Bytes 2 to 5 are never read.
			if (tmp == 1) {
				hide = true;

				tmp = 0;
				tmp |= data[i + 7] & 0xFF;
				tmp <<= 8;
				tmp |= data[i + 6] & 0xFF;
				hideRefX = tmp;

				tmp = 0;
				tmp |= data[i + 9] & 0xFF;
				tmp <<= 8;
				tmp |= data[i + 8] & 0xFF;
				hideRefY = tmp;

				tmp = 0;
				tmp |= data[i + 11] & 0xFF;
				tmp <<= 8;
				tmp |= data[i + 10] & 0xFF;
				hidePointX = tmp;

				tmp = 0;
				tmp |= data[i + 13] & 0xFF;
				tmp <<= 8;
				tmp |= data[i + 12] & 0xFF;
				hidePointY = tmp;
			}

			// The rest of the layout is fixed little-endian words: sensitivity at 14, area start
			// at 16, area stop at 18, temperature word at 20, reference angle at 22, ground
			// tolerance at 24, tolerance at 26 and ground follower word at 28.
			tmp = 0;
			tmp |= data[i + 15] & 0xFF;
			tmp <<= 8;
			tmp |= data[i + 14] & 0xFF;
			short sensitivity = tmp;

			tmp = 0;
			tmp |= data[i + 17] & 0xFF;
			tmp <<= 8;
			tmp |= data[i + 16] & 0xFF;
			short angleStart = tmp;

			tmp = 0;
			tmp |= data[i + 19] & 0xFF;
			tmp <<= 8;
			tmp |= data[i + 18] & 0xFF;
			short angleStop = tmp;

			tmp = 0;
			tmp |= data[i + 21] & 0xFF;
			tmp <<= 8;
			tmp |= data[i + 20] & 0xFF;
			short disableTemperatureAlgo = tmp;
			
			tmp = 0;
			tmp |= data[i + 23] & 0xFF;
			tmp <<= 8;
			tmp |= data[i + 22] & 0xFF;
			short angleRef = tmp;
			
			tmp = 0;
			tmp |= data[i + 25] & 0xFF;
			tmp <<= 8;
			tmp |= data[i + 24] & 0xFF;
			short toleranceGround = tmp;

			tmp = 0;
			tmp |= data[i + 27] & 0xFF;
			tmp <<= 8;
			tmp |= data[i + 26] & 0xFF;
			short tolerance = tmp;

			tmp = 0;
			tmp |= data[i + 29] & 0xFF;
			tmp <<= 8;
			tmp |= data[i + 28] & 0xFF;
			short disableGroundFollowerAlgo = tmp;

			
			// A single byte at offset 30 rather than a word, which is why the newer fields begin
			// at the odd offset 31.
			short muteBipper = 0;
			if (mFirmwareVersion > 291) {
				muteBipper = 0;
				muteBipper |= data[i + 30] & 0xFF;
			}
			
			short muteOutOfOrange = 0;
			short angleStartGrey = 0;
			short angleStopGrey = 0;
			// Mute-out-of-orange at bytes 31 and 32, gray start at 33 and 34, gray stop at 35 and
			// 36; these offsets exist only in the 37-byte reply.
			if (mFirmwareVersion > 292) {
				muteOutOfOrange = 0;
				muteOutOfOrange |= data[i + 32] & 0xFF;
				muteOutOfOrange <<= 8;
				muteOutOfOrange |= data[i + 31] & 0xFF;
				
				angleStartGrey = 0;
				angleStartGrey |= data[i + 34] & 0xFF;
				angleStartGrey <<= 8;
				angleStartGrey |= data[i + 33] & 0xFF;

				angleStopGrey = 0;
				angleStopGrey |= data[i + 36] & 0xFF;
				angleStopGrey <<= 8;
				angleStopGrey |= data[i + 35] & 0xFF;
			}

			// A reported sensitivity outside 0 to 2 leaves the last confirmed value unchanged.
			if (sensitivity < 0 || sensitivity > 2) {
			} else {
				synchronized (AISDeviceHandler.this) {
					mSensitivity = sensitivity;
				}
			}

			// All fields are written under one lock, so a UI thread calling the synchronized
			// getters never sees a mix of old and new area angles or tolerances.
			synchronized (AISDeviceHandler.this) {
				mAngleStart = angleStart;
				mAngleStop = angleStop;
				mDisableTemperatureAlgo = disableTemperatureAlgo;
				mAngleRef = angleRef;
				mToleranceGround = toleranceGround;
				mTolerance = tolerance;
				mDisableGroundFollowerAlgo = disableGroundFollowerAlgo;
				
				if (mFirmwareVersion > 292) {
					mBipperMuted = muteBipper == 1;
					mMuteOutOfOrange = muteOutOfOrange == 1;
					mAngleStartGray = angleStartGrey;
					mAngleStopGray = angleStopGrey;
				}
			}

			// Passes the hidden point relative to the reference; for example, a reference of (100,
			// 50) and a point of (130, 90) give (30, 40). setHideState also sets mAction, so the
			// loop's next pass resends hide or normal mode and mHide follows the device.
			if (hide) {
				setHideState(true, new PointF(hidePointX - hideRefX, hidePointY - hideRefY));
			} else {
				setHideState(false, null);
			}

			return 0;
		}

		/**
		 * Sends the hidden point as two little-endian words. mHide becomes true and listeners are
		 * told only after the device has accepted it.
		 */
		private int setHidePoint(InputStream inputStream,
				OutputStream outputStream,
				BluetoothConnector.BluetoothSocketWrapper bluetoothSocket) {

			PointF hiddenPoint;
			synchronized (AISDeviceHandler.this) {
				hiddenPoint = mHiddenPoint;
			}
			// Normal mode was asked for since this action was taken; its own request follows.
			if (hiddenPoint == null)
				return 0;

			// The float-to-short cast drops the fraction toward zero; for example, 30.7 becomes 30
			// and -2.9 becomes -2.
			short x = (short) hiddenPoint.x;
			short y = (short) hiddenPoint.y;

			byte[] data = new byte[4];

			int i = 0;
			data[i + 0] = (byte) (x & 0xFF);
			data[i + 1] = (byte) ((x >> 8) & 0xFF);
			data[i + 2] = (byte) (y & 0xFF);
			data[i + 3] = (byte) ((y >> 8) & 0xFF);

			try {
				CRCUtils.sendWithCRC(inputStream, outputStream, (byte) 0xDE,
						data);
			} catch (Exception e) {
				e.printStackTrace();
				mHandler.obtainMessage(ERROR, -1, -1, "Communication error")
						.sendToTarget();
				setState(STATE_DISCONNECTED);
				try {
					inputStream.close();
				} catch (IOException e1) {
				}
				try {
					outputStream.close();
				} catch (IOException e1) {
				}
				try {
					bluetoothSocket.close();
				} catch (IOException e1) {
				}
				return -1;
			}

			synchronized (AISDeviceHandler.this) {
				mHide = true;
			}

			mHandler.obtainMessage(NEW_HIDE_STATUS, -1, -1, null).sendToTarget();

			return 0;
		}

		/**
		 * The first command of every handshake; it runs after the streams are open and before the
		 * firmware read.
		 */
		private int doBipConnection(InputStream inputStream,
				OutputStream outputStream,
				BluetoothConnector.BluetoothSocketWrapper bluetoothSocket) {

			try {

				CRCUtils.sendWithCRC(5000, inputStream, outputStream,
						(byte) 0xDF);

			} catch (Exception e) {
				e.printStackTrace();
				mHandler.obtainMessage(ERROR, -1, -1, "Communication error")
						.sendToTarget();
				setState(STATE_DISCONNECTED);
				try {
					inputStream.close();
				} catch (IOException e1) {
				}
				try {
					outputStream.close();
				} catch (IOException e1) {
				}
				try {
					bluetoothSocket.close();
				} catch (IOException e1) {
				}
				return -1;
			}

			return 0;
		}

		/**
		 * The last command sent on a requested close. A failure here still closes everything
		 * through the shared recovery block.
		 */
		private int doBipDisconnection(InputStream inputStream,
				OutputStream outputStream,
				BluetoothConnector.BluetoothSocketWrapper bluetoothSocket) {

			try {
				CRCUtils.sendWithCRC(inputStream, outputStream, (byte) 0xE0);
			} catch (Exception e) {
				e.printStackTrace();
				mHandler.obtainMessage(ERROR, -1, -1, "Communication error")
						.sendToTarget();
				setState(STATE_DISCONNECTED);
				try {
					inputStream.close();
				} catch (IOException e1) {
				}
				try {
					outputStream.close();
				} catch (IOException e1) {
				}
				try {
					bluetoothSocket.close();
				} catch (IOException e1) {
				}
				return -1;
			}
			return 0;
		}

		/**
		 * Used once per connection, on the first loop pass, before any measurement is polled.
		 */
		private int bluetoothCalibration(InputStream inputStream,
				OutputStream outputStream,
				BluetoothConnector.BluetoothSocketWrapper bluetoothSocket) {

			try {
				CRCUtils.sendWithCRC(inputStream, outputStream, (byte) 0xEB);
			} catch (Exception e) {
				e.printStackTrace();
				mHandler.obtainMessage(ERROR, -1, -1, "Communication error")
						.sendToTarget();
				setState(STATE_DISCONNECTED);
				try {
					inputStream.close();
				} catch (IOException e1) {
				}
				try {
					outputStream.close();
				} catch (IOException e1) {
				}
				try {
					bluetoothSocket.close();
				} catch (IOException e1) {
				}
				return -1;
			}

			return 0;
		}

		/**
		 * After the device accepts the command, mHide is cleared and listeners are notified, which
		 * mirrors setHidePoint.
		 */
		private int doSetNormalMode(InputStream inputStream,
				OutputStream outputStream,
				BluetoothConnector.BluetoothSocketWrapper bluetoothSocket) {
			try {
				CRCUtils.sendWithCRC(inputStream, outputStream, (byte) 0xE1, 2);

			} catch (Exception e) {
				e.printStackTrace();
				mHandler.obtainMessage(ERROR, -1, -1, "Communication error")
						.sendToTarget();
				setState(STATE_DISCONNECTED);
				try {
					inputStream.close();
				} catch (IOException e1) {
				}
				try {
					outputStream.close();
				} catch (IOException e1) {
				}
				try {
					bluetoothSocket.close();
				} catch (IOException e1) {
				}
				return -1;
			}

			synchronized (AISDeviceHandler.this) {
				mHide = false;
			}
			mHandler.obtainMessage(NEW_HIDE_STATUS, -1, -1, null).sendToTarget();

			return 0;
		}

		/**
		 * Sends the current area start and stop as two little-endian words, start first.
		 */
		private int updateAnglesArea(InputStream inputStream,
				OutputStream outputStream,
				BluetoothConnector.BluetoothSocketWrapper bluetoothSocket) {

			short angleStart = mAngleStart;
			short angleStop = mAngleStop;

			byte[] data = new byte[4];

			int i = 0;
			data[i + 0] = (byte) (angleStart & 0xFF);
			data[i + 1] = (byte) ((angleStart >> 8) & 0xFF);
			data[i + 2] = (byte) (angleStop & 0xFF);
			data[i + 3] = (byte) ((angleStop >> 8) & 0xFF);

			try {
				CRCUtils.sendWithCRC(inputStream, outputStream, (byte) 0xE2,
						data);
			} catch (Exception e) {
				e.printStackTrace();
				mHandler.obtainMessage(ERROR, -1, -1, "Communication error")
						.sendToTarget();
				setState(STATE_DISCONNECTED);
				try {
					inputStream.close();
				} catch (IOException e1) {
				}
				try {
					outputStream.close();
				} catch (IOException e1) {
				}
				try {
					bluetoothSocket.close();
				} catch (IOException e1) {
				}
				return -1;
			}

			return 0;
		}
		
		/**
		 * Same framing as updateAnglesArea, with its own command byte and the gray values.
		 */
		private int updateAnglesAreaGray(InputStream inputStream,
				OutputStream outputStream,
				BluetoothConnector.BluetoothSocketWrapper bluetoothSocket) {

			short angleStartGray = mAngleStartGray;
			short angleStopGray = mAngleStopGray;

			byte[] data = new byte[4];

			int i = 0;
			data[i + 0] = (byte) (angleStartGray & 0xFF);
			data[i + 1] = (byte) ((angleStartGray >> 8) & 0xFF);
			data[i + 2] = (byte) (angleStopGray & 0xFF);
			data[i + 3] = (byte) ((angleStopGray >> 8) & 0xFF);

			try {
				CRCUtils.sendWithCRC(inputStream, outputStream, (byte) 0xE4,
						data);
			} catch (Exception e) {
				e.printStackTrace();
				mHandler.obtainMessage(ERROR, -1, -1, "Communication error")
						.sendToTarget();
				setState(STATE_DISCONNECTED);
				try {
					inputStream.close();
				} catch (IOException e1) {
				}
				try {
					outputStream.close();
				} catch (IOException e1) {
				}
				try {
					bluetoothSocket.close();
				} catch (IOException e1) {
				}
				return -1;
			}

			return 0;
		}

		/**
		 * The ground tolerance fills the first word and the plain tolerance the second, matching
		 * the order in which updateCurrentState decodes them.
		 */
		private int updateTolerances(InputStream inputStream,
				OutputStream outputStream,
				BluetoothConnector.BluetoothSocketWrapper bluetoothSocket) {

			short toleranceGround = mToleranceGround;
			short tolerance = mTolerance;

			byte[] data = new byte[4];

			int i = 0;
			data[i + 0] = (byte) (toleranceGround & 0xFF);
			data[i + 1] = (byte) ((toleranceGround >> 8) & 0xFF);
			data[i + 2] = (byte) (tolerance & 0xFF);
			data[i + 3] = (byte) ((tolerance >> 8) & 0xFF);

			try {
				CRCUtils.sendWithCRC(inputStream, outputStream, (byte) 0xE6,
						data);
			} catch (Exception e) {
				e.printStackTrace();
				mHandler.obtainMessage(ERROR, -1, -1, "Communication error")
						.sendToTarget();
				setState(STATE_DISCONNECTED);
				try {
					inputStream.close();
				} catch (IOException e1) {
				}
				try {
					outputStream.close();
				} catch (IOException e1) {
				}
				try {
					bluetoothSocket.close();
				} catch (IOException e1) {
				}
				return -1;
			}

			return 0;
		}

		/**
		 * Takes no payload. It is also run right after a reference change so the new reference is
		 * stored on the device.
		 */
		private int saveToPersistentMemory(InputStream inputStream,
				OutputStream outputStream,
				BluetoothConnector.BluetoothSocketWrapper bluetoothSocket) {
			try {
				CRCUtils.sendWithCRC(inputStream, outputStream, (byte) 0xEA, 2);

			} catch (Exception e) {
				e.printStackTrace();
				mHandler.obtainMessage(ERROR, -1, -1, "Communication error")
						.sendToTarget();
				setState(STATE_DISCONNECTED);
				try {
					inputStream.close();
				} catch (IOException e1) {
				}
				try {
					outputStream.close();
				} catch (IOException e1) {
				}
				try {
					bluetoothSocket.close();
				} catch (IOException e1) {
				}
				return -1;
			}

			return 0;
		}

		/**
		 * Takes no payload. The values held here stay as they are until a later full state read
		 * replaces them.
		 */
		private int resetToFactoryConfiguration(InputStream inputStream,
				OutputStream outputStream,
				BluetoothConnector.BluetoothSocketWrapper bluetoothSocket) {
			try {
				CRCUtils.sendWithCRC(inputStream, outputStream, (byte) 0xE7, 2);

			} catch (Exception e) {
				e.printStackTrace();
				mHandler.obtainMessage(ERROR, -1, -1, "Communication error")
						.sendToTarget();
				setState(STATE_DISCONNECTED);
				try {
					inputStream.close();
				} catch (IOException e1) {
				}
				try {
					outputStream.close();
				} catch (IOException e1) {
				}
				try {
					bluetoothSocket.close();
				} catch (IOException e1) {
				}
				return -1;
			}

			return 0;
		}

		/**
		 * Sends the stored temperature word, 1 or 0 when it comes from the setter, as a
		 * little-endian word.
		 */
		private int setTemperatureCompensationAlgoState(InputStream inputStream,
				OutputStream outputStream,
				BluetoothConnector.BluetoothSocketWrapper bluetoothSocket) {

			short disableAlgo = mDisableTemperatureAlgo;

			byte[] data = new byte[2];

			int i = 0;
			data[i + 0] = (byte) (disableAlgo & 0xFF);
			data[i + 1] = (byte) ((disableAlgo >> 8) & 0xFF);
			
			try {
				CRCUtils.sendWithCRC(inputStream, outputStream, (byte) 0xEC,
						data);
			} catch (Exception e) {
				e.printStackTrace();
				mHandler.obtainMessage(ERROR, -1, -1, "Communication error")
						.sendToTarget();
				setState(STATE_DISCONNECTED);
				try {
					inputStream.close();
				} catch (IOException e1) {
				}
				try {
					outputStream.close();
				} catch (IOException e1) {
				}
				try {
					bluetoothSocket.close();
				} catch (IOException e1) {
				}
				return -1;
			}
			return 0;
		}

		/**
		 * Sends the reference angle computed by redefineReference. The full state reread then puts
		 * the device's own reference back into mAngleRef.
		 */
		private int setNewReference(InputStream inputStream,
				OutputStream outputStream,
				BluetoothConnector.BluetoothSocketWrapper bluetoothSocket) {

			short angleRef = mAngleRef;

			byte[] data = new byte[2];

			int i = 0;
			data[i + 0] = (byte) (angleRef & 0xFF);
			data[i + 1] = (byte) ((angleRef >> 8) & 0xFF);
			
			try {
				CRCUtils.sendWithCRC(inputStream, outputStream, (byte) 0xED,
						data);
				// The full state is reread after the new reference. Through setHideState, this
				// also queues a hide or normal-mode resend for the next pass. A failed read has
				// already reported the error and closed the link.
				if (updateCurrentState(inputStream, outputStream, bluetoothSocket) != 0)
					return -1;
			} catch (Exception e) {
				e.printStackTrace();
				mHandler.obtainMessage(ERROR, -1, -1, "Communication error")
						.sendToTarget();
				setState(STATE_DISCONNECTED);
				try {
					inputStream.close();
				} catch (IOException e1) {
				}
				try {
					outputStream.close();
				} catch (IOException e1) {
				}
				try {
					bluetoothSocket.close();
				} catch (IOException e1) {
				}
				return -1;
			}
			return 0;
		}

		/**
		 * Same framing as the temperature command, using the ground follower word.
		 */
		private int setGroundFollowerAlgoState(InputStream inputStream,
				OutputStream outputStream,
				BluetoothConnector.BluetoothSocketWrapper bluetoothSocket) {

			short disableAlgo = mDisableGroundFollowerAlgo;

			byte[] data = new byte[2];

			int i = 0;
			data[i + 0] = (byte) (disableAlgo & 0xFF);
			data[i + 1] = (byte) ((disableAlgo >> 8) & 0xFF);
			
			try {
				CRCUtils.sendWithCRC(inputStream, outputStream, (byte) 0xEE,
						data);
			} catch (Exception e) {
				e.printStackTrace();
				mHandler.obtainMessage(ERROR, -1, -1, "Communication error")
						.sendToTarget();
				setState(STATE_DISCONNECTED);
				try {
					inputStream.close();
				} catch (IOException e1) {
				}
				try {
					outputStream.close();
				} catch (IOException e1) {
				}
				try {
					bluetoothSocket.close();
				} catch (IOException e1) {
				}
				return -1;
			}
			
			return 0;
		}
		
		/**
		 * Sends a bare command with no state, so the device's own setting toggles on each send.
		 * The local flag was already flipped by changeBipperMuted.
		 */
		private int doChangeBipperMuted(InputStream inputStream,
				OutputStream outputStream,
				BluetoothConnector.BluetoothSocketWrapper bluetoothSocket) {

			try {
				if (mFirmwareVersion > 292) {
					CRCUtils.sendWithCRC(inputStream, outputStream, (byte) 0xEF);
				}
			} catch (Exception e) {
				e.printStackTrace();
				mHandler.obtainMessage(ERROR, -1, -1, "Communication error").sendToTarget();
				setState(STATE_DISCONNECTED);
				try {
					inputStream.close();
				} catch (IOException e1) {
				}
				try {
					outputStream.close();
				} catch (IOException e1) {
				}
				try {
					bluetoothSocket.close();
				} catch (IOException e1) {
				}
				return -1;
			}
			return 0;
		}
		
		/**
		 * Also a bare command; the stored mMuteOutOfOrange value is not part of the message.
		 */
		private int doChangeMuteOrange(InputStream inputStream,
				OutputStream outputStream,
				BluetoothConnector.BluetoothSocketWrapper bluetoothSocket) {

			try {
				if (mFirmwareVersion > 292) {
					CRCUtils.sendWithCRC(inputStream, outputStream, (byte) 0xF2);
				}
			} catch (Exception e) {
				e.printStackTrace();
				mHandler.obtainMessage(ERROR, -1, -1, "Communication error").sendToTarget();
				setState(STATE_DISCONNECTED);
				try {
					inputStream.close();
				} catch (IOException e1) {
				}
				try {
					outputStream.close();
				} catch (IOException e1) {
				}
				try {
					bluetoothSocket.close();
				} catch (IOException e1) {
				}
				return -1;
			}
			return 0;
		}

		/**
		 * Order matters: the firmware version must be known before the state read, and the state
		 * read queues the first hide or normal-mode action. CONNECTED is posted and the state set
		 * only after every handshake step succeeds.
		 */
		@Override
		public void run() {

			// First, connect to bluetooth

			List<UUID> uuids = new ArrayList<UUID>();
			uuids.add(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));

			BluetoothConnector.BluetoothSocketWrapper bluetoothSocket;
			InputStream inputStream;
			OutputStream outputStream;

			// Any action queued before the link is up is discarded here; a cancel is kept in
			// mCancelled.
			mAction = ACTION_DO_NOTHING;
			BluetoothConnector connector = new BluetoothConnector(mDevice, true,
					BluetoothAdapter.getDefaultAdapter(), uuids);
			try {
				bluetoothSocket = connector.connect();
			} catch (IOException e) {
				e.printStackTrace();
				mHandler.obtainMessage(ERROR, -1, -1,
						"Error during connection").sendToTarget();
				setState(STATE_DISCONNECTED);
				return;
			}

			try {
				inputStream = bluetoothSocket.getInputStream();
				outputStream = bluetoothSocket.getOutputStream();
			} catch (IOException e) {
				e.printStackTrace();
				mHandler.obtainMessage(ERROR, -1, -1,
						"Error during connection").sendToTarget();
				setState(STATE_DISCONNECTED);
				try {
					bluetoothSocket.close();
				} catch (IOException e1) {
				}
				return;
			}

			// A fixed 100 ms pause after the streams open and before the first command is sent.
			try {
				sleep(100);
			} catch (InterruptedException e) {
				e.printStackTrace();
				mHandler.obtainMessage(ERROR, -1, -1,
						"Error during connection").sendToTarget();
				setState(STATE_DISCONNECTED);
				try {
					inputStream.close();
				} catch (IOException e1) {
				}
				try {
					outputStream.close();
				} catch (IOException e1) {
				}
				try {
					bluetoothSocket.close();
				} catch (IOException e1) {
				}
				return;
			}

			// Do the BIP connection message
			if (doBipConnection(inputStream, outputStream, bluetoothSocket) != 0) {
				return;
			}

			// Progress text for the listeners' onMessage, posted before each of the two slow
			// handshake reads.
			mHandler.obtainMessage(MESSAGE, -1, -1, "Read firmware")
					.sendToTarget();
			if (readFirmware(inputStream, outputStream, bluetoothSocket) != 0) {
				return;
			}

			// Firmware 289 or newer averages ten battery samples taken from each system state
			// read; older firmware averages five from separate battery reads.
			if (mFirmwareVersion >= 289) {
				mBatteryStatus.setCount(10);
			} else {
				mDisplayHiddenRawValues = false;
				mBatteryStatus.setCount(5);
			}

			mHandler.obtainMessage(MESSAGE, -1, -1, "Read system state")
					.sendToTarget();
			if (updateCurrentState(inputStream, outputStream, bluetoothSocket) != 0) {
				return;
			}

			// Clears any battery samples left from an earlier connection, so the average starts
			// fresh.
			mBatteryStatus.clear();

			// Older firmware gets one battery reading before CONNECTED, so listeners have a value
			// at once.
			if (mFirmwareVersion < 289) {
				if (updateBatteryValue(inputStream, outputStream,
						bluetoothSocket) != 0) {
					return;
				}
			}

			// Posted before the state changes, but it is handled later on the handler's thread, so
			// getState may already read CONNECTED when onConnected runs.
			mHandler.obtainMessage(CONNECTED, -1, -1).sendToTarget();
			setState(STATE_CONNECTED);

			// Counts loop passes between battery reads on older firmware.
			int communicationCount = 0;
			// Makes the first loop pass run the one-time calibration instead of a measurement.
			boolean doCalibration = true;
			int currentAction;

			// Counts the passes still to skip before the next temperature read.
			int countBeforeComputingTemperatureCompensation = 0;

			while (true) {

				// Test if user asked for a specific action
				synchronized (AISDeviceHandler.this) {
					// The action slot holds a single request. Taking it and clearing it under the
					// lock means each request runs once. A request that a later setter overwrote
					// before this point never runs: setAreaAngles followed by saveToFlash before
					// the next pass sends only the save. A cancel wins over any of them.
					currentAction = mCancelled ? ACTION_STANDALONE_MODE : mAction;
					mAction = ACTION_DO_NOTHING;
				}

				// An action whose helper fails returns from here at once, so ACTION_DONE is posted
				// only for actions that completed.
				if (currentAction != ACTION_DO_NOTHING) {

					switch (currentAction) {

					case ACTION_DO_CALIBRATION:
						if (doCoarseCalibration(inputStream, outputStream,
								bluetoothSocket) != 0) {
							return;
						}
						break;

					case ACTION_SET_SENSITIVITY_0:
					case ACTION_SET_SENSITIVITY_1:
					case ACTION_SET_SENSITIVITY_2:

						// Maps the three action codes back to levels 0, 1 and 2.
						int sensitivity = 0;
						switch (currentAction) {
						case ACTION_SET_SENSITIVITY_1:
							sensitivity = 1;
							break;
						case ACTION_SET_SENSITIVITY_2:
							sensitivity = 2;
							break;
						case ACTION_SET_SENSITIVITY_0:
						default:
							sensitivity = 0;
							break;
						}
						if (setDeviceSensitivity((short) sensitivity,
								inputStream, outputStream, bluetoothSocket) != 0) {
							return;
						}
						synchronized (AISDeviceHandler.this) {
							mSensitivity = sensitivity;
						}
						break;

					// Ends the thread. Its return skips ACTION_DONE, so listeners learn of the
					// close only through getState.
					case ACTION_STANDALONE_MODE:
						if (doBipDisconnection(inputStream, outputStream,
								bluetoothSocket) != 0) {
							return;
						}
						try {
							inputStream.close();
						} catch (IOException e1) {
						}
						try {
							outputStream.close();
						} catch (IOException e1) {
						}
						try {
							bluetoothSocket.close();
						} catch (IOException e1) {
						}
						setState(STATE_DISCONNECTED);
						return;

					case ACTION_SET_NEW_HIDE_POINT:
						if (setHidePoint(inputStream, outputStream,
								bluetoothSocket) != 0) {
							return;
						}
						break;

					case ACTION_SET_NORMAL_MODE:
						if (doSetNormalMode(inputStream, outputStream,
								bluetoothSocket) != 0) {
							return;
						}
						break;

					case ACTION_UPDATE_AREA_ANGLES:
						if (updateAnglesArea(inputStream, outputStream,
								bluetoothSocket) != 0) {
							return;
						}
						break;

					case ACTION_UPDATE_AREA_ANGLES_GRAY:
						if (updateAnglesAreaGray(inputStream, outputStream,
								bluetoothSocket) != 0) {
							return;
						}
						break;
					
					case ACTION_UPDATE_TOLERANCES:
						if (updateTolerances(inputStream, outputStream,
								bluetoothSocket) != 0) {
							return;
						}
						break;

					case ACTION_SAVE:
						if (saveToPersistentMemory(inputStream, outputStream,
								bluetoothSocket) != 0) {
							return;
						}
						break;

					case ACTION_RESET_TO_FACTORY:
						if (resetToFactoryConfiguration(inputStream,
								outputStream, bluetoothSocket) != 0) {
							return;
						}
						break;

					case ACTION_SET_TEMPERATURE_COMPENSATION_ALGO_STATE:
						if (setTemperatureCompensationAlgoState(inputStream,
								outputStream, bluetoothSocket) != 0) {
							return;
						}
						break;

					case ACTION_SET_GROUND_FOLLOWER_ALGO_STATE:
						if (setGroundFollowerAlgoState(inputStream,
								outputStream, bluetoothSocket) != 0) {
							return;
						}
						break;

					// Two exchanges for one request: the new reference together with a full state
					// reread, then a save. A failure in either ends the thread.
					case ACTION_REDEFINE_REFERENCE:
						if (setNewReference(inputStream,
								outputStream, bluetoothSocket) != 0) {
							return;
						}
						if (saveToPersistentMemory(inputStream,
								outputStream, bluetoothSocket) != 0) {
							return;
						}
						break;
						
					// Checked again inside the helper; with firmware 292 or older nothing is sent,
					// but ACTION_DONE is still posted.
					case ACTION_CHANGE_BIPPERMUTED:
						if (mFirmwareVersion > 292) {
							if (doChangeBipperMuted(inputStream, outputStream,
									bluetoothSocket) != 0) {
								return;
							}
						}
						break;
						
					case ACTION_CHANGE_MUTE_ORANGE:
						if (mFirmwareVersion > 292) {
							if (doChangeMuteOrange(inputStream, outputStream,
									bluetoothSocket) != 0) {
								return;
							}
						}
						break;						

					default:
						break;
					}

					// currentAction is boxed to Integer here; AISHandler unboxes it in its
					// ACTION_DONE case.
					mHandler.obtainMessage(ACTION_DONE, -1, -1, currentAction)
							.sendToTarget();
				}

				// Older firmware path: separate battery and temperature reads, and measurement
				// only after the one-time calibration pass.
				if (mFirmwareVersion < 289) {
					// every 50 loops get the battery state
					if (++communicationCount > 50) {
						// The counter starts at 0 and is pre-incremented, so this read happens on
						// pass 51, then on every 51st pass after the reset.
						if (updateBatteryValue(inputStream, outputStream,
								bluetoothSocket) != 0) {
							return;
						}
						communicationCount = 0;
					}

					boolean calculateTemperatureCompensation = false;

					synchronized (AISDeviceHandler.this) {
						calculateTemperatureCompensation = mRequestTemperatureCompensation;
					}

					// With the counter at 0 the value is read and the counter set to 10, so while
					// the request stays on, a read happens on every 11th pass. Turning the request
					// off freezes the counter where it is.
					if (calculateTemperatureCompensation) {

						// only query the value once every few loops
						if (countBeforeComputingTemperatureCompensation == 0) {

							// get the current temperature compensation value
							if (updateTemperatureCompensationValue(
									inputStream, outputStream, bluetoothSocket) != 0) {
								return;
							}
							countBeforeComputingTemperatureCompensation = 10;
						} else {
							countBeforeComputingTemperatureCompensation--;
						}
					}

					// Stays false unless the device is hidden, so outside hide mode the plain
					// measurement path below is always taken.
					boolean requestHiddenQuantity = false;

					// only do the request if in hide mode, and all is OK
					if (getHideStatus()) {
						synchronized (AISDeviceHandler.this) {
							requestHiddenQuantity = mRequestHiddenQuantity;
						}
						if (requestHiddenQuantity) {
							if (updateGroundQuantityValue(inputStream,
									outputStream, bluetoothSocket) != 0) {
								return;
							}
						}
					}

					// The ground quantity read above also refreshed x and y, so this branch only
					// forwards them rather than polling again.
					if (!doCalibration) {

						if (requestHiddenQuantity) {

							if ((mMeasuredX != -32000) && (mMeasuredY != -32000)) {

								mHandler.obtainMessage(
										NEW_EXPERT_VALUE,
										-1,
										-1,
										new short[] {
												mMeasuredX,
												mMeasuredY,
												mGroundQuantity,
												}
										).sendToTarget();
							}

						} else {
							if (updateMeasurementValue(inputStream,
									outputStream, bluetoothSocket) != 0) {
								return;
							}

							// If every thing is ok, we return the new point
							if ((mMeasuredX != -32000)
									&& (mMeasuredY != -32000)) {

								mHandler.obtainMessage(
										NEW_VALUE,
										-1,
										-1,
										new short[] {
												mMeasuredX,
												mMeasuredY,
												}
										).sendToTarget();
							}

						}

					} else {

						// do the initial calibration
						if (bluetoothCalibration(inputStream, outputStream,
								bluetoothSocket) != 0) {
							return;
						}
						doCalibration = false;
					}

				} else {

					// do the initial calibration
					if (doCalibration) {
						if (bluetoothCalibration(inputStream, outputStream,
								bluetoothSocket) != 0) {
							return;
						}
						doCalibration = false;

					} else {
						if (readSystemMeasurementState(inputStream,
								outputStream, bluetoothSocket) != 0) {
							return;
						}

						// Every system state read adds one battery sample, so the average covers
						// the last readings taken during polling.
						mBatteryStatus.add((float) mBattery);

						if ((mMeasuredX != -32000)
								&& (mMeasuredY != -32000)) {

							// In hide mode, unless raw or expert display is on, x and y are
							// replaced by the amplitude projected along the hidden angle. For
							// example, an amplitude of 100 at angle 8192 (45 degrees) gives 70.7
							// on each axis, stored as (70, 70).
							if (mHide && !mDisplayHiddenRawValues && !mExpertDisplay) {

								// calculate direction of rotation (degree)
								float angle = (mHiddenAngle * 180.0f) / 32768.0f;

								// calculate origin point of measure to the
								// hidden point
								double deltaX = mAmplitude
										* Math.cos(Math.toRadians(angle));
								double deltaY = mAmplitude
										* Math.sin(Math.toRadians(angle));

								mMeasuredX = (short) deltaX;
								mMeasuredY = (short) deltaY;
							}

							// A raw battery word of 0 forces the reported value to 0 whatever the
							// average holds.
							short batteryValue = (short) mBatteryStatus.compute();
							if (mBattery == 0)
								batteryValue = 0;

							mHandler.obtainMessage(
									NEW_MEASUREMENT_STATE,
									-1,
									-1,
									new short[] { 
											mMeasuredX,
											mMeasuredY,
											mDriftX, 
											mDriftY, 
											batteryValue, 
											mAmplitude,
											mGroundQuantity, 
											mHiddenAngle }).sendToTarget();
						}

					}
				}

				try {
					// The 20 ms pause sets the fastest polling rate; an interrupt is ignored and
					// the loop goes on.
					sleep(20);
				} catch (InterruptedException e) {
				}
			}
		}

		/**
		 * Nothing is closed directly here. This marks the thread cancelled, a mark that no setter
		 * or state read can overwrite. On its first pass once connected, the loop takes standalone
		 * mode: it sends the disconnect command, closes the streams and socket, and only then sets
		 * STATE_DISCONNECTED.
		 */
		void cancel() {
			// Volatile, so the worker sees the flag on its next check of the action slot without
			// waiting for the lock.
			mCancelled = true;
		}

	}

	/**
	 * Converts a vector to the device's angle scale, where 180 degrees equals 32768 units. For
	 * example, (0, 100) gives 90 degrees, which is 16384. A vector pointing along negative x gives
	 * 180 degrees, which is 32768, and the short cast turns that into -32768.
	 */
	public short getAngle(short x, short y){

		float angleDegree = (float) Math.toDegrees(Math.atan2(y, x));
		short angle = (short) (angleDegree * 32768.0f / 180.0f);

		return angle;
	}

	/**
	 * Stores the new reference at once and queues it; the worker sends it, rereads the state and
	 * then saves.
	 */
	public synchronized void redefineReference(short x, short y) {
		mAngleRef = getAngle(x, y);
		mAction = ACTION_REDEFINE_REFERENCE;
	}
	
	/**
	 * Flips the local flag together with queuing the toggle, so getBipperMuted changes at once.
	 * With firmware 292 or older neither happens.
	 */
	public synchronized void changeBipperMuted() {
		if (mFirmwareVersion > 292) {
			mAction = ACTION_CHANGE_BIPPERMUTED;
			mBipperMuted = !mBipperMuted;
		}
	}
	
	public synchronized boolean getBipperMuted() {
		return mBipperMuted;
	}
	
	/**
	 * Stores the requested state and queues the command only for firmware above 292; otherwise the
	 * call is ignored.
	 */
	public synchronized void setMuteOutOfOrange(boolean state) {
		if (mFirmwareVersion > 292) {
			mAction = ACTION_CHANGE_MUTE_ORANGE;
			mMuteOutOfOrange = state;
		}
	}
	
	public synchronized boolean getMuteOutOfOrange() {
		return mMuteOutOfOrange;
	}

	/**
	 * Reports gray as on whenever either gray angle is nonzero; both words at 0 mean off.
	 */
	public synchronized boolean getMuteGray() {
		return ((mAngleStartGray != 0) || (mAngleStopGray != 0));
	}

}
