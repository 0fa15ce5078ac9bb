/*
 * Tests LanTransport's static helpers with in-memory streams and no sockets. One part checks how
 * localAddress parses a typed address and which message it gives when it refuses one. The other
 * checks that write and read agree on a frame: a four-byte big-endian length followed by the
 * encoded text.
 */
package com.zalrero.paperfront;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;

import org.junit.Test;

/**
 * The rules of LanTransport that need no peer: which addresses join accepts, and the frame format.
 */
public class LanTransportTest {
    /**
     * Checks both that an IOException is thrown and its exact message, so rewording a refusal
     * breaks this test.
     */
    private static void refused(String address, String message) {
        assertEquals(message, assertThrows(IOException.class, () -> LanTransport.localAddress(address)).getMessage());
    }

    /**
     * Builds a raw frame with any declared length, which write would never produce, such as zero.
     */
    private static DataInputStream frame(int length, byte... bytes) throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        new DataOutputStream(buffer).writeInt(length);
        buffer.write(bytes);
        return new DataInputStream(new ByteArrayInputStream(buffer.toByteArray()));
    }

    @Test
    public void localAddressAcceptsOnlyLocalIpv4() throws IOException {
        // A host name, a bad octet and a public address each fail with their own message, which
        // join passes on to the page.
        refused("example.com", "Enter the host's IPv4 address");
        refused("192.168.1.256", "Invalid IP address");
        refused("203.0.113.5", "Use a local Wi-Fi address");
        assertEquals(InetAddress.getByName("192.168.1.20"), LanTransport.localAddress("192.168.1.20"));
        // Loopback is accepted, which lets the activity tests meet on 127.0.0.1.
        assertEquals(InetAddress.getByName("127.0.0.1"), LanTransport.localAddress("127.0.0.1"));
    }

    @Test
    public void framesCarryTextBehindBigEndianLength() throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        LanTransport.write(new DataOutputStream(buffer), "{}");
        // Two text bytes give the length prefix 0,0,0,2 in network byte order.
        assertArrayEquals(new byte[] {0, 0, 0, 2, '{', '}'}, buffer.toByteArray());

        buffer.reset();
        LanTransport.write(new DataOutputStream(buffer), "Grüße");
        DataInputStream input = new DataInputStream(new ByteArrayInputStream(buffer.toByteArray()));
        assertEquals("Grüße", LanTransport.read(input, LanTransport.MAX));
    }

    @Test
    public void framesOutsideTheLimitsAreRefused() {
        // A zero length is refused even though it is under the limit.
        assertEquals("Invalid frame length",
                assertThrows(IOException.class, () -> LanTransport.read(frame(0), 128)).getMessage());
        // The body is present, so the failure comes from the length check rather than from running
        // out of bytes.
        assertEquals("Invalid frame length",
                assertThrows(IOException.class, () -> LanTransport.read(frame(129, new byte[129]), 128)).getMessage());
        // MAX/2+1 two-byte characters encode to MAX+2 bytes, so the limit applies to encoded
        // bytes, not characters.
        String tooLarge = "é".repeat(LanTransport.MAX / 2 + 1);
        assertEquals("Message too large", assertThrows(IOException.class,
                () -> LanTransport.write(new DataOutputStream(new ByteArrayOutputStream()), tooLarge)).getMessage());
    }
}
