/*
 * Launched by a USB attach intent. The activity only refreshes printers when the device is still
 * attached and already permitted, then closes without showing anything.
 */
package lk.posex.app

import android.app.Activity
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import android.os.Bundle
import androidx.core.content.IntentCompat

/**
 * Refreshes the printers of the running main activity when a permitted USB device is attached.
 */
class UsbPrinterAttachActivity : Activity() {
    override fun onCreate(state: Bundle?) {
        super.onCreate(state)
        if (intent.action == UsbManager.ACTION_USB_DEVICE_ATTACHED) {
            val device = IntentCompat.getParcelableExtra(intent, UsbManager.EXTRA_DEVICE, UsbDevice::class.java)
            val manager = getSystemService(UsbManager::class.java)
            // Looks the device up again by name in the current device list, so a device that has
            // already been detached gives null.
            val current = device?.deviceName?.let { manager?.deviceList?.get(it) }
            if (current != null && manager?.hasPermission(current) == true) MainActivity.current?.get()?.refreshUsbPrinters()
        }
        // Runs for every action, so the activity never stays open.
        finish()
    }
}
