/*
 * Holds the login and connection details of a device as strings. A new instance has no null
 * fields: text fields start as "", DeviceConnectedToServer as "false" and MobileDeviceID as "-1".
 * The setters then overwrite values with no checks.
 */
package com.fentatra.ECallMobile.models;

public class ModelLogin {
    String DeviceConnectedToServer;
    String DeviceID;
    String DeviceName;
    String DeviceProtocol;
    /**
     * The field initializer sets this and the constructor body leaves it untouched, so "-1" is the
     * value until setMobileDeviceID is called.
     */
    String MobileDeviceID="-1";
    String MobileNumber;
    String PINNumber;
    String PINRequired;

    public ModelLogin() {
        DeviceID = "";
        DeviceName = "";
        DeviceProtocol = "";
        PINRequired = "";
        PINNumber = "";
        // Connection state is text, so "false" here and any value stored later are strings, not a
        // boolean.
        DeviceConnectedToServer = "false";
        MobileNumber ="";
    }

    public String getDeviceConnectedToServer() {
        return DeviceConnectedToServer;
    }

    public String getDeviceID() {
        return DeviceID;
    }

    public String getDeviceName() {
        return DeviceName;
    }

    public String getDeviceProtocol() {
        return DeviceProtocol;
    }

    public String getMobileDeviceID() {
        return MobileDeviceID;
    }

    public String getMobileNumber() {
        return MobileNumber;
    }

    public String getPINNumber() {
        return PINNumber;
    }

    public String getPINRequired() {
        return PINRequired;
    }

    public void setDeviceConnectedToServer(String deviceConnectedToServer) {
        DeviceConnectedToServer = deviceConnectedToServer;
    }

    public void setDeviceID(String deviceID) {
        DeviceID = deviceID;
    }

    public void setDeviceName(String deviceName) {
        DeviceName = deviceName;
    }

    public void setDeviceProtocol(String deviceProtocol) {
        DeviceProtocol = deviceProtocol;
    }

    public void setMobileDeviceID(String mobileDeviceID) {
        MobileDeviceID = mobileDeviceID;
    }

    public void setMobileNumber(String mobileNumber) {
        MobileNumber = mobileNumber;
    }

    /**
     * Nothing checks that PINNumber is set when PINRequired is; each setter stores any value, null
     * included.
     */
    public void setPINNumber(String PINNumber) {
        this.PINNumber = PINNumber;
    }

    public void setPINRequired(String PINRequired) {
        this.PINRequired = PINRequired;
    }
}
