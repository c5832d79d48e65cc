/*
 * Classifies Bluetooth devices through three helpers built from the application context and sends
 * battery requests to one of them. One shared instance is created on first use. The classification
 * methods hand off to the helpers, and handleConnected picks a battery source by trying them in a
 * fixed order. registerListener gives one listener to the base client and two helpers, and
 * clearAll unbinds and releases all three.
 */
package app.vendor;

import app.watch.AirpodsManager;
import app.watch.AudioDeviceManager;
import app.watch.WatchMacPrefixes;
import app.watch.WatchServiceManager;
import app.watch.XLog;
import app.watch.XServiceClient2;
import app.xview.bind.SmartCenterServiceHandler;
import app.xview.bind.WatchServiceHandler;

import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Bundle;

import com.taltato.xservicecore.XDevice;

public class VendorDeviceManager extends XServiceClient2 {
    private static VendorDeviceManager instance;
    private AirpodsManager connectionHelper;
    private WatchServiceManager sppHelper;
    private AudioDeviceManager gattHelper;
    private android.content.Context appContext;

    private VendorDeviceManager(android.content.Context context) {
        super(context);
        this.appContext = context.getApplicationContext();
        this.connectionHelper = new AirpodsManager(appContext);
        this.sppHelper = new WatchServiceManager(appContext);
        this.gattHelper = new AudioDeviceManager(appContext);
    }

    /**
     * The first caller's context builds the instance, and the context passed on any later call is
     * ignored.
     */
    public static VendorDeviceManager getInstance(android.content.Context context) {
        if (instance == null) instance = new VendorDeviceManager(context);
        return instance;
    }

    public boolean isVendorGatt(BluetoothDevice device) {
        return gattHelper.isAudioDevice(device);
    }

    public boolean isVendorDevice(BluetoothDevice device) {
        long start = System.currentTimeMillis();
        // A null device or a null class both yield false. For a major class other than the three
        // excluded below, the result comes only from matching the address against known MAC
        // prefixes, and timing is logged only on that path.
        if (device == null) {
            XLog.error(" target device is null when you call is Acme Device method");
            return false;
        } else {
            BluetoothClass bluetoothClass = device.getBluetoothClass();
            if (bluetoothClass == null) return false;
            boolean isVendor = false;
            int target = bluetoothClass.getMajorDeviceClass();
            // Skip computers (256), phones (512) and imaging devices (1536)
            if ((BluetoothClass.Device.Major.PHONE != target) && (BluetoothClass.Device.Major.COMPUTER != target) && (BluetoothClass.Device.Major.IMAGING != target)) {
                isVendor = WatchMacPrefixes.matchesMacPrefix(device.getAddress());
                if (XLog.debugEnabled) {
                    XLog.debug("time spend for call is acme device:" + (System.currentTimeMillis() - start));
                }
            }
            return isVendor;
        }
    }

    public boolean hasVendorApp(Context context) {
        return SmartCenterServiceHandler.isWatchSupported(context) || WatchServiceHandler.isBatteryStatusSupported(context);
    }

    public boolean isVendorSpp(BluetoothDevice device) {
        return sppHelper.isWatch(device);
    }

    public boolean isEnabled() {
        return isReady();
    }

    public void disconnect() {
        unbind();
    }

    /**
     * Unlike disconnect, which only unbinds and leaves the helpers usable, this also unregisters
     * the connection helper's observer and releases the other two helpers. The static instance is
     * kept, so later getInstance calls return this released object.
     */
    public void clearAll() {
        unbind();
        connectionHelper.unregisterObserver();
        gattHelper.release();
        sppHelper.release();
    }

    /**
     * One callback serves three sources: the base client's battery callback and the callbacks of
     * the GATT and SPP helpers.
     */
    public void registerListener(DeviceListener callback) {
        setBatteryCallback(callback);
        gattHelper.registerCallback(callback);
        sppHelper.registerCallback(callback);
    }

    /**
     * Returns true only when the GATT helper or checkDevice (with forUnsupportedWatch set)
     * recognises the device and the companion package is installed. The device must be non-null,
     * because the log line reads its address and name.
     */
    public boolean shouldLaunchVendorApp(BluetoothDevice device) {
        boolean isAudio = isVendorGatt(device);
        boolean isWatch = checkDevice(device, true);
        XLog.debug("shouldGoAcmeX isAcmeAudio:" + isAudio + " dev:" + device.getAddress() + " name:" + device.getName());
        if ((isAudio || isWatch) && isPackageInstalled("com.taltato.smartcenter")) {
            return true;
        }
        return false;
    }

    public boolean isPackageInstalled(String pkg) {
        return WatchMacPrefixes.isPackageInstalled(pkg, appContext.getPackageManager());
    }

    public interface DeviceListener {
        public void onDeviceChanged(XDevice device, int type);
    }

    /**
     * The checks run in order and the first match wins. A device known to the connection helper
     * gets the base client's requestBattery, and a GATT device asks gattHelper. An SPP device is
     * read through gattHelper when watch support is reported and through sppHelper otherwise. A
     * device that matches none gets no request.
     */
    public void handleConnected(BluetoothDevice device) {
        boolean isAirPods = connectionHelper.isAirpods(device);
        boolean isWatch = SmartCenterServiceHandler.isWatchSupported(appContext);
        if (isAirPods) {
            requestBattery(device);
        } else if (isVendorGatt(device)) {
            gattHelper.getBattery(device);
        } else if (isVendorSpp(device)) {
            if (isWatch) {
                gattHelper.getBattery(device);
            } else {
                sppHelper.getBattery(device);
            }
        }
    }

    public boolean checkDevice(BluetoothDevice device, boolean forUnsupportedWatch) {
        return connectionHelper.isAirpodsDevice(device, forUnsupportedWatch);
    }

    /**
     * The listener interfaces form one chain, from CommandListener to StatusListener to
     * MessageListener to DeviceListener. A CommandListener must therefore implement all four
     * methods, and it can be passed to registerListener.
     */
    public interface StatusListener extends MessageListener {

        void onDeviceStatus(XDevice device, String statusLabel, Boolean enabled);
    }

    public interface MessageListener extends DeviceListener {
        public void onMessage(String title, String body);
    }

    public interface CommandListener extends StatusListener {
        public void onCommand(String action, Bundle args, String feature);
    }
}
