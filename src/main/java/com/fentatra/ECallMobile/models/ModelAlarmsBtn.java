/*
 * Plain data holder for one alarm input button: input ID, name and number, button colour, device
 * code, priority name and icon index, and Activated text, each read and set through a getter and
 * setter with no checks.
 */
package com.fentatra.ECallMobile.models;

public class ModelAlarmsBtn {
    String Activated;
    String ButtonColor;
    String DeviceCode;
    String InputID;
    String InputName;
    /**
     * Boxed Integer, so it stays null until set; unboxing a null into an int throws
     * NullPointerException.
     */
    Integer InputNumber;
    String PriorityIconIndex;
    String PriorityName;

    public String getActivated() {
        return Activated;
    }

    public String getButtonColor() {
        return ButtonColor;
    }

    public String getDeviceCode() {
        return DeviceCode;
    }

    public String getInputID() {
        return InputID;
    }

    public String getInputName() {
        return InputName;
    }

    public Integer getInputNumber() {
        return InputNumber;
    }

    public String getPriorityIconIndex() {
        return PriorityIconIndex;
    }

    public String getPriorityName() {
        return PriorityName;
    }

    /**
     * Activated is stored as text, not a boolean, and any string, null included, is accepted.
     */
    public void setActivated(String activated) {
        Activated = activated;
    }

    public void setButtonColor(String buttonColor) {
        ButtonColor = buttonColor;
    }

    public void setDeviceCode(String deviceCode) {
        DeviceCode = deviceCode;
    }

    public void setInputID(String inputID) {
        InputID = inputID;
    }

    public void setInputName(String inputName) {
        InputName = inputName;
    }

    public void setInputNumber(Integer inputNumber) {
        InputNumber = inputNumber;
    }

    public void setPriorityIconIndex(String priorityIconIndex) {
        PriorityIconIndex = priorityIconIndex;
    }

    public void setPriorityName(String priorityName) {
        PriorityName = priorityName;
    }
}
