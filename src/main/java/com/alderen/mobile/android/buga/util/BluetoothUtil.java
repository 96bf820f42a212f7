/*
 * Scans for BLE devices, lists bonded devices and connects to a chosen device through
 * BtSmartService, sending results to a Cordova CallbackContext. startScanDevice clears the
 * results, registers a receiver for adapter state changes and calls scanLeDevice, which schedules
 * a timed stop on mHandler and starts the LE scan. onLeScan filters each advertisement by
 * uuidFilter, drops repeats by address and pushes the whole list again, keeping the callback open.
 * connectDevice binds BtSmartService, and onServiceConnected hands the device and DeviceHandler to
 * the service. The inner classes share mScanResults, mScanAddreses, mBtAdapter and mService.
 */
package com.alderen.mobile.android.buga.util;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;

import com.csr.btsmart.BtSmartService;
import com.alderen.mobile.android.buga.entity.ScanInfo;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.apache.cordova.api.CallbackContext;
import org.apache.cordova.api.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * CSR蓝牙BLE设备扫描与连接使用的工具类
 */
public class BluetoothUtil 
{
	// 搜索等待时间
	protected long mScanPeriodMillis = 20 * 1000L;
	// scan device result list
	private ArrayList<ScanInfo> mScanResults = new ArrayList<ScanInfo>();
	// 标记是否已存在
	private HashSet<String> mScanAddreses = new HashSet<String>();
	// Bluetooth启用请求
	public static final int REQUEST_ENABLE_BT = 1;
	// Bluetooth适配器
	private BluetoothAdapter mBtAdapter = null;
	/**
	 * Set in onServiceConnected and cleared in onServiceDisconnected, so it is non-null only while
	 * the service is bound.
	 */
	private BtSmartService mService = null;
	// BroadcastReceiver容器
	private IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
	// Activity执行上下文
	private Context context;
	
	// 辅助工具
	private Handler mHandler;
	/**
	 * One instance of each helper is reused for every scan and connection; each request swaps in
	 * its own CallbackContext through a setter, replacing the context the previous request
	 * reported to.
	 */
	private BluetoothScanBroadcastReceiver receiver;
	private BluetoothBLEScanCallback callback;
	private ScanTimeOutThead scanTimeout;
	private final DeviceHandler mDeviceHandler;
	private BluetoothDeviceServiceConnection mServiceConnection;
	
	/**
	 * If the BluetoothManager lookup throws, the error goes to callbackContext and mBtAdapter
	 * stays null, but the helper objects are still created.
	 */
	public BluetoothUtil(Context context, CallbackContext callbackContext) 
	{
		// 保存执行上下文
		this.context = context;
		this.mHandler = new Handler();
		
		// 初始化Bluetooth适配器
		try
		{
			final BluetoothManager btManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
			mBtAdapter = btManager.getAdapter();
		}
		catch(Exception e)
		{
			e.printStackTrace();
			callbackContext.error(e.toString());
		}
		
		// 初始化工具
		this.receiver = new BluetoothScanBroadcastReceiver();
		this.callback = new BluetoothBLEScanCallback();
		this.scanTimeout = new ScanTimeOutThead();
		this.mDeviceHandler = new DeviceHandler();
		this.mServiceConnection = new BluetoothDeviceServiceConnection();
	}
	
	/**
	 * 扫描蓝牙设备
	 * 
	 * @param callbackContext 回调上下文
	 */
	public void startScanDevice(CallbackContext callbackContext)
	{
		// Any exception, including one thrown inside scanLeDevice, is reported through
		// callbackContext.error instead of propagating.
		try
		{
			// 扫描之前先清空
			clearScanResults();
			
			// 注册广播
			receiver.setCallBackContext(callbackContext);
			context.registerReceiver(receiver, filter);
			
			// 开始扫描
			scanLeDevice(callbackContext);
		}
		catch(Exception e)
		{
			callbackContext.error(e.toString());
		}
	}
	
	/**
	* 终止设备扫描
	*/
	public void stopScanDevice(CallbackContext callbackContext)
	{
		// unregisterReceiver throws IllegalArgumentException when the receiver isn't registered;
		// that is caught below as an error reply, which is sent after the scan itself has already
		// been stopped.
		try
		{
			// 清除已扫描的
			clearScanResults();
			
			// 停止扫描
			stopScan();
			// 注销广播
			if(receiver != null)
			{
				context.unregisterReceiver(receiver);
			}
			
			// 返回成功
			callbackContext.success();
		}
		catch(Exception e)
		{
			callbackContext.error(e.toString());
		}
	}
	
	/**
	 * 注销扫描广播（已注销时忽略）
	 */
	public void removeReceiver()
	{
		// Unlike stopScanDevice, an unregistered receiver is silently ignored here, so this can be
		// called whether or not a scan was started.
		try
		{
			context.unregisterReceiver(receiver);
		}
		catch(IllegalArgumentException e)
		{
		}
	}
	
	/**
	 * 连接到指定的设备
	 * 
	 * @param context 执行上下文
	 * @param callbackContext 回调上下文
	 * @param device 设备对象
	 */
	public void connectDevice(Context context, CallbackContext callbackContext, ScanInfo device) 
	{
		// 连接设备
		BluetoothDevice deviceToConnect = mBtAdapter.getRemoteDevice(device.getAddress());
		
		//  使用BTSmart Service绑定设备
		final Intent bindIntent = new Intent(context, BtSmartService.class);
		// The device and callback are stored before binding because onServiceConnected runs later,
		// asynchronously, and reads them from mServiceConnection.
		mServiceConnection.setCallBackContext(callbackContext);
		mServiceConnection.setDeviceToConnect(deviceToConnect);
		// BIND_AUTO_CREATE creates BtSmartService if needed; the outcome of the connection arrives
		// through DeviceHandler, not from this method.
		context.bindService(bindIntent, mServiceConnection, Context.BIND_AUTO_CREATE);
	}
	
	/**
	 * connectDevice反操作
	 * 
	 * @param context
	 * @param callbackContext
	 */
	public void disconnect(Context context, CallbackContext callbackContext)
	{
		try
		{
			// 断开连接，解除绑定
			mServiceConnection.setCallBackContext(callbackContext);
			// unbindService throws IllegalArgumentException when nothing is bound, which ends in
			// callbackContext.error.
			context.unbindService(mServiceConnection);
			// 解除绑定不会回调onServiceDisconnected，在此断开设备并应答
			mServiceConnection.onServiceDisconnected(null);
		}
		catch(Exception e)
		{
			callbackContext.error(e.toString());
		}
	}
	
	/**
	 * 查询已配对的设备
	 * 
	 * @param context
	 */
	public void queryBonedDevice(Context context, CallbackContext callbackContext)
	{
		// With no adapter, nothing is sent to the callback.
		if (mBtAdapter != null) 
		{
			// 查询已配对的设备
			Set<BluetoothDevice> devices = mBtAdapter.getBondedDevices();
		    Iterator<BluetoothDevice> iterator = devices.iterator();
		    
		    // 组装JSON数据
		    JSONArray result = new JSONArray();
		    
		    // Each bonded device becomes {name, address, isBound}, where isBound is the raw
		    // getBondState value; scan results instead map it to 0, 1 or 2.
		    while (iterator.hasNext()) 
		    {
		    	BluetoothDevice device = iterator.next();
		    	JSONObject object = new JSONObject();
		    	
		    	try
		    	{
		    		object.put("name", device.getName());
		    		object.put("address", device.getAddress());
		    		object.put("isBound", device.getBondState());
		    		
		    		// 拼接设备信息
		    		result.put(object);
		    	}
		    	catch(Exception e)
		    	{
		    		e.printStackTrace();
		    	}
		    }
		    
		    // 返回结果
		    if(callbackContext != null)
		    {
		    	callbackContext.success(result.toString());
		    }
		}
	}
	
	/**
	 * 清除搜索结果
	 */
	private void clearScanResults() 
	{
		// Both collections are cleared together because mScanAddreses is the duplicate check for
		// mScanResults; clearing only one would let a device be listed twice or never.
		mScanResults.clear();
		mScanAddreses.clear();
	}

	/**
	 * 扫描蓝牙设备
	 */
	private void scanLeDevice(CallbackContext callbackContext) 
	{
		// 根据时间延迟终止扫描
		scanTimeout.setCallBackContext(callbackContext);
		// After mScanPeriodMillis (20 s by default) ScanTimeOutThead stops the scan on mHandler's
		// thread; stopScan removes this pending run when stopping early.
		mHandler.postDelayed(scanTimeout, mScanPeriodMillis);
		// 清除已有数据
		clearScanResults();
		// 开始扫描
		callback.setCallBackContext(callbackContext);
		// startLeScan can report the same device many times; onLeScan filters these reports.
		mBtAdapter.startLeScan(callback);
	}

	/**
	 * 终止蓝牙设备搜索
	 */
	private void stopScan() 
	{
		// Removing the pending timeout first keeps it from calling stopLeScan again later.
		mHandler.removeCallbacks(scanTimeout);
		mBtAdapter.stopLeScan(callback);
	}

	/**
	 * BroadcastReceiver扫描监听
	 */
	class BluetoothScanBroadcastReceiver extends BroadcastReceiver 
	{
		private CallbackContext callBackContext;
		
		public void setCallBackContext(CallbackContext callBackContext)
		{
			this.callBackContext = callBackContext;
		}
		
		@Override
		public void onReceive(Context context, Intent intent) 
		{
			// Only adapter state changes reach this receiver, since filter matches
			// ACTION_STATE_CHANGED alone.
			if(intent.getAction().equals(
					BluetoothAdapter.ACTION_STATE_CHANGED)) 
			{
				int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
				
				// 蓝牙已关闭
				if (state == BluetoothAdapter.STATE_OFF) 
				{
					callBackContext.error("Bluetooth disabled.");
					stopScan();
					clearScanResults();
				} 
				// 蓝牙已开启
				else if (state == BluetoothAdapter.STATE_ON) 
				{
					// Turning Bluetooth back on restarts the scan with the last callback and posts
					// a new timeout.
					if (mBtAdapter == null) 
					{
						final BluetoothManager btManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
						mBtAdapter = btManager.getAdapter();
					}
					scanLeDevice(callBackContext);
				}
			}
		}
	}

	/**
	 * 蓝牙设备扫描后回调
	 */
	class BluetoothBLEScanCallback implements BluetoothAdapter.LeScanCallback 
	{
		private CallbackContext callBackContext;
		
		public void setCallBackContext(CallbackContext callBackContext)
		{
			this.callBackContext = callBackContext;
		}
		
		@Override
		public void onLeScan(BluetoothDevice device, int rssi, 
				byte[] scanRecord) 
		{
			boolean process = false;
		    // 获取搜索到的设备的UUID数组
			UUID[] filter = uuidFilter(); 
		    
			// With no filter, every device passes; otherwise a device passes when its
			// advertisement lists at least one of the filter UUIDs.
			if(filter == null || filter.length == 0) 
			{
		    	process = true;
		    }
		    else 
		    {
		    	List<UUID> scannedUUIDs = uuidsFromAdvert(scanRecord);
		    	
		        for(UUID uuid : filter) 
		        {
		            if(scannedUUIDs.contains(uuid)) 
		            {
		                process = true;
		                break;
		            }
		        }
		    }
			
			// 判断当前设备是否已存在列表中
			if(!process || mScanAddreses.contains(device.getAddress())) 
			{
				// Later advertisements from a known address are dropped, so each device appears
				// once per scan with the rssi of its first accepted report.
				return;
			}
			
			// 添加至搜索结果
			ScanInfo scanResult = new ScanInfo(device.getName(), device.getAddress(), rssi);
			
			// 设置绑定状态
			switch (device.getBondState())
			{
				// 未匹配
				case BluetoothDevice.BOND_NONE:
					scanResult.setIsBound(0);
					break;
				// 配对中
				case BluetoothDevice.BOND_BONDING:
					scanResult.setIsBound(1);
					break;
				// 配对完成
				case BluetoothDevice.BOND_BONDED:
					scanResult.setIsBound(2);
					break;
				// 默认
				default:
					// For any other bond state, setIsBound is not called.
					break;
			}
			
			// 添加设备
			mScanAddreses.add(device.getAddress());
			mScanResults.add(scanResult);
			
			// The whole list, not just the new device, is serialised each time, so each push
			// carries the complete current result.
			JSONArray devices = new JSONArray();
			
			for (int i = 0; i < mScanResults.size(); i++)
			{
				ScanInfo infoObj = mScanResults.get(i);
				JSONObject object = new JSONObject();
				
		    	try
		    	{
		    		object.put("name", infoObj.getName());
		    		object.put("address", infoObj.getAddress());
		    		object.put("rssi", infoObj.getRssi());
		    		object.put("isBound", infoObj.getIsBound());
		    		
		    		// 拼接设备信息
		    		devices.put(object);
		    	}
		    	catch(Exception e)
		    	{
		    		e.printStackTrace();
		    	}
			}
			
			// 将搜索结果推送到客户端
			if(callBackContext != null)
			{
				// 保持回调，之后扫描到的设备和错误仍能推送到客户端
				PluginResult result = new PluginResult(PluginResult.Status.OK, devices.toString());
				result.setKeepCallback(true);
				callBackContext.sendPluginResult(result);
			}
		}
	}
	
	/**
	 * 终止搜索线程
	 */
	class ScanTimeOutThead implements Runnable 
	{
		private CallbackContext callBackContext;
		
		public void setCallBackContext(CallbackContext callBackContext)
		{
			this.callBackContext = callBackContext;
		}
		
		@Override
		public void run() 
		{
			// Only the scan is stopped; nothing is sent to the client, and the receiver stays
			// registered until stopScanDevice or removeReceiver runs.
			mBtAdapter.stopLeScan(callback);
			Log.i(getClass().toString(), "Scan stoped!");
		}
	}
	
	/*
	 * 连接设备需要实现的服务类
	 */
	class BluetoothDeviceServiceConnection implements ServiceConnection 
	{
		private BluetoothDevice deviceToConnect;
		private CallbackContext callBackContext;
		
		// deviceToConnect 设置器
		public void setDeviceToConnect(BluetoothDevice deviceToConnect) 
		{
	        this.deviceToConnect = deviceToConnect;
	    }
		
		// callBackContext 设置器
		public void setCallBackContext(CallbackContext callBackContext)
		{
			this.callBackContext = callBackContext;
		}
		
	    @Override
	    public void onServiceConnected(ComponentName className, IBinder rawBinder) 
	    {
	        // The binder is cast to BtSmartService.LocalBinder, so this works only with a service
	        // running in the same process.
	        mService = ((BtSmartService.LocalBinder) rawBinder).getService();
	        
	        if (mService != null) {
	            // Connect to device
	        	mDeviceHandler.setCallBackContext(callBackContext);
				// DeviceHandler receives the service's connection messages and answers the
				// callback that was set when connectDevice was called.
				mService.connectAsClient(deviceToConnect, mDeviceHandler);
	        }
	    }
	    
	    @Override
	    public void onServiceDisconnected(ComponentName classname) 
	    {
	    	if(callBackContext != null)
	    	{
	    		// The reply is sent before the device is disconnected; mService is then cleared,
	    		// so the next bind starts fresh.
	    		callBackContext.success("disconnected");
	    	}
	    	
	        mService.disconnect();
	        mService = null;
	    }
	}
	
	/**
	 * 连接Bluetooth BLE设备时复写该类
	 */
	protected UUID[] uuidFilter() 
	{
		// The default filter holds only the HRP_SERVICE UUID; an override returning null or an
		// empty array accepts every device.
		UUID[] filter = { BtSmartService.BtSmartUuid.HRP_SERVICE.getUuid() };
		return filter;
	}
	
	/*
	 * 监听连接事件
	 */
	class DeviceHandler extends Handler 
	{
		private CallbackContext callBackContext;
		
		public void setCallBackContext(CallbackContext callBackContext)
		{
			this.callBackContext = callBackContext;
		}
		
	    @Override
	    public void handleMessage(Message msg) 
	    {
	        // Only codes 2 and 4 produce a reply; any other message is ignored.
	        switch (msg.what) 
	        {
		        // 设备已连接
		        case 2:
		        	callBackContext.success("device connected");
		        	break;
		        // 设备已断开
		        case 4:
		        	callBackContext.error("device disconnected");
			        break;
		        default:
		        	break;
	        }
	    }
	}
	
    /*
     * 原型解析函数
     * 0x01 – Flags
     * 0x02 – Incomplete List of 16-bit Service Class UUIDs
     * 0x03 – Complete List of 16-bit Service Class UUIDs
     * 0x06 – Incomplete List of 128-bit Service Class UUIDs
     * 0x07 – Complete List of 128-bit Service Class UUIDs
     * 0x08 – Shortened Local Name
     * 0x09 – Complete Local Name
     * 0x0A – Tx Power Level
     */
    private List<UUID> uuidsFromAdvert(byte[] advData) 
    {
        // Each advertising structure is a length byte followed by that many bytes, the first of
        // which is the type; ptr always sits on a length byte.
        List<UUID> uuids = new ArrayList<UUID>();

        int ptr = 0;
        
        // The loop needs room for at least a length byte and a type byte, and a zero length stops
        // parsing.
        while (ptr < advData.length - 1) 
        {
            int length = advData[ptr + 0] & 0xFF;
            
            if (length == 0)
            	break;

            // A structure that runs past the array discards every UUID found so far, so a
            // malformed record matches no filter.
            if (length > advData.length - ptr - 1) 
            {
                uuids.clear();
                break;
            }
            
            // adType is read as a signed byte, so types above 0x7F become negative and fall to
            // default.
            int adType = advData[ptr + 1];
            switch (adType) 
            {
	            case 0x02: // Partial list of 16-bit UUIDs
                case 0x03: // Complete list of 16-bit UUIDs
                    // Pairs are read backwards from the end of the structure: with length 5 the
                    // loop reads bytes ptr+4,ptr+5 and then ptr+2,ptr+3, so the UUIDs are added in
                    // reverse order. Each little-endian pair such as 0x34,0x12 gives 0x1234, which
                    // becomes 00001234-0000-1000-8000-00805f9b34fb.
                    for (int i = length; i > 1; i-=2) 
                    {
                    	int uuid16 = advData[i-2+ptr+1] & 0xFF;
                        uuid16 |= (advData[i-1+ptr+1] & 0xFF) << 8;

                        UUID adUUID = UUID.fromString(String.format("%08x-0000-1000-8000-00805f9b34fb", uuid16));
                        uuids.add(adUUID);
                    }
                    break;

                case 0x06: // Partial list of 128-bit UUIDs
                case 0x07: // Complete list of 128-bit UUIDs
                    // For length 17 the first eight data bytes (ptr+2 to ptr+9) go into ms and the
                    // last eight into ls; longer lists repeat this per 16-byte block, last block
                    // first.
                    for (int i = length; i > 15; i-=16) 
                    {
                    	long ls, ms;

                        ms  = ((long) advData[i-16+ptr+1] & 0xFF) << 56;
                        ms |= ((long) advData[i-15+ptr+1] & 0xFF) << 48;
                        ms |= ((long) advData[i-14+ptr+1] & 0xFF) << 40;
                        ms |= ((long) advData[i-13+ptr+1] & 0xFF) << 32;
                        ms |= ((long) advData[i-12+ptr+1] & 0xFF) << 24;
                        ms |= ((long) advData[i-11+ptr+1] & 0xFF) << 16;
                        ms |= ((long) advData[i-10+ptr+1] & 0xFF) << 8;
                        ms |= ((long) advData[i-9+ptr+1] & 0xFF) << 0;

                        ls  = ((long) advData[i-8 +ptr+1] & 0xFF) << 56;
                        ls |= ((long) advData[i-7 +ptr+1] & 0xFF) << 48;
                        ls |= ((long) advData[i-6 +ptr+1] & 0xFF) << 40;
                        ls |= ((long) advData[i-5 +ptr+1] & 0xFF) << 32;
                        ls |= ((long) advData[i-4 +ptr+1] & 0xFF) << 24;
                        ls |= ((long) advData[i-3 +ptr+1] & 0xFF) << 16;
                        ls |= ((long) advData[i-2 +ptr+1] & 0xFF) << 8;
                        ls |= ((long) advData[i-1 +ptr+1] & 0xFF) << 0;

                        // 广播中为小端字节序，先读的8字节为低位
                        UUID adUUID = new UUID(Long.reverseBytes(ls), Long.reverseBytes(ms));
                        uuids.add(adUUID);
                    }
                    break;

                default:
                    break;
            }

            // Skipping the length byte plus the bytes it counts lands on the next structure's
            // length byte.
            ptr += length + 1;
        }
        return uuids;
    }
}
