/*
 * Tests the single SystemLight of the JVM through steps whose names fix their order. A listener
 * without a group name is refused and leaves no instance. TestLightSystem.main then creates the
 * instance, exchanges a hello and runs an action, and the last step reuses that instance to query
 * systems and unregister. Listeners added along the way record their unregister callbacks in
 * calls, which shows their order and whether sampleGroup still existed at each one.
 */
package com.lanbelor.system.light.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.lanbelor.groups.TestSupport;
import com.lanbelor.groups.cluster.group.GroupRegistry;
import com.lanbelor.system.light.SystemLight;
import com.lanbelor.system.light.SystemLightHandler;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.jgroups.Address;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * SystemLight is one per JVM: the steps run in their order on the instance of TestLightSystem.main.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TestLightSystemTest {

    /**
     * The list is synchronized because one listener is created on another thread. It is static
     * because step 2 adds a listener whose calls step 3 checks.
     */
    static final List<String> calls = Collections.synchronizedList(new ArrayList<String>());

    /** a later listener that records its unregister callbacks */
    static TestLightSystem recorder(final String id) throws Exception {
        // Each recorder joins "otherGroup" under its id and logs, at each callback, whether
        // sampleGroup exists at that moment.
        return new TestLightSystem("otherGroup", id) {
            public void beforeUnRegisterLocalSystem(SystemLight s) {
                calls.add("before " + id + " " + GroupRegistry.instance().groupExists("sampleGroup"));
            }

            public void afterUnRegisterLocalSystem(SystemLight s) {
                calls.add("after " + id + " " + GroupRegistry.instance().groupExists("sampleGroup"));
            }
        };
    }

    @Test
    public void step1ListenerWithoutGroupNameRefused() throws Exception {
        try {
            new TestLightSystem(null, "noGroup");
            fail("a listener without group name must not create SystemLight");
        } catch (Exception e) {
            assertEquals("SystemLightLocal getLocalGroupName == null", e.getMessage());
        }
        // The failed constructor must leave no instance behind.
        assertNull(SystemLight.getNullAbleInstance());
    }

    @Test
    public void step2MainSaysHelloAndRunsMyAction() throws Exception {
        // a listener that asks for the instance while main creates it is added as well
        TestSupport log = TestSupport.captureLog(SystemLight.class.getName());
        // The thread waits until SystemLight logs initLocalSys, then registers a listener while
        // main is still building the instance. Step 3 expects that listener's callbacks, so it
        // must not be lost.
        Thread concurrent = new Thread(() -> {
            try {
                if (log.waitFor("initLocalSys"))
                    recorder("concurrent");
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        concurrent.start();
        String out = TestSupport.captureOut(() -> TestLightSystem.main(new String[0]));
        concurrent.join();
        log.close();
        assertTrue(out, out.contains("received hello 123, from :mySystem2"));
        assertTrue(out, out.contains("RSP from myAction :return hello to MY ACTION :)"));
    }

    @Test
    public void step3LaterListenerQueryHelloAndUnRegister() throws Exception {
        SystemLight sys = SystemLight.getNullAbleInstance();
        // getInstance with a new listener returns the existing instance and adds that listener.
        assertSame(sys, SystemLight.getInstance(recorder("later")));
        assertEquals("sampleGroup", sys.getLocalGroup().getGroupName());
        ArrayList<Address> all = sys.querySystem(".*");
        // Exactly one system is found, and "mySys.*" matches it while "mySys" does not, so a
        // pattern must match the whole name.
        assertEquals(1, all.size());
        assertEquals(1, sys.querySystem("mySys.*").size());
        assertTrue(sys.querySystem("mySys").isEmpty());
        // A direct hello to that single address is answered with "return hello :)".
        assertEquals("return hello :)", SystemLightHandler.instance().sayHelloToOne("hi", all.get(0), sys.getLocalGroup()));

        sys.unRegisterLocalSystem();
        // The listeners are called in the order they registered, and every before-callback runs
        // while sampleGroup exists, ahead of any after-callback, which sees it gone.
        assertEquals(List.of("before concurrent true", "before later true", "after concurrent false",
                "after later false"), calls);
    }
}
