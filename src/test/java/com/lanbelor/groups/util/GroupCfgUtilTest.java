/*
 * Tests how members and GroupCfgUtil find cluster settings in code maps read from the folder in
 * ClusterCodeMapper.CFG_DIR_PROPERTY. The property is set to src/test/cfg before each test and
 * cleared after, so no test leaves another folder behind. A member uses the first active map from
 * its ordered list of names. Lookups of inactive or missing maps return null or throw depending on
 * a flag. A GroupCfg built from a map carries its settings and writes a running stack file.
 */
package com.lanbelor.groups.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.lanbelor.groups.cluster.group.BaseGroupMember;
import com.lanbelor.groups.cluster.group.Group;
import com.lanbelor.groups.cluster.group.GroupCfg;
import com.lanbelor.xds.codes.mapping.CMUtil;
import com.lanbelor.xds.codes.mapping.ClusterCodeMapper;

import java.io.File;
import java.net.InetAddress;
import java.nio.file.Files;

import org.jgroups.Address;
import org.jgroups.PhysicalAddress;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Code maps of src/test/cfg: "active", "inactive" (isActive=false), none named "missing".
 */
public class GroupCfgUtilTest {

    /**
     * Member has empty listener callbacks and exists only to exercise BaseGroupMember's choice of
     * code map from the names given in order.
     */
    static class Member extends BaseGroupMember {
        Member(String... clusterCfgOrder) throws Exception {
            super(clusterCfgOrder, "member");
        }

        public void groupViewChanged(Group group) {
        }

        public void newMemeber(Group group, Address member) {
        }

        public void lostMemeber(Group group, Address member, PhysicalAddress physicalAddress) {
        }

        public void coordinatorChange(Group group, Address oldCoord, Address newCoord) {
        }
    }

    @Before
    public void setUp() {
        System.setProperty(ClusterCodeMapper.CFG_DIR_PROPERTY, "src/test/cfg");
    }

    @After
    public void tearDown() {
        System.clearProperty(ClusterCodeMapper.CFG_DIR_PROPERTY);
    }

    @Test
    public void firstActiveCodeMapWins() throws Exception {
        // "missing" does not exist and "inactive" is switched off, so the third name, "active", is
        // the one used.
        assertEquals("active", new Member("missing", "inactive", "active").getUsedCluterCfg().getName());
        Member none = new Member("missing", "inactive");
        assertFalse(none.isClusterUsed());
        // With no usable code map, init returns false and no Group is created.
        assertFalse(none.init());
        assertNull(none.getGroup());
    }

    @Test
    public void codeMapLookup() throws Exception {
        // An inactive map gives null even with the flag true. A missing map gives null with the
        // flag false and throws, naming it, with the flag true.
        assertNull(GroupCfgUtil.getCodeMapForGroupCfgName("inactive", true));
        assertNull(GroupCfgUtil.getCodeMapForGroupCfgName("missing", false));
        try {
            GroupCfgUtil.getCodeMapForGroupCfgName("missing", true);
            fail("a missing code map must throw when asked");
        } catch (Exception e) {
            assertTrue(e.getMessage().contains("'missing' not found"));
        }
        try {
            // An inactive map is treated as not found when building a GroupCfg.
            GroupCfgUtil.getGroupCfgForMapCfgName(null, "inactive");
            fail("an inactive code map gives no GroupCfg");
        } catch (Exception e) {
            assertTrue(e.getMessage().startsWith("Codemap not found"));
        }
        try {
            // The active map has no item isActive, and the message of the failure names both the
            // item and the map.
            CMUtil.getCINotNull(GroupCfgUtil.getCodeMapForGroupCfgName("active", true), "isActive");
            fail("a missing code item must throw");
        } catch (Exception e) {
            assertTrue(e.getMessage().contains("'isActive'"));
            assertTrue(e.getMessage().contains("'active'"));
        }
        // a configuration folder without codemaps has no cluster at all
        System.setProperty(ClusterCodeMapper.CFG_DIR_PROPERTY, "src/test/java");
        // Even with the flag true, the missing name now yields null instead of the exception seen
        // above.
        assertNull(GroupCfgUtil.getCodeMapForGroupCfgName("missing", true));
    }

    @Test
    public void groupCfgFromCodeMapWritesRunningStack() throws Exception {
        GroupCfg cfg = GroupCfgUtil.getGroupCfgForMapCfgName(null, "active");
        assertEquals("activeGr", cfg.getGroupName());
        // The local channel name is "ch_" plus this host's name, for example "ch_build01" on a
        // host named build01.
        assertEquals("ch_" + InetAddress.getLocalHost().getHostName(), cfg.getLocalChannelName());
        assertFalse(cfg.isConnectOnInit());
        assertFalse(cfg.isUseInitMembers());
        assertEquals(0, cfg.getMonitorThreadSleep());
        // These directories are compared as relative File values, unlike the cluster config file
        // below, which is compared by its absolute path.
        assertEquals(new File("target/locks"), cfg.getMasterLockFsDir());
        assertEquals(new File("src/test/cfg"), cfg.getCfgDir());
        File running = new File("src/test/cfg/links_running.xml");
        // The expected text resolves bind_addr, while both @{...} links stay as written, including
        // the one naming the active map.
        assertEquals(running.getAbsolutePath(), cfg.getClusterCfgFile());
        // links to known code items are replaced, the others stay
        assertEquals("<TCP bind_addr=\"127.0.0.1\" bind_port=\"@{active.port}\" ignored=\"@{nomap.host}\"/>\n",
                new String(Files.readAllBytes(running.toPath())));
    }

    @Test
    public void propFilePaths() {
        File dir = new File("cfg");
        // A path starting with '/' is used as it is.
        assertEquals(new File("/abs/x.xml"), GroupUtil.getPropFile("/abs/x.xml", dir));
        // A leading '|' is stripped and the rest is taken relative to the working directory, not
        // dir.
        assertEquals(new File("rel/x.xml"), GroupUtil.getPropFile("|rel/x.xml", dir));
        // Any other name is resolved inside dir.
        assertEquals(new File(dir, "x.xml"), GroupUtil.getPropFile("x.xml", dir));
    }
}
