/*
 * Checks the static list of selected camera ids that SelectedP2pClients keeps. Repeated and empty
 * ids are dropped, a whole list can replace it, and it counts as full at four ids. Because the
 * list is static, it is cleared before each test.
 */
package com.jalbebex.p2p;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class SelectedP2pClientsTest {

    @Before
    public void clear() {
        SelectedP2pClients.clearSelectedClients();
    }

    @Test
    public void anIdIsKeptOnce() {
        SelectedP2pClients.addSelectedP2pClient("A");
        SelectedP2pClients.addSelectedP2pClient("A");
        // Adding A twice keeps one copy, and the empty id is ignored. Asking about null gives
        // false rather than an exception.
        SelectedP2pClients.addSelectedP2pClient("");
        assertEquals(Arrays.asList("A"), SelectedP2pClients.getSelectedClients());
        assertTrue(SelectedP2pClients.doesClientExist("A"));
        assertFalse(SelectedP2pClients.doesClientExist(null));
    }

    @Test
    public void updateReplacesTheList() {
        SelectedP2pClients.addSelectedP2pClient("A");
        // Replacing keeps first-seen order, drops the empty id and the repeated B, and discards
        // the earlier A.
        SelectedP2pClients.updateSelectedClients(Arrays.asList("B", "", "C", "B"));
        assertEquals(Arrays.asList("B", "C"), SelectedP2pClients.getSelectedClients());
    }

    @Test
    public void fullAtFour() {
        SelectedP2pClients.updateSelectedClients(Arrays.asList("A", "B", "C"));
        // Three ids do not make the list full; adding a fourth does.
        assertFalse(SelectedP2pClients.isFull());
        SelectedP2pClients.addSelectedP2pClient("D");
        assertTrue(SelectedP2pClients.isFull());
    }
}
