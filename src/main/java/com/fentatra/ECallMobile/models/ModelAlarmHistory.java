/*
 * Plain mutable record for one alarm history entry, with a getter and setter per field and no
 * logic. Flags such as Accepted, Activation and Updated, and the Date, are held as strings, so
 * their format is whatever the caller stores.
 */
package com.fentatra.ECallMobile.models;

/**
 * One row of the alarm history table (AlarmHistoryDataBase). Every String field starts as "".
 */
public class ModelAlarmHistory {
    /**
     * This is the only primitive field, so it starts at 0 instead of "" until setId is called.
     */
    int Id;
    /**
     * The fields are package-private, so classes in this package can read and write them without
     * the getters.
     */
    String CallPointID = "";
    String EcallMsgID = "";
    String UserID = "";
    /**
     * Kept as text, not parsed. Comparing or sorting two entries by date depends on the string
     * format the caller stores.
     */
    String Date = "";
    String PriorityColor = "";
    String TextColor = "";
    String Accepted = "";
    String Activation = "";
    String Updated = "";
    /**
     * Four free text slots, each defaulting to "". A getter therefore returns null only after a
     * setter has stored null.
     */
    String TextOne = "";
    String TextTwo = "";
    String TextThree = "";
    String TextFour = "";

    public int getId() {
        return Id;
    }

    public void setId(int id) {
        Id = id;
    }

    public String getCallPointID() {
        return CallPointID;
    }

    public void setCallPointID(String callPointID) {
        CallPointID = callPointID;
    }

    public String getEcallMsgID() {
        return EcallMsgID;
    }

    public void setEcallMsgID(String ecallMsgID) {
        EcallMsgID = ecallMsgID;
    }

    public String getUserID() {
        return UserID;
    }

    public void setUserID(String userID) {
        UserID = userID;
    }

    public String getDate() {
        return Date;
    }

    public void setDate(String date) {
        Date = date;
    }

    public String getPriorityColor() {
        return PriorityColor;
    }

    public void setPriorityColor(String priorityColor) {
        PriorityColor = priorityColor;
    }

    public String getTextColor() {
        return TextColor;
    }

    public void setTextColor(String textColor) {
        TextColor = textColor;
    }

    public String getAccepted() {
        return Accepted;
    }

    public void setAccepted(String accepted) {
        Accepted = accepted;
    }

    public String getActivation() {
        return Activation;
    }

    public void setActivation(String activation) {
        Activation = activation;
    }

    public String getUpdated() {
        return Updated;
    }

    public void setUpdated(String updated) {
        Updated = updated;
    }

    public String getTextOne() {
        return TextOne;
    }

    public void setTextOne(String textOne) {
        TextOne = textOne;
    }

    public String getTextTwo() {
        return TextTwo;
    }

    public void setTextTwo(String textTwo) {
        TextTwo = textTwo;
    }

    public String getTextThree() {
        return TextThree;
    }

    public void setTextThree(String textThree) {
        TextThree = textThree;
    }

    public String getTextFour() {
        return TextFour;
    }

    public void setTextFour(String textFour) {
        TextFour = textFour;
    }
}
