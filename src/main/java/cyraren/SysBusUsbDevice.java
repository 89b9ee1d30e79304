/*
 * Holds the text attributes of one USB device, as given to its setters; each starts as an empty
 * string rather than null. Only the bus number and the device number can be read back, through
 * their getters.
 */
package cyraren;

/** One USB device as listed under /sys/bus/usb/devices. */
public class SysBusUsbDevice {
	private String devicePath = "", busNumber = "", deviceClass = "", deviceNumber = "",
			deviceProtocol = "", deviceSubClass = "", maxPower = "", pid = "",
			reportedProductName = "", reportedVendorName = "", serialNumber = "", speed = "",
			vid = "", usbVersion = "";

	/**
	 * Each setter stores the given string as it is; passing null replaces the empty default with
	 * null.
	 */
	public void setDevicePath(String s) { devicePath = s; }
	public void setBusNumber(String s) { busNumber = s; }
	public void setDeviceClass(String s) { deviceClass = s; }
	public void setDeviceNumber(String s) { deviceNumber = s; }
	public void setDeviceProtocol(String s) { deviceProtocol = s; }
	public void setDeviceSubClass(String s) { deviceSubClass = s; }
	public void setMaxPower(String s) { maxPower = s; }
	public void setPID(String s) { pid = s; }
	public void setReportedProductName(String s) { reportedProductName = s; }
	public void setReportedVendorName(String s) { reportedVendorName = s; }
	public void setSerialNumber(String s) { serialNumber = s; }
	public void setSpeed(String s) { speed = s; }
	public void setVID(String s) { vid = s; }
	public void setUsbVersion(String s) { usbVersion = s; }

	/**
	 * Returned exactly as set, as text; no number parsing happens here.
	 */
	public String getBusNumber() { return busNumber; }
	public String getDeviceNumber() { return deviceNumber; }
}
