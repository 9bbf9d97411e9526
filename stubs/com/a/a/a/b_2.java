package com.a.a.a;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for the ESP-Touch SmartConfig task. It sends the Wi-Fi SSID, BSSID and password in one
 * UDP datagram to the device at the companion.device.host setting (127.0.0.1, this machine, by
 * default), port companion.smartconfig.port (18266), and waits up to a minute for the device's
 * answer: its MAC (6 bytes) and IPv4 address (4 bytes). In the datagram each of SSID, BSSID and
 * password is a 2-byte length and its bytes.
 */
public class b_2 {
    private static final int TIMEOUT_MILLIS = 60000;
    private final byte[] request;
    private volatile DatagramSocket socket;
    private volatile boolean cancelled;

    public b_2(byte[] ssid, byte[] bssid, byte[] password, Context context) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (DataOutputStream out = new DataOutputStream(bytes)) {
            for (byte[] field : new byte[][]{ssid, bssid, password}) {
                out.writeShort(field.length);
                out.write(field);
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        request = bytes.toByteArray();
    }

    /**
     * Broadcast or not, the datagram goes to the setting's address.
     */
    public void a(boolean broadcast) {
    }

    /**
     * Sends the credentials and waits for expectCount answers. A timeout or a cancel gives one
     * failed result.
     */
    public List<d_2> a(int expectCount) throws IOException {
        InetAddress device = InetAddress.getByName(System.getProperty("companion.device.host", "127.0.0.1"));
        int port = Integer.parseInt(System.getProperty("companion.smartconfig.port", "18266"));
        List<d_2> results = new ArrayList<>();
        try (DatagramSocket udp = new DatagramSocket()) {
            socket = udp;
            udp.setSoTimeout(TIMEOUT_MILLIS);
            udp.send(new DatagramPacket(request, request.length, device, port));
            while (results.size() < expectCount) {
                DatagramPacket answer = new DatagramPacket(new byte[10], 10);
                udp.receive(answer);
                byte[] data = answer.getData();
                String mac = String.format("%02x:%02x:%02x:%02x:%02x:%02x", data[0], data[1], data[2], data[3], data[4], data[5]);
                results.add(new d_2(true, mac, false, InetAddress.getByAddress(Arrays.copyOfRange(data, 6, 10))));
            }
            return results;
        } catch (IOException e) {
            return Collections.singletonList(new d_2(false, null, cancelled, null));
        }
    }

    /**
     * Cancels a running a(int).
     */
    public void a() {
        cancelled = true;
        if (socket != null) {
            socket.close();
        }
    }
}
