/*
 * Sorts small lists of alarms with ModelAlarms.getAdvComparator for device "bob" and checks the
 * resulting order of their ids. Each alarm sets only the fields the order reads: id, priority,
 * creation time, accepting device and manual escalation target. A larger creation time means a
 * newer alarm.
 */
package com.fentatra.ECallMobile.models;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** The order of the alarm list (ModelAlarms.getAdvComparator), as the service and home sort it for device "bob". */
@RunWith(RobolectricTestRunner.class)
public class ModelAlarmsTest {

    private static ModelAlarms alarm(String id, int priority, double created, String acceptedBy, String escalatedTo) {
        ModelAlarms a = new ModelAlarms();
        a.setSDMsgID(id);
        a.setPriorityLevel(String.valueOf(priority));
        a.setCreationTime(String.valueOf(created));
        a.setAcceptedByDeviceID(acceptedBy);
        a.setManualEscDeviceID(escalatedTo);
        return a;
    }

    @SuppressWarnings("unchecked")
    private static List<String> sorted(ModelAlarms... alarms) {
        List<ModelAlarms> list = new ArrayList<>(Arrays.asList(alarms));
        // Collections.sort is stable, so alarms the comparator ranks equal would keep their input
        // order.
        Collections.sort(list, ModelAlarms.getAdvComparator("bob"));
        List<String> ids = new ArrayList<>();
        for (ModelAlarms a : list) ids.add(a.getSDMsgID());
        return ids;
    }

    /** Below priority 200: escalated to me, then not accepted, then accepted by me, then priority, then oldest. */
    @Test
    public void belowTwoHundredEscalatedToMeThenUnacceptedThenAcceptedByMeThenPriorityThenTime() {
        // "other" (190) comes after "mine" (50) because acceptance by bob outranks priority below
        // 200. "old" comes before "new" at the same priority 150 because its time is earlier.
        assertEquals(List.of("esc", "old", "new", "mine", "other"), sorted(
                alarm("other", 190, 46000.1, "carol", ""),
                alarm("mine", 50, 46000.2, "bob", ""),
                alarm("new", 150, 46000.5, "", ""),
                alarm("old", 150, 46000.3, "", ""),
                alarm("esc", 100, 46000.4, "alice", "bob")));
    }

    /** From priority 200 the priority decides first, before escalation to me or acceptance; equal priorities, the
     *  oldest first. */
    @Test
    public void fromTwoHundredPriorityGoesFirst() {
        // "p250" leads even though carol accepted it, and "esc", escalated to bob, still follows
        // both 210s. "p210" beats "p210new" on time, 46000.3 before 46000.6.
        assertEquals(List.of("p250", "p210", "p210new", "esc", "low"), sorted(
                alarm("low", 20, 46000.1, "", ""),
                alarm("p210new", 210, 46000.6, "", ""),
                alarm("esc", 150, 46000.2, "", "bob"),
                alarm("p210", 210, 46000.3, "", ""),
                alarm("p250", 250, 46000.4, "carol", "")));
    }
}
