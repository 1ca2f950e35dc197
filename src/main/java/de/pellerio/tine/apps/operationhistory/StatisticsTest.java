/*
 * Sends a fixed set of state and availability corrections through THistory and prints each call's
 * result code. Two shared correction objects get their common fields once in setUP. Each testN
 * then moves their start and stop times, counted in whole hours from one fixed start instant, and
 * sends them. Every call's integer result is appended to cc, and main prints each code as text and
 * then the whole list. Because both objects are reused, a test relies on fields left by setUP and
 * by its own earlier lines, so setUP must run before any test.
 */
package de.pellerio.tine.apps.operationhistory;

import com.cosylab.util.PrimitiveIntList;

import de.pellerio.tine.definitions.TErrorList;
import de.pellerio.tine.histUtils.AvailCor;
import de.pellerio.tine.histUtils.StateCor;
import de.pellerio.tine.histUtils.THistory;

import java.util.Arrays;
import java.util.Date;

public class StatisticsTest {

    // test against 2 systems
    static final String system1 = "HF";
    static final String system2 = "Bunch Marker";
    static final String problemState = "x_problems_user_operations";
    static final String unavailableState = "x_preparing_user_run";
    static final String warmingState = "x_warming_up_user_run";

    /**
     * Uses the deprecated Date constructor: the year argument is added to 1900 and the month
     * counts from zero, so 10 is the eleventh month. The instant is taken in the default time
     * zone, so getTime() gives a different millisecond value on machines set to different zones.
     */
    static Date start = new Date(89 + 30, 10, 29, 5, 0, 0); // 29/11/2019 05:00

    /**
     * Shared by every test; each send reads whatever start, stop and state values are set at that
     * moment, including ones left over from earlier lines.
     */
    static StateCor stateCor = new StateCor();
    /**
     * Shared like stateCor; the system and time window are reassigned before each send, while
     * user, comment and availability come only from setUP.
     */
    static AvailCor availCor = new AvailCor();

    /**
     * Holds codes in call order and is never cleared in this class, so running several tests in
     * one process puts all their codes in one list.
     */
    static PrimitiveIntList cc = new PrimitiveIntList(); // used for collecting
    // return values from
    // corrections

    static long hour = 60l * 60l * 1000l;

    /**
     * While true, main throws before setUP or any test runs, so no correction is sent; it has to
     * be changed to false by hand to run a scenario.
     */
    static boolean blockAccidentalTriggering = true; // main is generating
    // accidentially corrections
    // our test database

    public static void main(String args[]) {

        if (blockAccidentalTriggering) {
            throw new RuntimeException("Blocking unwanted triggers");
        }

        // Must come first: the from-state, users, comments and availability flag are set nowhere
        // else.
        setUP();

        // Only this scenario runs; calling another testN instead needs no other change, since each
        // one sets its own times, states and systems.
        test2();

        int[] list = cc.toArray();
        // Each code is turned into text by TErrorList.toString, one line per call, in the order
        // the corrections were sent.
        for (int i = 0; i < list.length; i++) {
            System.out.println(TErrorList.toString(list[i]));
        }
        // Prints the raw numeric codes as well, so unknown values still show up.
        System.out.println(Arrays.toString(cc.toArray()));

    }

    /**
     * set general properties that are need for all test cases
     */
    private static void setUP() {

        stateCor.setUser("testuser");
        stateCor.setComment("testing");
        stateCor.setFromState("x_user_run");
        // Overwritten by the first state correction of every test, so this value is never what a
        // test sends.
        stateCor.setToState("x_problems_user_operations");

        availCor.setUser("jtestuser");
        availCor.setComment("testing");
        // Set only here, so every availability correction any test sends carries false.
        availCor.setIsAvailable(false);
        availCor.setSystem("HF");

    }

    // state(3)
    // avail(1)
    public static void test1() {

        // stateCor
        stateCor.setStartTime(start.getTime());
        // 3 * hour = 10,800,000 ms, so this window runs from start to three hours later.
        stateCor.setStopTime(start.getTime() + (3 * hour));
        stateCor.setToState(problemState);
        // The returned int is stored rather than checked, so a failed send does not stop the rest
        // of the test.
        cc.add(THistory.setStateCorrection("PETRA", stateCor));

        // availCor
        availCor.setStartTime(start.getTime());
        availCor.setStopTime(start.getTime() + (hour));
        availCor.setSystem("HF");
        cc.add(THistory.setAvailabilityCorrection("PETRA", availCor));
    }

    // state(3 + 3)
    // avail(1 + 1 )
    public static void test2() {

        // stateCor
        stateCor.setStartTime(start.getTime());
        stateCor.setStopTime(start.getTime() + (3 * hour));
        stateCor.setToState(problemState);
        cc.add(THistory.setStateCorrection("PETRA", stateCor));

        // toState is not set again, so this window reuses problemState from above; 6h to 9h leaves
        // a three-hour gap after the first window.
        stateCor.setStartTime(start.getTime() + (6 * hour));
        stateCor.setStopTime(start.getTime() + (9 * hour));
        cc.add(THistory.setStateCorrection("PETRA", stateCor));

        // availCor
        availCor.setStartTime(start.getTime());
        availCor.setStopTime(start.getTime() + hour);
        availCor.setSystem("HF");
        cc.add(THistory.setAvailabilityCorrection("PETRA", availCor));

        // HF 6h to 7h lies inside the second state window, just as HF 0h to 1h lies inside the
        // first.
        availCor.setStartTime(start.getTime() + (6 * hour));
        availCor.setStopTime(start.getTime() + (7 * hour));
        availCor.setSystem("HF");
        cc.add(THistory.setAvailabilityCorrection("PETRA", availCor));
    }

    // state(3 + 3)
    // avail(1 + 1 )
    public static void test3() {

        // stateCor
        stateCor.setStartTime(start.getTime());
        stateCor.setStopTime(start.getTime() + (3 * hour));
        stateCor.setToState(problemState);
        cc.add(THistory.setStateCorrection("PETRA", stateCor));

        stateCor.setStartTime(start.getTime() + (6 * hour));
        stateCor.setStopTime(start.getTime() + (9 * hour));
        cc.add(THistory.setStateCorrection("PETRA", stateCor));

        // availCor
        availCor.setStartTime(start.getTime());
        availCor.setStopTime(start.getTime() + hour);
        availCor.setSystem("HF");
        cc.add(THistory.setAvailabilityCorrection("PETRA", availCor));

        availCor.setStartTime(start.getTime() + (6 * hour));
        availCor.setStopTime(start.getTime() + (7 * hour));
        // Only difference from test2: the second availability window is assigned to Bunch Marker
        // instead of HF.
        availCor.setSystem("Bunch Marker");
        cc.add(THistory.setAvailabilityCorrection("PETRA", availCor));
    }

    // state(3+3+3)
    // avail(1+1)
    public static void test4() {

        // stateCor
        stateCor.setStartTime(start.getTime());
        stateCor.setStopTime(start.getTime() + (3 * hour));
        stateCor.setToState(problemState);
        cc.add(THistory.setStateCorrection("PETRA", stateCor));

        stateCor.setStartTime(start.getTime() + (6 * hour));
        stateCor.setStopTime(start.getTime() + (9 * hour));
        cc.add(THistory.setStateCorrection("PETRA", stateCor));

        // The 3h to 6h window fills the gap exactly, so the three state windows cover 0h to 9h
        // with no overlap.
        stateCor.setStartTime(start.getTime() + (3 * hour));
        stateCor.setStopTime(start.getTime() + (6 * hour));
        // Changed only after both problemState sends, so those two keep the problem state and only
        // this third window gets the warming state.
        stateCor.setToState(warmingState);
        cc.add(THistory.setStateCorrection("PETRA", stateCor));

        // availCor
        availCor.setStartTime(start.getTime());
        availCor.setStopTime(start.getTime() + hour);
        availCor.setSystem("HF");
        cc.add(THistory.setAvailabilityCorrection("PETRA", availCor));

        availCor.setStartTime(start.getTime() + (6 * hour));
        availCor.setStopTime(start.getTime() + (7 * hour));
        availCor.setSystem("HF");
        cc.add(THistory.setAvailabilityCorrection("PETRA", availCor));
    }

    // state(3+3+3)
    // avail(1+1)
    public static void test5() {

        // stateCor
        stateCor.setStartTime(start.getTime());
        stateCor.setStopTime(start.getTime() + (3 * hour));
        stateCor.setToState(problemState);
        cc.add(THistory.setStateCorrection("PETRA", stateCor));

        stateCor.setStartTime(start.getTime() + (6 * hour));
        stateCor.setStopTime(start.getTime() + (9 * hour));
        cc.add(THistory.setStateCorrection("PETRA", stateCor));

        stateCor.setStartTime(start.getTime() + (3 * hour));
        stateCor.setStopTime(start.getTime() + (6 * hour));
        stateCor.setToState(warmingState);
        cc.add(THistory.setStateCorrection("PETRA", stateCor));

        // availCor
        availCor.setStartTime(start.getTime());
        availCor.setStopTime(start.getTime() + hour);
        availCor.setSystem("HF");
        cc.add(THistory.setAvailabilityCorrection("PETRA", availCor));

        availCor.setStartTime(start.getTime() + (6 * hour));
        availCor.setStopTime(start.getTime() + (7 * hour));
        // Same as test4 except this window belongs to Bunch Marker.
        availCor.setSystem("Bunch Marker");
        cc.add(THistory.setAvailabilityCorrection("PETRA", availCor));
    }

    // state (3 + 3)
    // avail(1)
    public static void test6() {
        // stateCor
        stateCor.setStartTime(start.getTime());
        stateCor.setStopTime(start.getTime() + (3 * hour));
        stateCor.setToState(problemState);
        cc.add(THistory.setStateCorrection("PETRA", stateCor));

        // Starts at 3h, the same instant the first window stops, so the two state windows touch
        // end to start.
        stateCor.setStartTime(start.getTime() + (3 * hour));
        stateCor.setStopTime(start.getTime() + (6 * hour));
        stateCor.setToState(unavailableState);
        cc.add(THistory.setStateCorrection("PETRA", stateCor));

        // availCor
        availCor.setStartTime(start.getTime());
        availCor.setStopTime(start.getTime() + hour);
        availCor.setSystem("HF");
        cc.add(THistory.setAvailabilityCorrection("PETRA", availCor));
    }

    /**
     * Same windows as test4, but the middle 3h to 6h window gets the preparing state instead of
     * the warming state; both availability windows are HF.
     */
    public static void test7() {
        // stateCor
        stateCor.setStartTime(start.getTime());
        stateCor.setStopTime(start.getTime() + (3 * hour));
        stateCor.setToState(problemState);
        cc.add(THistory.setStateCorrection("PETRA", stateCor));

        stateCor.setStartTime(start.getTime() + (6 * hour));
        stateCor.setStopTime(start.getTime() + (9 * hour));
        cc.add(THistory.setStateCorrection("PETRA", stateCor));

        stateCor.setStartTime(start.getTime() + (3 * hour));
        stateCor.setStopTime(start.getTime() + (6 * hour));
        stateCor.setToState(unavailableState);
        cc.add(THistory.setStateCorrection("PETRA", stateCor));

        // availCor
        availCor.setStartTime(start.getTime());
        availCor.setStopTime(start.getTime() + hour);
        availCor.setSystem("HF");
        cc.add(THistory.setAvailabilityCorrection("PETRA", availCor));

        availCor.setStartTime(start.getTime() + (6 * hour));
        availCor.setStopTime(start.getTime() + (7 * hour));
        availCor.setSystem("HF");
        cc.add(THistory.setAvailabilityCorrection("PETRA", availCor));
    }

    // state(3+3+3)
    // avail(1+1)
    public static void test8() {
        // stateCor
        stateCor.setStartTime(start.getTime());
        stateCor.setStopTime(start.getTime() + (3 * hour));
        stateCor.setToState(problemState);
        cc.add(THistory.setStateCorrection("PETRA", stateCor));

        stateCor.setStartTime(start.getTime() + (6 * hour));
        stateCor.setStopTime(start.getTime() + (9 * hour));
        cc.add(THistory.setStateCorrection("PETRA", stateCor));

        stateCor.setStartTime(start.getTime() + (3 * hour));
        stateCor.setStopTime(start.getTime() + (6 * hour));
        stateCor.setToState(unavailableState);
        cc.add(THistory.setStateCorrection("PETRA", stateCor));

        // availCor
        availCor.setStartTime(start.getTime());
        availCor.setStopTime(start.getTime() + hour);
        availCor.setSystem("HF");
        cc.add(THistory.setAvailabilityCorrection("PETRA", availCor));

        availCor.setStartTime(start.getTime() + (6 * hour));
        availCor.setStopTime(start.getTime() + (7 * hour));
        // Same as test7 except this window belongs to Bunch Marker.
        availCor.setSystem("Bunch Marker");
        cc.add(THistory.setAvailabilityCorrection("PETRA", availCor));
    }

    // state(3+3)
    // avail(1+1)
    public static void test9() {
        // stateCor
        stateCor.setStartTime(start.getTime());
        stateCor.setStopTime(start.getTime() + (3 * hour));
        stateCor.setToState(problemState);
        cc.add(THistory.setStateCorrection("PETRA", stateCor));

        stateCor.setStartTime(start.getTime() + (3 * hour));
        stateCor.setStopTime(start.getTime() + (6 * hour));
        stateCor.setToState(unavailableState);
        cc.add(THistory.setStateCorrection("PETRA", stateCor));

        // availCor
        availCor.setStartTime(start.getTime());
        availCor.setStopTime(start.getTime() + hour);
        availCor.setSystem("HF");
        cc.add(THistory.setAvailabilityCorrection("PETRA", availCor));

        // Bunch Marker 2h to 3h ends at the same 3h instant where the problem window ends and the
        // unavailable window begins.
        availCor.setStartTime(start.getTime() + (2 * hour));
        availCor.setStopTime(start.getTime() + (3 * hour));
        availCor.setSystem("Bunch Marker");
        cc.add(THistory.setAvailabilityCorrection("PETRA", availCor));
    }

    // state(7)
    // avail(1+1+1)
    public static void test10() {
        // One window of 7 * hour = 25,200,000 ms covers all three availability windows below.
        stateCor.setStartTime(start.getTime());
        stateCor.setStopTime(start.getTime() + (7 * hour));
        stateCor.setToState(problemState);
        cc.add(THistory.setStateCorrection("PETRA", stateCor));

        availCor.setStartTime(start.getTime());
        availCor.setStopTime(start.getTime() + (1 * hour));
        availCor.setSystem("HF");
        cc.add(THistory.setAvailabilityCorrection("PETRA", availCor));

        // The windows are HF 0h–1h, Bunch Marker 2h–3h and HF 5h–6h, leaving gaps from 1h to 2h
        // and from 3h to 5h.
        availCor.setStartTime(start.getTime() + (2 * hour));
        availCor.setStopTime(start.getTime() + (3 * hour));
        availCor.setSystem("Bunch Marker");
        cc.add(THistory.setAvailabilityCorrection("PETRA", availCor));

        availCor.setStartTime(start.getTime() + (5 * hour));
        availCor.setStopTime(start.getTime() + (6 * hour));
        availCor.setSystem("HF");
        cc.add(THistory.setAvailabilityCorrection("PETRA", availCor));
    }

    // state(3+2+2)
    // avail(1+1+1)
    public static void test11() {
        stateCor.setStartTime(start.getTime());
        stateCor.setStopTime(start.getTime() + (3 * hour));
        stateCor.setToState(problemState);
        cc.add(THistory.setStateCorrection("PETRA", stateCor));

        // Splits test10's seven hours into problem 0h–3h, unavailable 3h–5h and problem 5h–7h,
        // with each window starting where the previous one stops.
        stateCor.setStartTime(start.getTime() + (3 * hour));
        stateCor.setStopTime(start.getTime() + (5 * hour));
        stateCor.setToState(unavailableState);
        cc.add(THistory.setStateCorrection("PETRA", stateCor));

        stateCor.setStartTime(start.getTime() + (5 * hour));
        stateCor.setStopTime(start.getTime() + (7 * hour));
        // Must be set back explicitly, because the previous send left unavailableState in the
        // shared object.
        stateCor.setToState(problemState);
        cc.add(THistory.setStateCorrection("PETRA", stateCor));

        // availCor
        availCor.setStartTime(start.getTime());
        availCor.setStopTime(start.getTime() + (1 * hour));
        availCor.setSystem("HF");
        cc.add(THistory.setAvailabilityCorrection("PETRA", availCor));

        availCor.setStartTime(start.getTime() + (2 * hour));
        availCor.setStopTime(start.getTime() + (3 * hour));
        availCor.setSystem("Bunch Marker");
        cc.add(THistory.setAvailabilityCorrection("PETRA", availCor));

        // HF 5h to 6h falls inside the second problem window, while the first two availability
        // windows fall inside the first.
        availCor.setStartTime(start.getTime() + (5 * hour));
        availCor.setStopTime(start.getTime() + (6 * hour));
        availCor.setSystem("HF");
        cc.add(THistory.setAvailabilityCorrection("PETRA", availCor));
    }

    // assigns blame to an availability correction which is already existing
    // state(7)
    // avail(1+1+1)
    public static void test12() {
        stateCor.setStartTime(start.getTime());
        stateCor.setStopTime(start.getTime() + (7 * hour));
        stateCor.setToState(problemState);
        cc.add(THistory.setStateCorrection("PETRA", stateCor));

        // availCor
        availCor.setStartTime(start.getTime());
        availCor.setStopTime(start.getTime() + hour);
        availCor.setSystem("HF");
        cc.add(THistory.setAvailabilityCorrection("PETRA", availCor));

        availCor.setStartTime(start.getTime() + (2 * hour));
        availCor.setStopTime(start.getTime() + (3 * hour));
        availCor.setSystem("Bunch Marker");
        cc.add(THistory.setAvailabilityCorrection("PETRA", availCor));

        availCor.setStartTime(start.getTime() + (5 * hour));
        availCor.setStopTime(start.getTime() + (6 * hour));
        availCor.setSystem("HF");
        cc.add(THistory.setAvailabilityCorrection("PETRA", availCor));

        // Same system and times as the Bunch Marker correction above, sent again through
        // setAssignedBlame instead of setAvailabilityCorrection; its code is also appended to cc.
        availCor.setStartTime(start.getTime() + (2 * hour));
        availCor.setStopTime(start.getTime() + (3 * hour));
        availCor.setSystem("Bunch Marker");
        cc.add(THistory.setAssignedBlame("PETRA", availCor));
    }

    /**
     * Problem state from 0h to 7h, then the unavailable state directly after it from 7h to 19h,
     * which is 12 * hour = 43,200,000 ms, with a single HF hour at the start.
     */
    public static void test13() {
        stateCor.setStartTime(start.getTime());
        stateCor.setStopTime(start.getTime() + (7 * hour));
        stateCor.setToState(problemState);
        cc.add(THistory.setStateCorrection("PETRA", stateCor));

        stateCor.setStartTime(start.getTime() + (7 * hour));
        stateCor.setStopTime(start.getTime() + (19 * hour));
        // Set only after the first send, so the 0h to 7h window keeps problemState.
        stateCor.setToState(unavailableState);
        cc.add(THistory.setStateCorrection("PETRA", stateCor));

        // availCor
        availCor.setStartTime(start.getTime());
        availCor.setStopTime(start.getTime() + hour);
        availCor.setSystem("HF");
        cc.add(THistory.setAvailabilityCorrection("PETRA", availCor));

    }
}
