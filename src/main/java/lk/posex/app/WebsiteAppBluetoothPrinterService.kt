/*
 * Bluetooth printer service declared with no changes to the base.
 */
package lk.posex.app

class WebsiteAppBluetoothPrinterService : BluetoothPrinterService()
