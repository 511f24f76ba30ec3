/*
 * Plain mutable holder for one raised alarm: an input name, a text and an input number. They start
 * as empty strings and 0, and the setters do no validation.
 */
package com.fentatra.ECallMobile.models;

/**
 * One alarm this device has raised and keeps sending until it is reset (Config.LIST_ALARMS_ACTIVATE).
 */
public class ModelAlarmActivate {
    String InputName = "";
    String Text = "";
    Integer InputNumber = 0;

    public String getInputName() {
        return InputName;
    }

    public void setInputName(String inputName) {
        InputName = inputName;
    }

    public String getText() {
        return Text;
    }

    public void setText(String text) {
        Text = text;
    }

    public Integer getInputNumber() {
        return InputNumber;
    }

    public void setInputNumber(Integer inputNumber) {
        InputNumber = inputNumber;
    }
}
