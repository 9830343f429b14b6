/*
 * Test-variant Bluetooth printer service that inherits all behavior unchanged.
 */
package lk.posex.app

class WebsiteTestBluetoothPrinterService : BluetoothPrinterService()
