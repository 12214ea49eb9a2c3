/*
 * Checks service announcement between two members of "myCluster": a ServiceMemberExample starts a
 * service on the registry's group, and a second Group of the same name reads the
 * address-to-service map and receives service events through ServiceListeners. Filters are matched
 * against "type#instance", so only listeners whose pattern matches the whole key receive events.
 * tearDown stops both groups so that each run starts without members.
 */
package com.lanbelor.groups.cluster.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.lanbelor.groups.TestSupport;
import com.lanbelor.groups.cluster.group.Group;
import com.lanbelor.groups.cluster.group.GroupRegistry;
import com.lanbelor.groups.cluster.msg.MessageHeader;
import com.lanbelor.groups.test.ServiceMemberExample;
import com.lanbelor.groups.util.GroupCfgUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.log4j.xml.DOMConfigurator;
import org.jgroups.Address;
import org.jgroups.Message;
import org.jgroups.PhysicalAddress;
import org.junit.After;
import org.junit.Test;

/**
 * A service member on the registry's group "myCluster" and ServiceListeners on a second Group of
 * the same name.
 */
public class ServiceTest {

    /**
     * Records each ServiceListener callback as "start", "stop" or "notify" with type#instance;
     * filter doubles as the service instance and the type/instance filter.
     */
    static class Recorder implements ServiceListener {
        Group group;
        String filter;
        List<String> events = Collections.synchronizedList(new ArrayList<String>());

        Recorder(Group group, String filter) {
            this.group = group;
            this.filter = filter;
        }

        public Group getGroup() {
            return group;
        }

        public String getServiceTypeInstanceStr() {
            return "listener/" + filter;
        }

        public String getServiceType() {
            return "listener";
        }

        public String getServiceInstance() {
            return filter;
        }

        public String getTypeInstanceFilter() {
            return filter;
        }

        public void serviceStart(Group gr, Address srcAddr, String type, String id, MessageHeader header, Message msg) {
            events.add("start " + type + "#" + id);
        }

        public void serviceStop(Group gr, Address serviceAddr, PhysicalAddress srcAddr, String type, String id,
                MessageHeader header, Message msg) {
            events.add("stop " + type + "#" + id);
        }

        public void serviceNotification(Group gr, Address serviceAddr, PhysicalAddress srcAddr, String type, String id,
                MessageHeader header, Message msg) {
            events.add("notify " + type + "#" + id + " " + new String(msg.getBuffer()));
        }
    }

    Group second;

    @After
    public void tearDown() {
        // Null checks let cleanup run even when the test failed before creating a group.
        if (second != null)
            second.stop(true, true, true);
        Group group = GroupRegistry.instance().getGroup("myCluster");
        if (group != null)
            GroupRegistry.instance().removeGroup(group);
    }

    @Test
    public void serviceEventsReachMatchingListeners() throws Exception {
        DOMConfigurator.configure("log4j.xml");
        ServiceMemberExample member = new ServiceMemberExample("T", "a");
        // The test expects serviceStart to return null on success.
        assertNull(member.serviceStart());
        Group first = member.getGroup();
        // The map of services is keyed by the member's physical address as a string, so this key
        // finds the first member's services.
        String firstKey = first.getPhysicalAddress(first.getLocalAddress()) + "";

        // the member that joins takes the service list from the coordinator
        second = new Group(GroupCfgUtil.getGroupCfgForMapCfgName(null, "myCluster"), null);
        // The list is present right after construction, with no wait, so the joining member must
        // already hold the coordinator's service list.
        ArrayList<ServiceInfo> list = second.getAddressToServiceListMap().get(firstKey);
        assertEquals(1, list.size());
        assertEquals("T", list.get(0).getType());
        assertEquals("a", list.get(0).getInstance());
        assertTrue(TestSupport.waitUntil(() -> first.viewSize() == 2));

        // the filter is a regex that must match the whole key "type#instance"
        Recorder match = new Recorder(second, "T#.*");
        // "T" alone does not match "T#a", so this listener must receive nothing.
        Recorder part = new Recorder(second, "T");
        second.addServiceListener(match);
        second.addServiceListener(part);

        member.notifyService(null, "news".getBytes());
        member.serviceStop();
        // Notification and stop arrive in order and only at the matching listener.
        assertEquals(List.of("notify T#a news", "stop T#a"), match.events);
        assertTrue(part.events.isEmpty());
        // After serviceStop, the first member's entry is removed, not left empty.
        assertNull(second.getAddressToServiceListMap().get(firstKey));

        member.serviceStart();
        // Starting again appends a third event and restores the single map entry.
        assertEquals("start T#a", match.events.get(2));
        assertEquals(1, second.getAddressToServiceListMap().get(firstKey).size());
    }
}
