/*
 * Drives LanBridge end to end under Robolectric, where each setup() activity stands for one device
 * with its own bridge. Devices host and join each other over 127.0.0.1. Events are read by polling
 * the way the page does, and each arrives as JSON with a type and a data string. Every bridge
 * taken is recorded, so leaveAll can close sockets and free the host port after each test;
 * otherwise a later test's host call could find the port taken.
 */
package com.zalrero.paperfront;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.ViewGroup;
import android.webkit.WebView;

import java.io.InputStream;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * The page's LAN jobs through the bridge that a started MainActivity registers. Each started
 * activity is one device, and they meet on loopback.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final List<LanBridge> bridges = new ArrayList<>();

    @After
    public void leaveAll() {
        for (LanBridge bridge : bridges) bridge.leave();
    }

    private static WebView webView(MainActivity activity) {
        // The WebView is the content frame's only child because setContentView was given it
        // directly.
        return (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    private LanBridge bridge(ActivityController<MainActivity> controller) {
        // Fetches the very object MainActivity registered, so the tests act on the bridge the page
        // would use.
        LanBridge bridge = (LanBridge) shadowOf(webView(controller.get())).getJavascriptInterface("Lan");
        bridges.add(bridge);
        return bridge;
    }

    private LanBridge start() {
        return bridge(Robolectric.buildActivity(MainActivity.class).setup());
    }

    /**
     * Polls the way the page does until an event arrives.
     */
    private static JSONObject next(LanBridge bridge) throws Exception {
        // An empty string from poll means no event yet; 200 tries of 50 ms allow about ten
        // seconds.
        for (int tries = 0; tries < 200; tries++) {
            String value = bridge.poll();
            if (!value.isEmpty()) return new JSONObject(value);
            Thread.sleep(50);
        }
        throw new AssertionError("No event");
    }

    private static String expect(LanBridge bridge, String type) throws Exception {
        JSONObject event = next(bridge);
        // Uses the whole event as the failure message, so an unexpected type shows its data.
        assertEquals(event.toString(), type, event.getString("type"));
        return event.getString("data");
    }

    private static String host(LanBridge bridge) throws Exception {
        // The PIN comes back at once, while the listening event arrives later through poll.
        String pin = bridge.host();
        assertTrue(pin, pin.matches("[0-9]{6}"));
        expect(bridge, "listening");
        return pin;
    }

    private static void connect(LanBridge host, LanBridge guest) throws Exception {
        guest.join("127.0.0.1", host(host));
        expect(host, "connected");
        expect(guest, "connected");
    }

    @Test
    public void startShowsThePageWithTheBridgeAndFreesThePortWhenDestroyed() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        assertEquals("com.zalrero.paperfront", activity.getPackageName());
        assertEquals("file:///android_asset/index.html", shadowOf(webView(activity)).getLastLoadedUrl());
        try (InputStream page = activity.getAssets().open("index.html")) {
            assertTrue(new String(page.readAllBytes(), StandardCharsets.UTF_8).contains("Lan.host()"));
        }
        // Hosting again after destroy works only if onDestroy's leave released the port.
        host(bridge(controller));
        controller.pause().stop().destroy();
        host(start());
    }

    @Test
    public void joinedDevicesExchangeMessages() throws Exception {
        LanBridge host = start();
        LanBridge guest = start();
        connect(host, guest);
        guest.send("{\"text\":\"hello\"}");
        assertEquals("{\"text\":\"hello\"}", expect(host, "message"));
        host.send("{}");
        // The guest's first message event is this second send, so the empty object sent before it
        // never reaches the guest as a message.
        host.send("{\"text\":\"Grüße\"}");
        assertEquals("{\"text\":\"Grüße\"}", expect(guest, "message"));
    }

    @Test
    public void leavingDisconnectsThePeer() throws Exception {
        LanBridge host = start();
        LanBridge guest = start();
        connect(host, guest);
        guest.leave();
        assertEquals("Connection lost. Rejoin using the host address and PIN.", expect(host, "disconnected"));
    }

    @Test
    public void joinIsRefusedWithTheReason() throws Exception {
        LanBridge host = start();
        LanBridge guest = start();
        LanBridge third = start();
        // A five-digit PIN is refused on the guest's side before any host exists.
        guest.join("127.0.0.1", "12345");
        assertEquals("Enter the six-digit host PIN", expect(guest, "error"));

        String pin = host(host);
        // Adding one modulo a million and zero-padding always gives a different six-digit PIN,
        // e.g. 999999 becomes 000000.
        String wrong = String.format(Locale.US, "%06d", (Integer.parseInt(pin) + 1) % 1_000_000);
        guest.join("127.0.0.1", wrong);
        assertEquals("Cannot join: Wrong PIN, room occupied, or APK version mismatch", expect(guest, "error"));

        guest.join("127.0.0.1", pin);
        expect(host, "connected");
        expect(guest, "connected");
        // Once a guest is connected, a further join with the correct PIN gets the same refusal as
        // a wrong PIN.
        third.join("127.0.0.1", pin);
        assertEquals("Cannot join: Wrong PIN, room occupied, or APK version mismatch", expect(third, "error"));

        third.join("203.0.113.5", pin);
        // The reason from localAddress is passed on after the "Cannot join: " prefix.
        assertEquals("Cannot join: Use a local Wi-Fi address", expect(third, "error"));
    }

    @Test
    public void unpolledBacklogIsReplacedByOneError() throws Exception {
        LanBridge host = start();
        LanBridge guest = start();
        connect(host, guest);
        // The host never polls while forty messages arrive 10 ms apart; after a second, the first
        // thing it sees is a single error in place of the backlog.
        for (int i = 0; i < 40; i++) {
            guest.send("{\"n\":" + i + "}");
            Thread.sleep(10);
        }
        Thread.sleep(1000);
        assertEquals("Connection overloaded. Rejoin the host.", expect(host, "error"));
    }

    @Test
    public void addressesListsSiteLocalIpv4OfInterfacesThatAreUp() throws Exception {
        // Entries are joined with " or "; each interface address must be listed exactly when the
        // interface is up, not loopback, and the address is site-local IPv4.
        String value = start().addresses();
        List<String> listed = Arrays.asList(value.split(" or "));
        for (NetworkInterface network : Collections.list(NetworkInterface.getNetworkInterfaces())) {
            for (InetAddress address : Collections.list(network.getInetAddresses())) {
                boolean expected = network.isUp() && !network.isLoopback()
                        && address instanceof Inet4Address && address.isSiteLocalAddress();
                assertEquals(address.toString(), expected, listed.contains(address.getHostAddress()));
            }
        }
    }
}
