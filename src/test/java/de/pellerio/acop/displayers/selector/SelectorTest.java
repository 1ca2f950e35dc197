package de.pellerio.acop.displayers.selector;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import standin.tine.StandInData;
import standin.tine.StandInServer;

/**
 * Browses the stand-in server's names level by level, as the address editors do.
 */
public class SelectorTest {

    private static StandInServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = new StandInServer(StandInData.read("stubs/tine/standin.txt"));
        System.setProperty("TINE_PORT", Integer.toString(server.start(0)));
        System.setProperty("TINE_HOME", "stubs/tine");
    }

    @AfterClass
    public static void stopServer() throws Exception {
        server.stop();
    }

    @Test(timeout = 30000)
    public void selectingALevelQueriesTheNextAndKeepsOrReplacesItsSelection() {
        final Selector selector = new Selector();
        final List<String> events = new ArrayList<String>();
        // Query start and end events and property change names go into one list, so their order
        // can be checked. A query end also notes whether the selector is still busy, which means
        // another query follows.
        selector.addQueryListener(new QueryListener() {

            @Override
            public void queryStarted(QueryEvent e) {
                events.add("start " + e.getQuery());
            }

            @Override
            public void queryFinished(QueryEvent e) {
                events.add("end " + e.getQuery() + (selector.isBusy() ? " busy" : ""));
            }
        });
        selector.addPropertyChangeListener(e -> events.add(e.getPropertyName()));

        // One call runs the contexts query and, after the first context is chosen, starts the
        // servers query. The contexts query therefore ends while the selector is still busy.
        selector.setSelectedProtocol("TINE", true);
        assertTrue(Arrays.asList(selector.getAvailableContexts()).contains("TEST"));
        assertEquals("the first context is selected", selector.getAvailableContexts()[0], selector.getSelectedContext());
        assertEquals(Arrays.asList("start contexts", "availableContexts", "selectedContext", "end contexts busy", "start servers"), events.subList(0, 5));
        // Once the call returns, the chained queries are complete.
        assertFalse(selector.isBusy());

        // Cleared so that the checks below see only the events of the next selections.
        events.clear();
        selector.setSelectedContext("TEST");
        selector.setSelectedServer("SineServer");
        // The devices come in the server's order, and the first one is selected.
        assertArrayEquals(new String[] { "SineGen0", "SineGen1", "SineGen2", "SineGen3" }, selector.getAvailableDevices());
        assertEquals("SineGen0", selector.getSelectedDevice());
        assertTrue(Arrays.asList(selector.getAvailableProperties()).contains("Amplitude"));
        assertTrue("another query follows", events.contains("end devices busy"));
        // The event right after the last selectedProperty change is the end of the properties
        // query, which is the end of the chain because no busy flag follows it.
        assertEquals("the last query ends the work", "end properties", events.get(events.lastIndexOf("selectedProperty") + 1));
        assertTrue(events.contains("availableProperties"));

        selector.setSelectedProperty("Amplitude");
        selector.setSelectedDevice("SineGen2");
        // Amplitude is also available on SineGen2, so changing the device keeps it selected.
        assertEquals("an available property stays selected", "Amplitude", selector.getSelectedProperty());

        selector.setSelectedServer("NoSuchServer");
        // An unknown server gives no devices, so the device and the property below it are cleared.
        assertEquals(0, selector.getAvailableDevices().length);
        assertNull(selector.getSelectedDevice());
        assertNull(selector.getSelectedProperty());
    }

    @Test(timeout = 30000)
    public void withoutAutoSelectionAMissingNameIsCleared() {
        // With false, no name is chosen automatically, so every level below the context stays
        // empty until it is set, and a server alone yields no device and no properties.
        Selector selector = new Selector(false);
        selector.setSelectedProtocol("TINE");
        assertNull(selector.getSelectedContext());
        selector.setSelectedContext("TEST");
        selector.setSelectedServer("SineServer");
        assertNull(selector.getSelectedDevice());
        assertEquals(0, selector.getAvailableProperties().length);
    }
}
