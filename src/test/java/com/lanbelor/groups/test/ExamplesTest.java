/*
 * Runs the example programs against the shipped AldeZaCfg and checks what they log. Two
 * GroupMemberExamples and a ServiceMemberExample share one registry group, and later joiners
 * receive simulated view and coordinator callbacks. ServiceMemberExample also runs in a second
 * JVM, whose service start, notification and, after the process is killed, stop events must reach
 * this JVM. HandlerExample's main is checked by counting its success and error log lines.
 */
package com.lanbelor.groups.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.lanbelor.groups.TestSupport;
import com.lanbelor.groups.cluster.group.Group;
import com.lanbelor.groups.cluster.group.GroupRegistry;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The example programs GroupMemberExample, ServiceMemberExample and HandlerExample with the shipped
 * AldeZaCfg.
 */
public class ExamplesTest {

    private TestSupport log;

    @Before
    public void setUp() {
        // Captures "com.lanbelor" and each example's own logger, since the assertions match on
        // logger-prefixed lines.
        log = TestSupport.captureLog("com.lanbelor", "GroupMemberExample-p1First", "GroupMemberExample-p1Second",
                "ServiceMemberExample-EhrBase/p1Service", "ServiceMemberExample-EhrBase/SpiritEhrWsRemoting",
                "ServiceMemberExample-EhrBase/SpiritEhrPortal");
    }

    @After
    public void tearDown() {
        log.close();
        // Both group names the examples may register are removed, so a later test joins a fresh
        // group.
        for (String name : new String[] { "myCluster", "sampleTestGr" }) {
            Group group = GroupRegistry.instance().getGroup(name);
            if (group != null)
                GroupRegistry.instance().removeGroup(group);
        }
    }

    @Test
    public void groupMemberExampleJoinsMyCluster() throws Exception {
        GroupMemberExample first = new GroupMemberExample("p1First");
        // The first listener of a new group gets false from init, and exactly one new-member,
        // coordinator and view callback.
        assertFalse(first.init());
        assertTrue(log.count("GroupMemberExample-p1First - newMemeber, addr :") == 1);
        assertTrue(log.count("GroupMemberExample-p1First - coordinatorChange, yea - I'm the coordinator") == 1);
        assertTrue(log.count("GroupMemberExample-p1First - groupViewChanged, new group size :1") == 1);

        // later listeners of the group get true and the simulated view and coordinator callbacks
        GroupMemberExample second = new GroupMemberExample("p1Second");
        // A later listener on the same group gets true from init.
        assertTrue(second.init());
        ServiceMemberExample service = new ServiceMemberExample("EhrBase", "p1Service");
        assertTrue(service.init());
        assertSame(first.getGroup(), second.getGroup());
        assertSame(first.getGroup(), service.getGroup());
        // The later listener's view size is the simulated one of 1, and its coordinator change
        // starts from null.
        assertEquals(1, log.count("GroupMemberExample-p1Second - groupViewChanged, new group size :1"));
        assertEquals(1, log.count("GroupMemberExample-p1Second - coordinatorChange, oldCoordinator :null"));
        assertEquals(1, log.count("ServiceMemberExample-EhrBase/p1Service - coordinatorChange, yea - I'm the coordinator"));
    }

    @Test
    public void serviceMemberExampleInTwoJvms() throws Exception {
        // main runs in this JVM and registers the services whose events the second JVM triggers.
        ServiceMemberExample.main(new String[0]);
        File out = File.createTempFile("serviceMemberExample", ".log");
        // The second JVM shares the test classpath and writes its output to a temporary file.
        Process second = TestSupport.startJava(ServiceMemberExample.class, new File("."), out);
        try {
            assertTrue(log.waitFor("ServiceMemberExample-EhrBase/SpiritEhrWsRemoting - ****** received serviceStart"
                    + " for service serviceType :EhrBase, serviceInstance :SpiritEhrWsRemoting"));
            assertTrue(log.waitFor("ServiceMemberExample-EhrBase/SpiritEhrPortal - ****** received serviceStart"
                    + " for service serviceType :EhrBase, serviceInstance :SpiritEhrPortal"));
            assertTrue(log.waitFor("ServiceMemberExample-EhrBase/SpiritEhrWsRemoting - ****** received serviceNotification"));
            assertTrue(log.waitFor("msg :This is a message from the PORTAL to all other PORTALS in my group"));
            // No stop may arrive while both JVMs are still running.
            assertEquals(0, log.count("received serviceStop"));
        } finally {
            // destroy kills the process in the finally block, so the second JVM ends even when an
            // assertion fails.
            second.destroy();
        }
        // the second JVM left without serviceStop: each of its services gets a virtual one
        assertTrue(log.waitFor("ServiceMemberExample-EhrBase/SpiritEhrWsRemoting - ****** received serviceStop"));
        // Both services of the killed JVM get a stop event, though that JVM never sent one.
        assertTrue(log.waitFor("ServiceMemberExample-EhrBase/SpiritEhrPortal - ****** received serviceStop"));
        out.delete();
    }

    @Test
    public void handlerExampleSendsTestAction() throws Exception {
        HandlerExample.main(new String[0]);
        // The expected count of 10 applies equally to success lines, rspVal2 answers and empty
        // error lists.
        assertEquals(10, log.count("sendExampleMsg success RspList :[sender="));
        assertEquals(10, log.count(", rspVal2] *, received=true"));
        assertEquals(10, log.count("sendExampleMsg error RspList :[]"));
    }
}
