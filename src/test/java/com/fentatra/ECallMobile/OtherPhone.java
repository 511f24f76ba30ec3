/*
 * Connects to the server over plain TCP as a second phone, authenticating with a system key and
 * optionally logging a user on, all inside the constructor. Frames go out as JSON text ending in a
 * NUL byte. A daemon reader thread splits incoming bytes on NUL, parses each frame, appends it to
 * received and wakes any await. received is the one shared state: both the reader and callers lock
 * on it, and await and matching search it in arrival order.
 */
package com.fentatra.ECallMobile;

import org.json.JSONObject;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.function.Predicate;

/**
 * Another staff phone, for the tests: a plaintext client of the server stand-in that logs a user on, sends frames
 * (a call point's ProcWirelessMsg, a text) and keeps every frame it receives, fields decoded as the protocol has them.
 */
public class OtherPhone implements AutoCloseable {
    private static final Charset CP1252 = Charset.forName("windows-1252");
    private final Socket socket;
    private final OutputStream out;
    /**
     * Every frame received, oldest first, guarded by its own monitor, which any caller reading it
     * directly must also hold.
     */
    public final List<JSONObject> received = new ArrayList<>();

    public OtherPhone(int port, String systemKey, String deviceId, String pin) throws Exception {
        socket = new Socket("127.0.0.1", port);
        out = socket.getOutputStream();
        // The reader starts before the first send, so the authentication reply is collected
        // whenever it arrives; as a daemon, it never keeps the JVM alive.
        Thread reader = new Thread(this::read, "other-phone");
        reader.setDaemon(true);
        reader.start();
        send(frame("FuncSmartDeviceAuthenticate", "SystemKey", b64(systemKey), "DeviceName", b64("other"),
                "SoftwareVersion", b64("test"), "CurrentDeviceName", b64("")));
        // Construction blocks until the server answers, and fails with an AssertionError after 5
        // s.
        await(f -> objectId(f).equals("ResSmartDeviceAuthenticate"), 5000);
        // A null deviceId leaves the phone authenticated but with no user logged on.
        if (deviceId != null) {
            send(frame("FuncSetUser", "MobileDeviceID", "0", "DeviceID", b64(deviceId), "PINNumber", b64(pin)));
            await(f -> objectId(f).equals("ResSetUser"), 5000);
        }
    }

    public static String b64(String s) {
        // Text goes base64 over windows-1252 bytes, so each character the charset can map becomes
        // exactly one byte before encoding.
        return Base64.getEncoder().encodeToString(s.getBytes(CP1252));
    }

    public static String dec(String s) {
        // The MIME decoder accepts base64 broken into lines, which the basic decoder rejects.
        return new String(Base64.getMimeDecoder().decode(s), CP1252);
    }

    public static String objectId(JSONObject f) {
        return dec(f.optString("ObjectID"));
    }

    /** A frame with ObjectID b64 and the given fields, as name, value pairs. */
    public static JSONObject frame(String objectId, Object... fields) throws Exception {
        JSONObject o = new JSONObject().put("ObjectID", b64(objectId));
        // Fields come as name, value pairs: frame("X", "A", 1) gives ObjectID b64("X") and A = 1.
        // An odd count runs past the end of the array.
        for (int i = 0; i < fields.length; i += 2) o.put((String) fields[i], fields[i + 1]);
        return o;
    }

    /**
     * synchronized so frames sent from two threads never interleave on the stream; the NUL ends
     * each frame.
     */
    public synchronized void send(JSONObject frame) throws Exception {
        out.write((frame + "\0").getBytes(StandardCharsets.UTF_8));
        out.flush();
    }

    /** Activates or resets an input of this user's device: a call point's alarm. */
    public void callPoint(String mobileDeviceId, int input, boolean activate, String text) throws Exception {
        // Activation and Reset are always opposite, and the device code is "ECD:" plus the mobile
        // device id, base64-encoded.
        send(frame("ProcWirelessMsg", "DeviceCode", b64("ECD:" + mobileDeviceId), "ActiveInputNames", b64(""),
                "DeviceInputNo", String.valueOf(input), "Activation", activate, "Reset", !activate,
                "LocationGroupText", "", "ProtocolText", b64(text), "CallBackNo", "", "LocationID", b64("")));
    }

    /** Whether a frame is the server's alert of that call point, raised ("true") or ended ("false"). */
    public static boolean isAlert(JSONObject f, String callPointId, String activation) {
        return objectId(f).equals("TSDAlertMessage") && f.optString("CallPointID").equals(callPointId)
                && f.optString("Activation").equals(activation);
    }

    /** The frames received so far that match, in the order they came; no waiting. */
    public List<JSONObject> matching(Predicate<JSONObject> match) {
        List<JSONObject> found = new ArrayList<>();
        synchronized (received) {
            // The matches are copied out under the lock, so the reader can keep adding while the
            // caller uses the result.
            for (JSONObject f : received) if (match.test(f)) found.add(f);
        }
        return found;
    }

    /** Waits for a received frame that matches, and returns it. */
    public JSONObject await(Predicate<JSONObject> match, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        // The lock is held while searching, and wait releases it so the reader can add and notify;
        // after each wake the whole list is searched again.
        synchronized (received) {
            while (true) {
                for (JSONObject f : received) if (match.test(f)) return f;
                long left = end - System.currentTimeMillis();
                // On time-out the failure lists every frame received, to show what came instead.
                if (left <= 0) throw new AssertionError("no such frame; got " + received);
                received.wait(left);
            }
        }
    }

    private void read() {
        try (InputStream in = socket.getInputStream()) {
            StringBuilder sb = new StringBuilder();
            byte[] buf = new byte[4096];
            java.io.ByteArrayOutputStream pending = new java.io.ByteArrayOutputStream();
            int n;
            // read returns -1 once the server or close() ends the stream, which ends the thread.
            while ((n = in.read(buf)) > 0) {
                for (int i = 0; i < n; i++) {
                    // A NUL closes a frame; bytes before it gather in pending across reads, so a
                    // frame split over two reads is joined back together.
                    if (buf[i] == 0) {
                        String text = pending.toString(StandardCharsets.UTF_8.name()).trim();
                        pending.reset();
                        // Empty or whitespace-only pieces, such as the gap between two NULs in a
                        // row, are skipped rather than parsed.
                        if (text.isEmpty()) continue;
                        synchronized (received) {
                            received.add(new JSONObject(text));
                            received.notifyAll();
                        }
                    } else {
                        pending.write(buf[i]);
                    }
                }
            }
        } catch (Exception ignored) {
            // closed
        }
    }

    @Override
    public void close() throws Exception {
        // Closing the socket makes the reader's read fail or end, which stops the thread.
        socket.close();
    }
}
