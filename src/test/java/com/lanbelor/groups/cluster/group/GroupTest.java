/*
 * Runs two members of one group inside a single JVM and checks views, coordinator changes,
 * reconnects, request and response messaging, error answers and the coordinator's lock file. The
 * shared setup registers g1 through GroupRegistry and builds g2 directly with the same GroupCfg,
 * then waits until both views hold two members, so every test starts from a joined pair. Each
 * member has a Recorder listener whose event strings the tests search. The lock-file test uses a
 * separate group name, so its group does not disturb the shared pair.
 */
package com.lanbelor.groups.cluster.group;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.lanbelor.groups.TestSupport;
import com.lanbelor.groups.cluster.handler.HandlerRegistry;
import com.lanbelor.groups.cluster.msg.MessageAction;
import com.lanbelor.groups.cluster.msg.MessageCast;
import com.lanbelor.groups.cluster.msg.MessageErrRsp;
import com.lanbelor.groups.cluster.msg.MessageRsp;
import com.lanbelor.groups.cluster.msg.SMessage;
import com.lanbelor.groups.test.HandlerExample;
import com.lanbelor.groups.util.GroupUtil;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.log4j.xml.DOMConfigurator;
import org.jgroups.Address;
import org.jgroups.PhysicalAddress;
import org.jgroups.util.Rsp;
import org.jgroups.util.RspList;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Two members of one group in one JVM: the registry's Group and a second Group with the same GroupCfg.
 */
public class GroupTest {

    /**
     * Turns each GroupListener callback into a short string such as "new <addr>" or "coord <old>
     * <new>"; the list is synchronized because the test thread reads it while group callbacks may
     * add to it.
     */
    static class Recorder implements GroupListener {
        String name;
        List<String> events = Collections.synchronizedList(new ArrayList<String>());

        Recorder(String name) {
            this.name = name;
        }

        public String getGroupListenerName() {
            return name;
        }

        public void groupViewChanged(Group group) {
            events.add("view " + group.viewSize());
        }

        public void newMemeber(Group group, Address member) {
            events.add("new " + member);
        }

        public void lostMemeber(Group group, Address member, PhysicalAddress physicalAddress) {
            events.add("lost " + member + " " + physicalAddress);
        }

        public void coordinatorChange(Group group, Address oldCoord, Address newCoord) {
            events.add("coord " + oldCoord + " " + newCoord);
        }
    }

    /**
     * Builds the shared test configuration; only the group name and the lock folder vary between
     * callers.
     */
    static GroupCfg cfg(String groupName, File masterLockFsDir) {
        return new GroupCfg(new File("."), null, groupName, "AldeZaCfg/SGroupDefaultCluster", masterLockFsDir, true,
                false, 0);
    }

    /**
     * These Recorders are static because the setup that attaches them is static and runs once for
     * the class.
     */
    static Recorder first = new Recorder("first");
    static Recorder later = new Recorder("later");
    static Recorder second = new Recorder("second");
    static Group g1;
    static Group g2;
    static MessageAction testAction;

    @BeforeClass
    public static void setUp() throws Exception {
        // Class.forName initializes HandlerExample, so its static setup runs before the handler
        // registry is asked for HANDLER_TYPE_EXAMPLE.
        DOMConfigurator.configure("log4j.xml");
        Class.forName(HandlerExample.class.getName());
        testAction = HandlerRegistry.getInstance().getHandler(HandlerExample.HANDLER_TYPE_EXAMPLE).getAction("TestAction1");
        g1 = GroupRegistry.instance().registerGroup(cfg("groupTestGr", null), first);
        // Registering the same group name again returns the existing Group and adds "later" as a
        // further listener, which viewsCoordinatorAndLeave checks.
        assertSame(g1, GroupRegistry.instance().registerGroup(cfg("groupTestGr", null), later));
        // Built outside the registry so it becomes a distinct second member of the same group.
        g2 = new Group(cfg("groupTestGr", null), second);
        // Polls for up to 30 s; no test may run before both members see each other.
        assertTrue(TestSupport.waitUntil(() -> g1.viewSize() == 2 && g2.viewSize() == 2));
    }

    @AfterClass
    public static void tearDown() {
        // g2 is not held by the registry, so it must be stopped directly, while g1 is removed
        // through the registry that owns it.
        g2.stop(true, true, true);
        GroupRegistry.instance().removeGroup(g1);
    }

    @Test
    public void viewsCoordinatorAndLeave() throws Exception {
        Address a1 = g1.getLocalAddress();
        // g1 joined first, so it is expected to be coordinator, and both listeners saw the
        // coordinator change from null to g1's address.
        assertTrue(g1.isCoordinator());
        assertFalse(g2.isCoordinator());
        assertEquals(a1, g2.getCoordinator());
        assertTrue(first.events.contains("coord null " + a1));
        assertTrue(second.events.contains("coord null " + a1));
        assertEquals(2, g1.getAllMembers().size());
        // getForeignMembers excludes the local member, so g1 sees only g2.
        assertEquals(Collections.singletonList(g2.getLocalAddress()), g1.getForeignMembers());
        // the later listener of the registered group gets the events too
        assertTrue(first.events.contains("new " + g2.getLocalAddress()));
        assertTrue(later.events.contains("new " + g2.getLocalAddress()));

        Address old = g2.getLocalAddress();
        // The physical address is taken before reConnect because the expected "lost" event carries
        // this old address pair.
        PhysicalAddress oldPhysical = g1.getPhysicalAddress(old);
        g2.reConnect();
        assertTrue(TestSupport.waitUntil(() -> first.events.contains("lost " + old + " " + oldPhysical)));
        // After reconnecting, g2 joins under a new address, so g1 sees a "new" event for it and
        // keeps the coordinator role.
        assertTrue(TestSupport.waitUntil(() -> g1.viewSize() == 2 && g2.viewSize() == 2));
        assertTrue(first.events.contains("new " + g2.getLocalAddress()));
        assertTrue(g1.isCoordinator());
    }

    @Test
    public void messageAnsweredByAllAndByOne() throws Exception {
        SMessage msg = GroupUtil.emptyMsg(testAction);
        msg.setBuffer("to all".getBytes());
        RspList all = g1.sendMsgToAll(msg, new MessageCast(2, 5000));
        // Both members answer successfully, so splitting with true yields two responses and
        // splitting with false yields none.
        assertEquals(2, GroupUtil.splitRspList(all, true).size());
        assertEquals(0, GroupUtil.splitRspList(all, false).size());
        assertTrue(GroupUtil.listRspAddresses(all, true).containsAll(g1.getAllMembers()));

        msg = GroupUtil.emptyMsg(testAction);
        msg.setBuffer("to one".getBytes());
        Rsp one = g1.sendMsgToOne(g2.getLocalAddress(), msg, new MessageCast(1, 5000));
        assertTrue(GroupUtil.isSuccesRsp(one));
        List<?> rspObj = (List<?>) ((MessageRsp) one.getValue()).getRspObj();
        // TestAction1 answers with a list whose first element names the answering channel's
        // address, which proves that g2 and not g1 handled it.
        assertEquals("rspVal1 from " + g2.getChannel().getAddressAsString(), rspObj.get(0));

        // waiting for all answers, it waits only for the one member it sends to
        msg = GroupUtil.emptyMsg(testAction);
        msg.setBuffer("to one".getBytes());
        long start = System.currentTimeMillis();
        assertTrue(GroupUtil.isSuccesRsp(g1.sendMsgToOne(g2.getLocalAddress(), msg, new MessageCast(2, 20000))));
        // With a 20 s timeout, finishing in under 10 s shows the call did not wait for answers
        // from members it did not send to.
        assertTrue(System.currentTimeMillis() - start < 10000);
    }

    @Test
    public void throwingCallbackAnswersWithError() throws Exception {
        // TestAction1's receiveMsg throws on a message without buffer
        RspList all = g1.sendMsgToAll(GroupUtil.emptyMsg(testAction), new MessageCast(2, 5000));
        // Both members' callbacks throw, so both responses fall into the error part.
        ArrayList<Rsp> errors = GroupUtil.splitRspList(all, false);
        assertEquals(2, errors.size());
        assertEquals(2, GroupUtil.listRspAddresses(all, false).size());
        for (Rsp rsp : errors) {
            assertTrue(GroupUtil.isErrorRsp(rsp));
            MessageErrRsp err = (MessageErrRsp) rsp.getValue();
            assertEquals("TestAction1", err.getHeader().getAction().getActionStr());
            // The error response's header carries the thrown exception as its value.
            assertTrue(err.getHeader().getValue() instanceof NullPointerException);
        }
        assertTrue(GroupUtil.getErrorStr(errors).contains("NullPointerException"));
        try {
            // checkRspForDst is expected to throw once the response list holds an error.
            GroupUtil.checkRspForDst(all, g2.getLocalAddress());
            fail("an error response must throw");
        } catch (Exception e) {
            assertTrue(e.getMessage().startsWith("received ERRROR RSP"));
        }
        // the sender refuses an action without callback
        MessageAction noCallBack = new MessageAction(HandlerRegistry.getInstance().getHandler(
                HandlerExample.HANDLER_TYPE_EXAMPLE), "noCallBack", 0, null);
        try {
            // The failure comes from the sending side, before any member is reached.
            g1.sendMsgToAll(GroupUtil.emptyMsg(noCallBack), new MessageCast(2, 5000));
            fail("an action without callback must not be sent");
        } catch (Exception e) {
            assertTrue(e.getMessage().startsWith("Error send msg"));
        }
    }

    @Test
    public void coordinatorHoldsMasterLockFile() throws Exception {
        // A fresh temporary folder, so the lock file read below can only come from this group.
        File dir = Files.createTempDirectory("masterLock").toFile();
        TestSupport log = TestSupport.captureLog("SGroupMonitor-lockTestGr");
        Group group = GroupRegistry.instance().registerGroup(new GroupCfg(new File("."), null, "lockTestGr",
                "AldeZaCfg/SGroupDefaultCluster", dir, true, false, 100), null);
        // The monitor's "run" log line shows the lock file has been written before it is read.
        assertTrue(log.waitFor("monitorThread ******* run"));
        assertTrue(group.isCoordinator());
        String text = new String(Files.readAllBytes(new File(dir, "lockTestGr-coord-lock").toPath()));
        assertTrue(text.contains("Coordinator: " + group.getLocalAddress() + ",\n"));

        assertSame(group, GroupRegistry.instance().removeGroup(group));
        assertNull(GroupRegistry.instance().getGroup("lockTestGr"));
        // A viewSize of -1 is what a removed, stopped group reports here.
        assertEquals(-1, group.viewSize());
        // stopping ends the monitor thread
        assertTrue(log.waitFor("monitorThread stop"));
        int runs = log.count("monitorThread ******* run");
        Thread.sleep(500);
        // An unchanged run count after 500 ms shows the monitor thread no longer loops after stop.
        assertEquals(runs, log.count("monitorThread ******* run"));
        log.close();
    }
}
