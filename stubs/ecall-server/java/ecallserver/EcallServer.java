/*
 * Stand-in for the ECall server, for tests and the README demo only. It listens on 127.0.0.1 and
 * speaks the app's TCP protocol: frames "<json>\0", most fields Base64 of windows-1252 text, and the
 * optional TAES256PacketV1 wrapper (CryptLib's format). Every answer is computed from the data file
 * (stubs/ecall-server/data/server.json: system key, settings, users, their virtual call-point inputs),
 * the sound files in the "sounds" folder beside it, and the state kept in memory (logged-on users,
 * active alerts, device locations).
 */
package ecallserver;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * An accept thread hands each socket to its own Conn thread, which splits the input at NUL
 * characters, and handleFrame then unwraps any AES packet and dispatches the message through
 * handle while holding the server's lock, so alerts, locations and message ids change one message
 * at a time. Each connection's encrypted flag follows the last frame it received, so replies are
 * wrapped the same way, except the failure answer to a packet that will not decrypt, which goes
 * out plain. Alerts reach every connection with a logged-on user through sendAlert, and a text
 * message reaches only the recipients in its to set.
 */
public class EcallServer {

    private static final Charset CP1252 = Charset.forName("windows-1252");
    // Config.PREF_STATIC_ENCRYPTION_KEY (eleven zero bytes) read as UTF-8 text, added after the system key.
    private static final String KEY_SUFFIX = new String(new byte[11], StandardCharsets.UTF_8);

    private final ServerSocket serverSocket;
    private final JSONObject data;
    private final File soundsDir;
    private final List<Conn> conns = new CopyOnWriteArrayList<>();
    /** The DeviceName of each phone that authenticated, in order (the app sends its Settings' device name). */
    public final List<String> authenticated = new CopyOnWriteArrayList<>();
    private final List<Alert> alerts = new ArrayList<>();
    private final Map<String, String[]> locations = new HashMap<>();
    private final SecureRandom random = new SecureRandom();
    private Thread acceptThread;
    private int nextMsgId = 1;
    private int nextConnId = 1;

    /** An active alert: its TSDAlertMessage fields as sent, and who it belongs to. */
    private static class Alert {
        final JSONObject msg = new JSONObject();
        String mobileDeviceID = "";   // the device whose input raised it ("" for a text message)
        int inputNo;                  // 1-based input of that device (0 for a text message)
        Set<String> to;               // MobileDeviceIDs that receive it; null = every user logged on
    }

    private EcallServer(ServerSocket serverSocket, JSONObject data, File soundsDir) {
        this.serverSocket = serverSocket;
        this.data = data;
        this.soundsDir = soundsDir;
    }

    public static EcallServer start(int port, File dataFile) throws IOException {
        JSONObject data;
        try {
            data = new JSONObject(new String(Files.readAllBytes(dataFile.toPath()), StandardCharsets.UTF_8));
        } catch (JSONException e) {
            throw new IOException("Cannot read " + dataFile + ": " + e.getMessage(), e);
        }
        ServerSocket ss = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
        EcallServer server = new EcallServer(ss, data, new File(dataFile.getAbsoluteFile().getParentFile(), "sounds"));
        server.acceptThread = new Thread(server::acceptLoop, "ecall-server");
        server.acceptThread.setDaemon(true);
        server.acceptThread.start();
        System.out.println("ecall-server listening on 127.0.0.1:" + ss.getLocalPort() + " with " + dataFile);
        return server;
    }

    public int getPort() {
        return serverSocket.getLocalPort();
    }

    /** Ends every connection but keeps listening, as a network break would; the phones then connect again. */
    public void dropConnections() {
        for (Conn c : conns) {
            c.close();
        }
    }

    public void close() {
        try {
            serverSocket.close();
        } catch (IOException ignored) {
        }
        for (Conn c : conns) {
            c.close();
        }
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 1) {
            System.err.println("usage: EcallServer <port> [dataFile]");
            System.exit(2);
        }
        File dataFile = new File(args.length > 1 ? args[1] : "stubs/ecall-server/data/server.json");
        start(Integer.parseInt(args[0]), dataFile).acceptThread.join();
    }

    private void acceptLoop() {
        while (!serverSocket.isClosed()) {
            try {
                Socket s = serverSocket.accept();
                Conn c;
                synchronized (this) {
                    c = new Conn(nextConnId++, s);
                }
                conns.add(c);
                Thread t = new Thread(c, "ecall-server-conn-" + c.id);
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                if (!serverSocket.isClosed()) {
                    System.out.println("ecall-server accept failed: " + e);
                }
            }
        }
    }

    /** One client connection, served on its own thread. */
    private class Conn implements Runnable {
        final int id;
        final Socket socket;
        volatile boolean encrypted;
        volatile JSONObject user;     // the user logged on over this connection, or null

        Conn(int id, Socket socket) {
            this.id = id;
            this.socket = socket;
        }

        public void run() {
            log(id, "connected");
            StringBuilder buf = new StringBuilder();
            char[] chunk = new char[4096];
            try (Reader in = new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8)) {
                int n;
                while ((n = in.read(chunk)) != -1) {
                    buf.append(chunk, 0, n);
                    int end;
                    while ((end = buf.indexOf("\0")) >= 0) {
                        String frame = buf.substring(0, end).replaceFirst("^\\s+", "");
                        buf.delete(0, end + 1);
                        if (!frame.isEmpty()) {
                            handleFrame(this, frame);
                        }
                    }
                }
            } catch (IOException e) {
                // the connection ended
            } finally {
                conns.remove(this);
                close();
                log(id, "disconnected");
            }
        }

        void send(JSONObject msg) {
            send(msg, encrypted);
        }

        void send(JSONObject msg, boolean encrypt) {
            String name = dec(msg.optString("ObjectID"));
            try {
                String text = msg.toString();
                if (encrypt) {
                    JSONObject packet = new JSONObject();
                    packet.put("ObjectID", b64("TAES256PacketV1"));
                    packet.put("Payload", encrypt(text));
                    text = packet.toString();
                }
                synchronized (this) {
                    OutputStream out = socket.getOutputStream();
                    out.write((text + "\0").getBytes(StandardCharsets.UTF_8));
                    out.flush();
                }
                log(id, "-> " + name + detail(msg) + (encrypt ? " (encrypted)" : ""));
            } catch (Exception e) {
                log(id, "-> " + name + " failed: " + e);
            }
        }

        void close() {
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }

        String mobileDeviceID() {
            JSONObject u = user;
            return u == null ? null : u.optString("MobileDeviceID");
        }
    }

    private void handleFrame(Conn c, String frame) {
        String name = "?";
        try {
            JSONObject msg = new JSONObject(frame);
            name = dec(msg.optString("ObjectID"));
            if (name.equals("TAES256PacketV1")) {
                try {
                    msg = new JSONObject(decrypt(msg.optString("Payload")));
                } catch (Exception e) {
                    log(c.id, "<- TAES256PacketV1 that does not open with the system key");
                    c.send(authError(), false);
                    return;
                }
                c.encrypted = true;
                name = dec(msg.optString("ObjectID"));
                log(c.id, "<- " + name + " (encrypted)");
            } else {
                c.encrypted = false;
                log(c.id, "<- " + name);
            }
            synchronized (this) {
                handle(c, name, msg);
            }
        } catch (Exception e) {
            log(c.id, "<- " + name + " not handled: " + e);
        }
    }

    private void handle(Conn c, String name, JSONObject m) throws JSONException {
        switch (name) {
            case "FuncSmartDeviceAuthenticate":
                if (dec(m.optString("SystemKey")).equals(data.optString("SystemKey"))) {
                    authenticated.add(dec(m.optString("DeviceName")));
                    JSONObject r = obj("ResSmartDeviceAuthenticate");
                    r.put("Result", b64("OK"));
                    r.put("SessionID", b64(Long.toHexString(random.nextLong())));
                    r.put("LanguageID", data.optString("LanguageID"));
                    r.put("DisableUserLogin", data.optString("DisableUserLogin"));
                    r.put("LoginMethod", data.optString("LoginMethod"));
                    c.send(r);
                } else {
                    c.send(authError());
                }
                break;
            case "FuncReqUserList":
                c.send(userList());
                break;
            case "FuncSetUser":
                if (m.optString("MobileDeviceID").equals("-1")) {
                    c.user = null;
                    c.send(setUserAnswer(null));
                } else {
                    logOn(c, findUser(dec(m.optString("DeviceID")), dec(m.optString("PINNumber"))));
                }
                break;
            case "TQRCode":
                logOn(c, userBy("QRCode", dec(m.optString("Content")).trim()));
                break;
            case "FuncReqAllAlertMessages": {
                int count = 0;
                for (Alert a : alerts) {
                    if (c.user != null && (a.to == null || a.to.contains(c.mobileDeviceID()))) {
                        a.msg.put("ServerDateTime", now());
                        c.send(a.msg);
                        count++;
                    }
                }
                JSONObject r = obj("ResReqAllAlertMessages");
                r.put("Result", b64("OK"));
                r.put("MessageCount", String.valueOf(count));
                c.send(r);
                break;
            }
            case "FuncReqVirtualCallPointList":
                c.send(callPointList(dec(m.optString("DeviceCode"))));
                break;
            case "ProcWirelessMsg":
                wirelessMsg(m);
                break;
            case "ProcSendTextMessage":
                textMessage(m);
                break;
            case "TAlarmStatus":
                alarmStatus(m);
                break;
            case "FuncReqAllSoundFiles":
                soundFiles(c, m);
                break;
            case "ProcLocation2DCoord":
                if (c.user != null) {
                    locations.put(c.mobileDeviceID(), new String[]{m.optString("Lat"), m.optString("Lon")});
                }
                break;
            case "TPingObject":
                c.send(obj("TPingObject"));
                break;
            default:
                log(c.id, "   (" + name + " is not handled by the stand-in)");
        }
    }

    private JSONObject authError() throws JSONException {
        JSONObject r = obj("ResSmartDeviceAuthenticate");
        r.put("Result", b64("FAIL"));
        r.put("Error", b64("Incorrect System Password."));
        r.put("EncryptionType", b64("AES256V1"));
        return r;
    }

    private void logOn(Conn c, JSONObject user) throws JSONException {
        c.user = user;
        if (user != null) {
            c.send(setUserAnswer(user));
        } else {
            JSONObject r = obj("ResSetUser");
            r.put("Result", b64("FAIL"));
            r.put("ErrorMsg", b64("Unknown user or wrong PIN."));
            c.send(r);
        }
    }

    /** ResSetUser OK for a user, or for log-off (user null, MobileDeviceID "-1"). */
    private JSONObject setUserAnswer(JSONObject u) throws JSONException {
        JSONObject r = obj("ResSetUser");
        r.put("Result", b64("OK"));
        r.put("MobileDeviceID", u == null ? "-1" : u.optString("MobileDeviceID"));
        r.put("DeviceID", b64(u == null ? "" : u.optString("DeviceID")));
        r.put("DeviceName", b64(u == null ? "" : u.optString("DeviceName")));
        r.put("NotifyAfterDisconnectMins", u == null ? 0 : Integer.parseInt(u.optString("NotifyAfterDisconnectMins", "0")));
        r.put("DeviceMode", u == null ? "0" : u.optString("DeviceMode"));
        r.put("VirtualCallPointEnabled", u == null ? "false" : u.optString("VirtualCallPointEnabled"));
        r.put("LoneWorkerEnabled", u == null ? "0" : u.optString("LoneWorkerEnabled"));
        r.put("DefaultMenu", u == null ? "0" : u.optString("DefaultMenu"));
        r.put("ErrorMsg", b64(""));
        return r;
    }

    private JSONObject userList() throws JSONException {
        JSONObject r = obj("ResReqUserList");
        r.put("Result", b64("OK"));
        JSONArray users = users();
        for (int i = 0; i < users.length(); i++) {
            JSONObject u = users.getJSONObject(i);
            boolean online = false;
            for (Conn c : conns) {
                online |= u.optString("MobileDeviceID").equals(c.mobileDeviceID());
            }
            r.put("MobileDeviceID" + i, u.optString("MobileDeviceID"));
            r.put("DeviceID" + i, b64(u.optString("DeviceID")));
            r.put("DeviceName" + i, b64(u.optString("DeviceName")));
            r.put("DeviceProtocol" + i, b64("ECD"));
            r.put("PINNumber" + i, "");  // PINs are never given out; PINRequired says whether one is asked
            r.put("PINRequired" + i, u.optString("PIN").isEmpty() ? "" : b64("true"));
            r.put("DeviceConnectedToServer" + i, online ? "true" : "false");
            r.put("PhNo" + i, b64(u.optString("MobileNumber")));
        }
        return r;
    }

    private JSONObject callPointList(String deviceCode) throws JSONException {
        JSONObject u = userByCode(deviceCode);
        JSONArray inputs = inputs(u);
        JSONArray arr = new JSONArray();
        for (int i = 0; i < inputs.length(); i++) {
            JSONObject in = inputs.getJSONObject(i);
            JSONObject e = new JSONObject();
            e.put("DeviceCode", deviceCode);
            e.put("InputID", inputID(u, i + 1));
            e.put("InputName", b64(in.optString("InputName")));
            e.put("PriorityName", b64(in.optString("PriorityName")));
            e.put("ButtonColor", in.optString("ButtonColor"));
            e.put("PriorityIconIndex", in.optString("PriorityIconIndex", "0"));
            e.put("Activated", findAlert(u.optString("MobileDeviceID"), i + 1) != null ? "true" : "false");
            arr.put(e);
        }
        JSONObject r = obj("ResReqVirtualCallPointList");
        r.put("Result", b64("OK"));
        r.put("InputArray", arr);
        return r;
    }

    /** Activates or resets inputs of a device: by DeviceInputNo when it names an input, else by name. */
    private void wirelessMsg(JSONObject m) throws JSONException {
        JSONObject u = userByCode(dec(m.optString("DeviceCode")));
        JSONArray inputs = inputs(u);
        String names = dec(m.optString("ActiveInputNames")).trim();
        boolean activate = m.optBoolean("Activation");
        boolean reset = m.optBoolean("Reset");
        int no;
        try {
            no = Integer.parseInt(m.optString("DeviceInputNo"));
        } catch (NumberFormatException e) {
            no = 0;
        }
        List<Integer> nos = new ArrayList<>();
        if (no >= 1 && no <= inputs.length()) {
            nos.add(no);
        } else {
            for (int i = 0; i < inputs.length(); i++) {
                if ((reset && names.equals("ALL_INPUTS")) || inputs.getJSONObject(i).optString("InputName").equals(names)) {
                    nos.add(i + 1);
                }
            }
        }
        if (nos.isEmpty()) {
            System.out.println("ecall-server    no input of that device matches (DeviceInputNo " + m.optString("DeviceInputNo") + ")");
        }
        for (int n : nos) {
            Alert a = findAlert(u.optString("MobileDeviceID"), n);
            if (activate) {
                boolean isNew = a == null;
                if (isNew) {
                    a = newAlert();
                    a.mobileDeviceID = u.optString("MobileDeviceID");
                    a.inputNo = n;
                    a.msg.put("CallPointID", inputID(u, n));
                    alerts.add(a);
                }
                String before = a.msg.toString();
                JSONObject in = inputs.getJSONObject(n - 1);
                String[] loc = locations.get(a.mobileDeviceID);
                String callBack = dec(m.optString("CallBackNo"));
                a.msg.put("DeviceID", b64(u.optString("DeviceID")));
                a.msg.put("Origin", b64(u.optString("DeviceName")));
                a.msg.put("Activation", "true");
                priority(a.msg, in);
                a.msg.put("AllowReset", in.optString("AllowReset", "true"));
                a.msg.put("CustomAudio", b64(in.optString("CustomAudio")));
                a.msg.put("MsgLine1", b64(u.optString("DeviceName")));
                a.msg.put("MsgLine2", b64(in.optString("InputName")));
                a.msg.put("MsgLine3", b64(dec(m.optString("ProtocolText"))));
                a.msg.put("MsgLine4", b64(dec(m.optString("LocationID"))));
                a.msg.put("CallBackNo", b64(callBack.isEmpty() ? u.optString("MobileNumber") : callBack));
                a.msg.put("Latitude", loc == null ? "" : loc[0]);
                a.msg.put("Longitude", loc == null ? "" : loc[1]);
                if (isNew || !before.equals(a.msg.toString())) {
                    sendAlert(a);
                }
            } else if (reset && a != null) {
                endAlert(a);
            }
        }
    }

    private void textMessage(JSONObject m) throws JSONException {
        JSONObject from = userBy("MobileDeviceID", m.optString("OriginMobileDeviceID"));
        JSONArray tones = data.getJSONArray("TextMessageTones");
        JSONObject tone = tones.getJSONObject(Math.max(0, Math.min(tones.length() - 1, m.optInt("Tone"))));
        Alert a = newAlert();
        a.to = new HashSet<>();
        List<String> subscribed = new ArrayList<>();
        for (String id : dec(m.optString("DestMobileDeviceIDs")).split(",")) {
            JSONObject u = userBy("MobileDeviceID", id.trim());
            if (u != null) {
                a.to.add(u.optString("MobileDeviceID"));
                subscribed.add(u.optString("DeviceID"));
            }
        }
        String fromID = from == null ? "" : from.optString("DeviceID");
        String fromName = from == null ? "" : from.optString("DeviceName");
        a.msg.put("CallPointID", "-1");
        a.msg.put("DeviceID", b64(fromID));
        a.msg.put("Origin", b64(fromName));
        a.msg.put("Activation", "true");
        priority(a.msg, tone);
        a.msg.put("AllowReset", "true");
        a.msg.put("MsgLine1", b64(fromName));
        a.msg.put("MsgLine2", b64(dec(m.optString("MessageText"))));
        a.msg.put("MsgLine3", b64(""));
        a.msg.put("MsgLine4", b64(""));
        a.msg.put("CallBackNo", b64(dec(m.optString("DevicePhoneNumber"))));
        a.msg.put("SubscribedDeviceIDs", b64(String.join(",", subscribed)));
        a.msg.put("ReadByDeviceIDs", b64(fromID));  // read by its sender: the service sounds it for the others
        alerts.add(a);
        sendAlert(a);
    }

    /** TAlarmStatus: accept, reset (when AllowReset is "true") or escalate. */
    private void alarmStatus(JSONObject m) throws JSONException {
        Alert a = null;
        for (Alert x : alerts) {
            if (x.msg.optString("SDMsgID").equals(m.optString("SDMsgID"))) {
                a = x;
            }
        }
        if (a == null) {
            System.out.println("ecall-server    no active alert " + m.optString("SDMsgID"));
            return;
        }
        String status = dec(m.optString("Status"));
        if (status.equals("Accept")) {
            a.msg.put("AcceptedByDeviceID", b64(dec(m.optString("DeviceID"))));
            a.msg.put("AcceptedTime", now());
        } else if (status.equals("Reset") && a.msg.optString("AllowReset").equals("true")) {
            endAlert(a);
            return;
        } else if (status.equals("Escalate")) {
            a.msg.put("ManualEscDeviceID", b64(dec(m.optString("EscDeviceID"))));
            a.msg.put("ManualEscDateTime", now());
        }
        sendAlert(a);
    }

    /** A TCustomSoundFile for each file of the sounds folder that the app does not hold (same name and size). */
    private void soundFiles(Conn c, JSONObject m) throws JSONException {
        List<String> names = Arrays.asList(dec(m.optString("DeleteFiles")).split(","));
        List<String> sizes = Arrays.asList(dec(m.optString("Size")).split(","));
        Set<String> held = new HashSet<>();
        for (int i = 0; i < names.size() && i < sizes.size(); i++) {
            held.add(names.get(i).trim() + "/" + sizes.get(i).trim());
        }
        File[] files = soundsDir.listFiles(File::isFile);
        if (files == null) {
            return;
        }
        Arrays.sort(files);
        for (File f : files) {
            if (held.contains(f.getName() + "/" + f.length())) {
                continue;
            }
            try {
                JSONObject r = obj("TCustomSoundFile");
                r.put("FileName", b64(f.getName()));
                r.put("DeleteFile", b64("false"));
                r.put("Data", b64(Base64.getEncoder().encodeToString(Files.readAllBytes(f.toPath()))));
                c.send(r);
            } catch (IOException e) {
                System.out.println("ecall-server cannot read " + f + ": " + e);
            }
        }
    }

    private Alert newAlert() throws JSONException {
        Alert a = new Alert();
        String id = String.valueOf(nextMsgId++);
        a.msg.put("ObjectID", b64("TSDAlertMessage"));
        a.msg.put("ECallMsgID", id);
        a.msg.put("SDMsgID", id);
        a.msg.put("CreationTime", now());
        a.msg.put("AcceptedTime", "");
        a.msg.put("ManualEscDateTime", "");
        a.msg.put("AcceptedByDeviceID", b64(""));
        a.msg.put("ManualEscDeviceID", b64(""));
        return a;
    }

    private static void priority(JSONObject msg, JSONObject from) throws JSONException {
        msg.put("PriorityLevel", from.optString("PriorityLevel", "0"));
        msg.put("PriorityColor", from.optString("PriorityColor", "0"));
        msg.put("PriorityTextColor", from.optString("PriorityTextColor", "0"));
        msg.put("SoundID", from.optString("SoundID", "0"));
    }

    private void endAlert(Alert a) throws JSONException {
        a.msg.put("Activation", "false");
        alerts.remove(a);
        sendAlert(a);
    }

    /** Sends the alert to every user logged on (a text message only to its recipients). */
    private void sendAlert(Alert a) throws JSONException {
        a.msg.put("ServerDateTime", now());
        for (Conn c : conns) {
            String id = c.mobileDeviceID();
            if (id != null && (a.to == null || a.to.contains(id))) {
                c.send(a.msg);
            }
        }
    }

    private Alert findAlert(String mobileDeviceID, int inputNo) {
        for (Alert a : alerts) {
            if (a.inputNo == inputNo && a.mobileDeviceID.equals(mobileDeviceID)) {
                return a;
            }
        }
        return null;
    }

    private JSONArray users() throws JSONException {
        return data.getJSONArray("Users");
    }

    private JSONObject userBy(String field, String value) throws JSONException {
        JSONArray users = users();
        for (int i = 0; i < users.length(); i++) {
            if (users.getJSONObject(i).optString(field).equals(value) && !value.isEmpty()) {
                return users.getJSONObject(i);
            }
        }
        return null;
    }

    private JSONObject findUser(String deviceID, String pin) throws JSONException {
        JSONObject u = userBy("DeviceID", deviceID);
        return u != null && u.optString("PIN").equals(pin) ? u : null;
    }

    /** The user of a DeviceCode "ECD:<MobileDeviceID>", or an empty user with no inputs. */
    private JSONObject userByCode(String deviceCode) throws JSONException {
        JSONObject u = deviceCode.startsWith("ECD:") ? userBy("MobileDeviceID", deviceCode.substring(4)) : null;
        return u != null ? u : new JSONObject();
    }

    private static JSONArray inputs(JSONObject user) {
        JSONArray a = user.optJSONArray("Inputs");
        return a != null ? a : new JSONArray();
    }

    /** Input n of a device as the call point id: the MobileDeviceID followed by two digits. */
    private static String inputID(JSONObject user, int n) {
        return user.optString("MobileDeviceID") + String.format("%02d", n);
    }

    private static JSONObject obj(String objectID) throws JSONException {
        JSONObject o = new JSONObject();
        o.put("ObjectID", b64(objectID));
        return o;
    }

    /** Now as a day count from 1899-12-30 (a TDateTime-style number; the app compares CreationTime as a double). */
    private static String now() {
        return String.valueOf(System.currentTimeMillis() / 86400000.0 + 25569.0);
    }

    static String b64(String s) {
        return Base64.getEncoder().encodeToString(s.getBytes(CP1252));
    }

    static String dec(String s) {
        try {
            return new String(Base64.getMimeDecoder().decode(s), CP1252);
        } catch (IllegalArgumentException e) {
            return "";
        }
    }

    private Cipher cipher(int mode, byte[] iv) throws Exception {
        String keyText = data.optString("SystemKey") + KEY_SUFFIX;
        byte[] key = MessageDigest.getInstance("SHA-256").digest(keyText.getBytes(StandardCharsets.UTF_8));
        Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
        c.init(mode, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
        return c;
    }

    private String encrypt(String text) throws Exception {
        byte[] iv = new byte[16];
        random.nextBytes(iv);
        byte[] enc = cipher(Cipher.ENCRYPT_MODE, iv).doFinal(text.getBytes(StandardCharsets.UTF_8));
        byte[] all = Arrays.copyOf(iv, 16 + enc.length);
        System.arraycopy(enc, 0, all, 16, enc.length);
        return Base64.getEncoder().encodeToString(all);
    }

    private String decrypt(String payload) throws Exception {
        byte[] all = Base64.getMimeDecoder().decode(payload);
        byte[] plain = cipher(Cipher.DECRYPT_MODE, Arrays.copyOf(all, 16)).doFinal(all, 16, all.length - 16);
        return new String(plain, StandardCharsets.UTF_8).replaceAll("\0+$", "");
    }

    /** A short note for the log: the result, the user or the alert; never a PIN or a key. */
    private static String detail(JSONObject msg) {
        if (msg.has("SDMsgID")) {
            return " SDMsgID " + msg.optString("SDMsgID") + " CallPointID " + msg.optString("CallPointID")
                    + " Activation " + msg.optString("Activation");
        }
        if (msg.has("Result")) {
            return " " + dec(msg.optString("Result")) + (msg.has("MobileDeviceID") ? " MobileDeviceID " + msg.optString("MobileDeviceID") : "");
        }
        return msg.has("FileName") ? " " + dec(msg.optString("FileName")) : "";
    }

    private static void log(int connID, String text) {
        System.out.println("ecall-server [" + connID + "] " + text);
    }
}
