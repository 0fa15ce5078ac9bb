/*
 * Exposes LAN play to a WebView page through JavaScript-callable methods: host or join starts a
 * fresh LanTransport, send hands it JSON, and the page collects transport events by calling poll
 * repeatedly. Each event is queued as a JSON string with type and data fields. The queue is shared
 * between transport threads and the page. Methods that replace or use the transport are
 * synchronized, while poll uses only the thread-safe queue.
 */
package com.zalrero.paperfront;

import android.webkit.JavascriptInterface;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

import org.json.JSONException;
import org.json.JSONObject;

public final class LanBridge {
    /**
     * Bounded to 32 events, filled by transport threads and drained by poll.
     */
    private final BlockingQueue<String> events = new ArrayBlockingQueue<>(32);
    private LanTransport transport;

    /**
     * Closing the old transport sets its closed flag, which silences its threads before the queue
     * is cleared for the new session.
     */
    private synchronized void reset() {
        if (transport != null) transport.close();
        events.clear();
        transport = new LanTransport((type, data) -> {
            try {
                String event = new JSONObject().put("type", type).put("data", data).toString();
                // On overflow all pending events are dropped and replaced by one error, so the
                // page sees a clear failure rather than a gapped stream.
                if (!events.offer(event)) {
                    events.clear();
                    events.offer(new JSONObject().put("type", "error").put("data", "Connection overloaded. Rejoin the host.").toString());
                }
            } catch (JSONException ignored) {
            }
        });
    }

    @JavascriptInterface
    public synchronized String host() {
        reset();
        // nextInt gives 0 to 999999 and %06d pads it, so 4217 becomes 004217, which passes the
        // six-digit check in join.
        String pin = String.format(Locale.US, "%06d", new SecureRandom().nextInt(1_000_000));
        transport.host(pin);
        return pin;
    }

    @JavascriptInterface
    public synchronized void join(String host, String pin) {
        reset();
        // Checked after reset so the error lands in the fresh, empty queue.
        if (pin == null || !pin.matches("[0-9]{6}")) {
            events.offer("{\"type\":\"error\",\"data\":\"Enter the six-digit host PIN\"}");
            return;
        }
        transport.join(host.trim(), pin);
    }

    @JavascriptInterface
    public synchronized void send(String json) {
        if (transport != null) transport.send(json);
    }

    @JavascriptInterface
    public String poll() {
        // Returns an empty string rather than blocking when no event is waiting.
        String value = events.poll();
        return value == null ? "" : value;
    }

    @JavascriptInterface
    public synchronized void leave() {
        if (transport != null) transport.close();
        transport = null;
        events.clear();
    }

    @JavascriptInterface
    public String addresses() {
        List<String> values = new ArrayList<>();
        try {
            for (NetworkInterface network : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (!network.isUp() || network.isLoopback()) continue;
                for (InetAddress address : Collections.list(network.getInetAddresses())) {
                    if (address instanceof Inet4Address && address.isSiteLocalAddress()) {
                        values.add(address.getHostAddress());
                    }
                }
            }
        } catch (Exception ignored) {
        }
        return String.join(" or ", values);
    }
}
