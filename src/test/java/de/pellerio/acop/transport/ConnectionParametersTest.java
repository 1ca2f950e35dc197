/*
 * Checks how ConnectionParameters splits a slash-separated remote name into context, group, device
 * and property, and how it joins parts back into a name. Each derive method is expected to change
 * exactly one field and leave the original untouched. HistoryParameters writes its own remote-name
 * form with bracketed indices, and reparsing that name must give an equal object.
 */
package de.pellerio.acop.transport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import de.pellerio.acop.displayers.chart.HistoryParameters;

import org.junit.Test;

/**
 * The remote names of connections and of history channels, as the applications build and read them.
 */
public class ConnectionParametersTest {

    @Test
    public void remoteNameSplitsIntoItsLevels() {
        // The first level, TINE, is not returned as a part and reappears only in the rebuilt name;
        // with no size given, the size is AUTO_PROPERTY_SIZE.
        ConnectionParameters p = new ConnectionParameters("TINE/TEST/SineServer/SineGen0/Sine", AccessMode.POLL, 500);
        assertEquals("TEST", p.getDeviceContext());
        assertEquals("SineServer", p.getDeviceGroup());
        assertEquals("SineGen0", p.getDeviceName());
        assertEquals("Sine", p.getDeviceProperty());
        assertEquals(500, p.getAccessRate());
        assertEquals(ConnectionParameters.AUTO_PROPERTY_SIZE, p.getPropertySize());
        assertEquals("TINE/TEST/SineServer/SineGen0/Sine", p.getRemoteName());

        // Only the first four slashes split the name; everything after the device, slashes
        // included, stays in the property.
        ConnectionParameters q = new ConnectionParameters("TINE/TEST/SineServer/SineGen0/Sine.HIST/extra");
        assertEquals("the rest after the device is the property", "Sine.HIST/extra", q.getDeviceProperty());
        // Missing levels come back as empty strings, not null.
        ConnectionParameters r = new ConnectionParameters("TINE/TEST");
        assertEquals("", r.getDeviceGroup());
        assertEquals("", r.getDeviceProperty());
    }

    @Test
    public void partsJoinIntoTheRemoteNameAndDerivationsChangeOnePart() {
        ConnectionParameters p = new ConnectionParameters("TINE", "TEST", "SineServer", "#0", "Amplitude", AccessMode.READ, 1000, ConnectionParameters.ACTUAL_PROPERTY_SIZE);
        // The derived copy keeps the access mode and property size, and the original keeps its
        // device name #0.
        ConnectionParameters d = p.deriveWithDeviceName("SineGen1");
        assertEquals("TINE/TEST/SineServer/SineGen1/Amplitude", d.getRemoteName());
        assertEquals(AccessMode.READ, d.getAccessMode());
        assertEquals(ConnectionParameters.ACTUAL_PROPERTY_SIZE, d.getPropertySize());
        assertEquals("#0", p.getDeviceName());
        assertEquals(2000, p.deriveWithAccessRate(2000).getAccessRate());
        assertEquals("Phase", p.deriveWithDeviceProperty("Phase").getDeviceProperty());
        assertEquals(16, p.deriveWithPropertySize(16).getPropertySize());
        // The parts form equals the remote-name form built with the same mode, rate and a size of
        // -1, and a clone hashes alike.
        assertEquals(new ConnectionParameters("TINE/TEST/SineServer/#0/Amplitude", AccessMode.READ, 1000, -1), p);
        assertEquals(p.hashCode(), p.clone().hashCode());
        assertNotEquals(p, p.deriveWithAccessRate(999));
        // The six-argument form, which has no system part, puts TINE in front of the name.
        assertEquals("TINE/CTX/SRV/DEV/PRP", new ConnectionParameters("CTX", "SRV", "DEV", "PRP", AccessMode.POLL, 1000).getRemoteName());
    }

    @Test
    public void historyRemoteNameRoundTrips() {
        HistoryParameters h = new HistoryParameters("TEST", "HISTORY", "SineGen0", "Sine", 3, 2);
        // The name starts with a slash instead of TINE and ends with both numbers in brackets.
        assertEquals("/TEST/HISTORY/SineGen0/Sine[3,2]", h.getRemoteName());
        assertEquals(h, new HistoryParameters(h.getRemoteName()));
        // A name without brackets gets index 0, which is then written as [0]; the TINE prefix is
        // dropped.
        HistoryParameters plain = new HistoryParameters("TINE/TEST/HISTORY/SineGen0/Amplitude");
        assertEquals("Amplitude", plain.getHistoryProperty());
        assertEquals(0, plain.getHistoryIndex());
        assertEquals("/TEST/HISTORY/SineGen0/Amplitude[0]", plain.getRemoteName());
        // The clone is separate: changing its index leaves the original unequal to it.
        HistoryParameters copy = h.clone();
        copy.setHistoryIndex(4);
        assertNotEquals(h, copy);
    }
}
