/*
 * Holds one alarm record, every value kept as a string with a plain getter and setter, and builds
 * the comparators used to order lists of these records. getAdvComparator chains five of them on
 * API 24 and later: escalation to this device, accepted or not, accepted by this device, priority
 * level and creation time. Each later key decides only where all earlier keys tie. Older API
 * levels get the priority comparator alone. PriorityLevel is parsed as an int and CreationTime as
 * a double on every comparison, so a value that does not parse throws NumberFormatException out of
 * the sort.
 */
package com.fentatra.ECallMobile.models;

import android.os.Build;

import java.util.Comparator;

public class ModelAlarms {

    /**
     * The sort comparators compare this against "" and against the caller's device ID. An empty
     * string marks an alarm as not yet accepted, and the value must not be null when sorted, since
     * equals is called on it.
     */
    String AcceptedByDeviceID;
    String AcceptedTime;
    String Activation;
    String AddressDB;
    String AllowReset;
    String CallBackNo;
    String CallPointID;
    /**
     * Must parse with Double.parseDouble for getTimeComparator; smaller values sort first.
     */
    String CreationTime;
    String CustomAudio;
    String DBClientJSONBasicInfo;
    String DeviceID;
    String ECallMsgID;
    String Latitude;
    String Longitude;
    String ManualEscDateTime;
    /**
     * getEscalatedToMeComparator compares this with the caller's device ID, so it must not be null
     * when sorted.
     */
    String ManualEscDeviceID;
    String MsgLine1;
    String MsgLine2;
    String MsgLine3;
    String MsgLine4;
    String NameDB;
    String NotesDB;
    String Origin;
    String PhoneNumberDB;
    String PhotoDB;
    String PriorityColor;
    String PriorityIconIndex;
    /**
     * Must parse as an int for every comparator here. At level 200 the device-ID comparators stop
     * looking at device IDs and compare levels instead.
     */
    String PriorityLevel;
    String PriorityTextColor;
    String ReadByDeviceIDs;
    String SDMsgID;
    String ServerDateTime;
    String SoundID;
    /**
     * The only field with a default; all others stay null until set.
     */
    String SoundPlayTime = "";
    String SubscribedDeviceIDs;
    String WebLink;
    String WebLinkIcon;

    /*
    to sort list by escalation to me, acceptance, acceptance by me, priority, time;
    below API 24 only by priority
     */
    public static Comparator getAdvComparator(String myDeviceID) {
        // Comparator.thenComparing is a Java 8 default method that Android offers from API 24,
        // hence the version check. Worked case on API 24: alarm A at level 100 is escalated to
        // this device and alarm B at level 150 is not. The first comparator returns -1, so A comes
        // first even though priority alone would put B first.
        if (Build.VERSION.SDK_INT >= 24)
            return getEscalatedToMeComparator(myDeviceID).thenComparing(getAcceptedByComparator(myDeviceID)).thenComparing(getAcceptedByMeComparator(myDeviceID)).thenComparing(getPriorityComparator()).thenComparing(getTimeComparator());
        else {
            return getPriorityComparator();
        }
    }

    /**
     * Time Comparator for Sort
     */
    public static java.util.Comparator getTimeComparator() {
        // Orders by ascending CreationTime. Times closer than 0.00000005 round to a tie and return
        // 0.
        return new Comparator<ModelAlarms>() {
            @Override
            public int compare(ModelAlarms o1, ModelAlarms o2) {
                // The times are scaled by 10,000,000 before rounding so that small fractional gaps
                // still give a nonzero result; only the sign is kept, as a long difference does
                // not fit an int. For example, o1 = 1.5 and o2 = 2.0 gives -1, which puts o1 first.
                return    -Long.signum(Math.round(Double.parseDouble(o2.getCreationTime()) * 10000000 - Double.parseDouble(o1.getCreationTime()) * 10000000)) ;
            }
        };
    }

    /**
     * Priority Comparator for Sort
     */
    public static java.util.Comparator getPriorityComparator() {
        return new Comparator<ModelAlarms>() {
            @Override
            public int compare(ModelAlarms o1, ModelAlarms o2) {
                // Higher level sorts first: for o1 at 300 and o2 at 100 the result is 100 - 300 =
                // -200, so o1 precedes o2; equal levels give 0.
                return Integer.parseInt(o2.getPriorityLevel()) - Integer.parseInt(o1.getPriorityLevel());
            }
        };
    }

    /**
     * While both alarms are below level 200, unaccepted alarms (empty AcceptedByDeviceID) go
     * before accepted ones; otherwise the higher level goes first. Example: o1 at level 100
     * unaccepted and o2 at level 250 take the priority branch and return 1, so o2 leads.
     */
    public static java.util.Comparator getAcceptedByComparator(String myDeviceID) {
        return new Comparator<ModelAlarms>() {
            @Override
            public int compare(ModelAlarms o1, ModelAlarms o2) {

                if (Integer.parseInt(o1.getPriorityLevel()) < 200 && Integer.parseInt(o2.getPriorityLevel()) < 200) {//both below 200: compare by acceptance, otherwise by priority
                    // Two unaccepted alarms tie, as do two accepted ones in the final else,
                    // leaving the order to the next comparator in the chain.
                    if ((o1.getAcceptedByDeviceID().equals("")) && (o2.getAcceptedByDeviceID().equals(""))) {
                        return 0;
                    } else if(o1.getAcceptedByDeviceID().equals("")){//if o1 exist on top of o2
                        return -1;
                    } else if(o2.getAcceptedByDeviceID().equals("")){
                        return 1;
                    }else
                        return 0;
                } else {

                    // When either alarm is at 200 or above, the higher level goes first. Equal
                    // levels tie, so the later keys decide.
                    if(Integer.parseInt(o1.getPriorityLevel()) > Integer.parseInt(o2.getPriorityLevel())){
                        return -1;
                    }
                    else if(Integer.parseInt(o1.getPriorityLevel()) < Integer.parseInt(o2.getPriorityLevel())){
                        return 1;
                    }
                    else{
                        return 0;
                    }
                }
            }
        };
    }

    /**
     * Same shape as getAcceptedByComparator, but the key is whether ManualEscDeviceID equals
     * myDeviceID: below level 200, alarms escalated to this device come first.
     */
    public static java.util.Comparator getEscalatedToMeComparator(String myDeviceID) {
        return new Comparator<ModelAlarms>() {
            @Override
            public int compare(ModelAlarms o1, ModelAlarms o2) {
                if (Integer.parseInt(o1.getPriorityLevel()) < 200 && Integer.parseInt(o2.getPriorityLevel()) < 200) {//both below 200: compare by escalation, otherwise by priority
                    // Two alarms both escalated to this device tie. If both name the same other
                    // device this test fails, but the two checks below also fail and the result is
                    // still 0.
                    if ((o1.getManualEscDeviceID().equals(o2.getManualEscDeviceID())) && ((o1.getManualEscDeviceID().equals(myDeviceID)))) {
                        return 0;
                    } else if (o1.getManualEscDeviceID().equals(myDeviceID)) {//if o1 exist on top of o2
                        return -1;
                    } else if((o2.getManualEscDeviceID().equals(myDeviceID))){
                        return 1;
                    }else{return 0;}
                } else {
                    // If either alarm is at 200 or more, the higher level goes first, so an
                    // escalation to this device never lifts an alarm above one at level 200 or
                    // higher.
                    if(Integer.parseInt(o1.getPriorityLevel()) > Integer.parseInt(o2.getPriorityLevel()))
                        return -1;
                    else if(Integer.parseInt(o1.getPriorityLevel()) < Integer.parseInt(o2.getPriorityLevel()))
                        return 1;
                    else
                        return 0;
                }
            }
        };
    }

    /**
     * Below level 200, alarms accepted by this device come before those accepted elsewhere or not
     * at all. In the chain this runs after getAcceptedByComparator, which has already put
     * unaccepted alarms first, so it mainly splits the accepted ones. Example: A accepted by this
     * device and B accepted by another device tie there and get -1 here, putting A first.
     */
    public static java.util.Comparator getAcceptedByMeComparator(String myDeviceID) {
        return new Comparator<ModelAlarms>() {
            @Override
            public int compare(ModelAlarms o1, ModelAlarms o2) {
                if (Integer.parseInt(o1.getPriorityLevel()) < 200 && Integer.parseInt(o2.getPriorityLevel()) < 200) {//both below 200: compare by acceptance by me, otherwise by priority
                    // Two alarms both accepted by this device tie; if neither matches, the checks
                    // below fall through to 0.
                    if ((o1.getAcceptedByDeviceID().equals(o2.getAcceptedByDeviceID())) && ((o1.getAcceptedByDeviceID().equals(myDeviceID)))) {
                        return 0;
                    } else if (o1.getAcceptedByDeviceID().equals(myDeviceID)) {//if o1 exist on top of o2
                        return -1;
                    } else if((o2.getAcceptedByDeviceID().equals(myDeviceID))){
                        return 1;
                    }else{return 0;}
                } else {
                    if (Integer.parseInt(o1.getPriorityLevel()) > Integer.parseInt(o2.getPriorityLevel())) {
                        return -1;
                    }
                    else if (Integer.parseInt(o1.getPriorityLevel()) < Integer.parseInt(o2.getPriorityLevel())) {
                        return 1;
                    }
                    else {
                        return 0;
                    }
                }
            }
        };
    }



    public String getAcceptedByDeviceID() {
        return AcceptedByDeviceID;
    }

    public String getAcceptedTime() {
        return AcceptedTime;
    }

    public String getActivation() {
        return Activation;
    }

    public String getAddressDB() {
        return AddressDB;
    }

    public String getAllowReset() {
        return AllowReset;
    }

    public String getCallBackNo() {
        return CallBackNo;
    }

    public String getCallPointID() {
        return CallPointID;
    }

    public String getCreationTime() {
        return CreationTime;
    }

    public String getCustomAudio() {
        return CustomAudio;
    }

    public String getDBClientJSONBasicInfo() {
        return DBClientJSONBasicInfo;
    }

    public String getDeviceID() {
        return DeviceID;
    }

    public String getECallMsgID() {
        return ECallMsgID;
    }

    public String getLatitude() {
        return Latitude;
    }

    public String getLongitude() {
        return Longitude;
    }

    public String getManualEscDateTime() {
        return ManualEscDateTime;
    }

    public String getManualEscDeviceID() {
        return ManualEscDeviceID;
    }

    public String getMsgLine1() {
        return MsgLine1;
    }

    public String getMsgLine2() {
        return MsgLine2;
    }

    public String getMsgLine3() {
        return MsgLine3;
    }

    public String getMsgLine4() {
        return MsgLine4;
    }

    public String getNameDB() {
        return NameDB;
    }

    public String getNotesDB() {
        return NotesDB;
    }

    public String getOrigin() {
        return Origin;
    }

    public String getPhoneNumberDB() {
        return PhoneNumberDB;
    }

    public String getPhotoDB() {
        return PhotoDB;
    }

    public String getPriorityColor() {
        return PriorityColor;
    }

    public String getPriorityIconIndex() {
        return PriorityIconIndex;
    }

    public String getPriorityLevel() {
        return PriorityLevel;
    }

    public String getPriorityTextColor() {
        return PriorityTextColor;
    }

    public String getReadByDeviceIDs() {
        return ReadByDeviceIDs;
    }

    public String getSDMsgID() {
        return SDMsgID;
    }

    public String getServerDateTime() {
        return ServerDateTime;
    }

    public String getSoundID() {
        return SoundID;
    }

    public String getSoundPlayTime() {
        return SoundPlayTime;
    }

    public String getSubscribedDeviceIDs() {
        return SubscribedDeviceIDs;
    }

    public String getWebLink() {
        return WebLink;
    }

    public String getWebLinkIcon() {
        return WebLinkIcon;
    }

    /**
     * Store "" rather than null for an unaccepted alarm; the comparators call equals on this
     * value.
     */
    public void setAcceptedByDeviceID(String acceptedByDeviceID) {
        AcceptedByDeviceID = acceptedByDeviceID;
    }

    public void setAcceptedTime(String acceptedTime) {
        AcceptedTime = acceptedTime;
    }

    public void setActivation(String activation) {
        Activation = activation;
    }

    public void setAddressDB(String addressDB) {
        AddressDB = addressDB;
    }

    public void setAllowReset(String allowReset) {
        AllowReset = allowReset;
    }

    public void setCallBackNo(String callBackNo) {
        CallBackNo = callBackNo;
    }

    public void setCallPointID(String callPointID) {
        CallPointID = callPointID;
    }

    /**
     * The value must be numeric text for getTimeComparator.
     */
    public void setCreationTime(String creationTime) {
        CreationTime = creationTime;
    }

    public void setCustomAudio(String customAudio) {
        CustomAudio = customAudio;
    }

    public void setDBClientJSONBasicInfo(String DBClientJSONBasicInfo) {
        this.DBClientJSONBasicInfo = DBClientJSONBasicInfo;
    }

    public void setDeviceID(String deviceID) {
        DeviceID = deviceID;
    }

    public void setECallMsgID(String ECallMsgID) {
        this.ECallMsgID = ECallMsgID;
    }

    public void setLatitude(String latitude) {
        Latitude = latitude;
    }

    public void setLongitude(String longitude) {
        Longitude = longitude;
    }

    public void setManualEscDateTime(String manualEscDateTime) {
        ManualEscDateTime = manualEscDateTime;
    }

    public void setManualEscDeviceID(String manualEscDeviceID) {
        ManualEscDeviceID = manualEscDeviceID;
    }

    public void setMsgLine1(String msgLine1) {
        MsgLine1 = msgLine1;
    }

    public void setMsgLine2(String msgLine2) {
        MsgLine2 = msgLine2;
    }

    public void setMsgLine3(String msgLine3) {
        MsgLine3 = msgLine3;
    }

    public void setMsgLine4(String msgLine4) {
        MsgLine4 = msgLine4;
    }

    public void setNameDB(String nameDB) {
        NameDB = nameDB;
    }

    public void setNotesDB(String notesDB) {
        NotesDB = notesDB;
    }

    public void setOrigin(String origin) {
        Origin = origin;
    }

    public void setPhoneNumberDB(String phoneNumberDB) {
        PhoneNumberDB = phoneNumberDB;
    }

    public void setPhotoDB(String photoDB) {
        PhotoDB = photoDB;
    }

    public void setPriorityColor(String priorityColor) {
        PriorityColor = priorityColor;
    }

    public void setPriorityIconIndex(String priorityIconIndex) {
        PriorityIconIndex = priorityIconIndex;
    }

    /**
     * Must be integer text, since the sort comparators parse it on every comparison.
     */
    public void setPriorityLevel(String priorityLevel) {
        PriorityLevel = priorityLevel;
    }

    public void setPriorityTextColor(String priorityTextColor) {
        PriorityTextColor = priorityTextColor;
    }

    public void setReadByDeviceIDs(String readByDeviceIDs) {
        ReadByDeviceIDs = readByDeviceIDs;
    }

    public void setSDMsgID(String SDMsgID) {
        this.SDMsgID = SDMsgID;
    }

    public void setServerDateTime(String serverDateTime) {
        ServerDateTime = serverDateTime;
    }

    public void setSoundID(String soundID) {
        SoundID = soundID;
    }

    public void setSoundPlayTime(String soundPlayTime) {
        SoundPlayTime = soundPlayTime;
    }

    public void setSubscribedDeviceIDs(String subscribedDeviceIDs) {
        SubscribedDeviceIDs = subscribedDeviceIDs;
    }

    public void setWebLink(String webLink) {
        WebLink = webLink;
    }

    public void setWebLinkIcon(String webLinkIcon) {
        WebLinkIcon = webLinkIcon;
    }
}
