/*
 * Wraps one JGroups channel and its MessageDispatcher as a named cluster group, and tracks the
 * view, the coordinator and the services each member runs. init sets up logging, an optional
 * coordinator lock file and header registration, then may call start and starts a monitor thread.
 * start builds the channel from an XML stack file, reads initial hosts from the protocol string,
 * connects, and asks the coordinator for its service list. On every view change, myAcceptView
 * rebuilds the address maps, picks the first member as coordinator, and fires member, service-stop
 * and coordinator events. Outgoing messages go through sendMsg; incoming ones reach handle, which
 * passes them to the callback chosen by the message header's action.
 */
package com.lanbelor.groups.cluster.group;

import com.lanbelor.groups.cluster.handler.HandlerRegistry;
import com.lanbelor.groups.cluster.msg.MessageAction;
import com.lanbelor.groups.cluster.msg.MessageCallBack;
import com.lanbelor.groups.cluster.msg.MessageCallBackExt;
import com.lanbelor.groups.cluster.msg.MessageCast;
import com.lanbelor.groups.cluster.msg.MessageHeader;
import com.lanbelor.groups.cluster.msg.MessageRsp;
import com.lanbelor.groups.cluster.msg.SMessage;
import com.lanbelor.groups.cluster.service.GroupServiceHandler;
import com.lanbelor.groups.cluster.service.ServiceInfo;
import com.lanbelor.groups.cluster.service.ServiceListener;
import com.lanbelor.groups.util.GroupUtil;
import com.lanbelor.groups.util.SFileLock;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;

import org.apache.log4j.Category;
import org.jgroups.Address;
import org.jgroups.ChannelClosedException;
import org.jgroups.ChannelException;
import org.jgroups.ChannelNotConnectedException;
import org.jgroups.Event;
import org.jgroups.JChannel;
import org.jgroups.MembershipListener;
import org.jgroups.Message;
import org.jgroups.PhysicalAddress;
import org.jgroups.View;
import org.jgroups.blocks.MessageDispatcher;
import org.jgroups.blocks.RequestHandler;
import org.jgroups.conf.ClassConfigurator;
import org.jgroups.util.Rsp;
import org.jgroups.util.RspList;

/**
 * Registered as the dispatcher's RequestHandler in start, so each incoming request the dispatcher
 * receives arrives in handle.
 */
public class Group implements RequestHandler {


    /**
     * Set only by init. Most methods read it without a null check, so an instance built with the
     * no-argument constructor needs init before anything else.
     */
    private GroupCfg grCfg = null;
    /**
     * Exists only when the config names a master lock directory. The coordinator locks it and
     * writes into it on each view; other nodes release it.
     */
    private SFileLock coordFileLoc = null;
    /**
     * Replaced by a new JChannel on each call to start, so references taken earlier point to an
     * old channel after reConnect.
     */
    private JChannel channel = null;
    private MessageDispatcher dispatcher = null;
    private String hostName;


    /**
     * Cleared at the start of every accepted view. It becomes true only when the local node is the
     * view's first member and, if a lock file is used, the lock was taken and the file written.
     */
    boolean isCoordinator = false;


    /**
     * Keys are the TCPPING host entries with brackets rewritten, e.g. "hostA[7800]" becomes
     * "hostA:7800". checkClusterCfg stores every key with a null value.
     */
    private HashMap initMempers = new HashMap();


    public static final String SGroupHeader = "SGH";


    private static Category sysLog = Category
            .getInstance(Group.class.getName());
    /**
     * Its logger name carries the group name, so each group's monitor output can be routed on its
     * own. Created in init before anything is logged to it.
     */
    private Category sysLogMonitor = null;


    /**
     * Holds only the most recently started monitor thread; stop interrupts this one.
     */
    private Thread tdMonitor = null;


    /**
     * First member of the last accepted view. It stays null until the first view arrives, which is
     * why the first view always fires coordinatorChange.
     */
    private Address coordinator = null;


    /**
     * Names are unique here; addGroupListener drops a second listener with a name already present.
     * Listeners are called in the order they were added.
     */
    private ArrayList<GroupListener> listGroupListener = new ArrayList<GroupListener>();


    /**
     * Unique by getServiceTypeInstanceStr. The lost-member code in myAcceptView walks this list to
     * send virtual service stops.
     */
    private ArrayList<ServiceListener> listServiceistener = new ArrayList<ServiceListener>();


    /**
     * Rebuilt from scratch on every view, so it only ever holds members of the current view.
     */
    private HashMap<Address, PhysicalAddress> addressToPhysicalAddressMap = new HashMap<Address, PhysicalAddress>();


    /**
     * Keyed by the physical address's string form, the same key used for addressToServiceListMap,
     * so one string links a member to its services.
     */
    private HashMap<String, Address> physicalToAddressMap = new HashMap<String, Address>();


    ///////////////////////////////////////////////////////////////////////
    //                     for viewAccept handling                             //
    ///////////////////////////////////////////////////////////////////////


    private HashMap<Address, PhysicalAddress> lastAddressMap = new HashMap<Address, PhysicalAddress>();


    ///////////////////////////////////////////////////////////////////////
    //                          for servie infos                           //
    ///////////////////////////////////////////////////////////////////////


    private HashMap<String, ArrayList<ServiceInfo>> addressToServiceListMap = new HashMap<String, ArrayList<ServiceInfo>>();


    /**
     * Leaves every field unset. init has to be called before start, send or any getter that reads
     * grCfg.
     */
    public Group() {

    }

    /**
     * Main constructor, has to be called to create a new group instance
     *
     * @param grCfg         The groupconfiguration parameters
     * @param groupListener The initial groupListener to be set to the new group instance
     * @throws ChannelException
     * @throws Exception
     */
    public Group(GroupCfg grCfg, GroupListener groupListener)
            throws ChannelException, Exception {
        // All of the setup, including the optional connect, happens in init, so a failure there
        // surfaces from this constructor.
        init(grCfg, groupListener);
    }

    /**
     * The steps run in a fixed order: logging, listener, host name and config, lock file, header
     * registration, service handler setup, an optional connect, then the monitor thread. The
     * header has to be registered before start connects, because messages carrying it may arrive
     * right away.
     */
    public void init(GroupCfg grCfg, GroupListener groupListener)
            throws ChannelException, Exception {
        // Created before the other steps so the monitor thread started at the end has a logger to
        // write to.
        sysLogMonitor = Category.getInstance("SGroupMonitor-"
                + grCfg.getGroupName());
        sysLog.info("try to create new SGroup with cfg :" + grCfg);
        if (groupListener != null)
            addGroupListener(groupListener);
        // getLocalHost throws UnknownHostException when the local name cannot be resolved, and
        // that aborts init here.
        hostName = InetAddress.getLocalHost().getHostName();
        this.grCfg = grCfg;
        if (this.grCfg.getMasterLockFsDir() != null) {
            sysLog.debug("MasterLockFsDir NOT null -> create coordFileLock");
            // The file is "<groupName>-coord-lock" inside the master lock directory, so each group
            // name gets its own lock file.
            coordFileLoc = new SFileLock(new File(this.grCfg.getMasterLockFsDir(), this.grCfg.getGroupName()
                    + "-coord-lock"), this.grCfg.getGroupName() + "#coord-lock");
        } else {
            sysLog.debug("MasterLockFsDir IS null -> do NOT create coordFileLock");
        }
        // now we add the GroupHeader to the class configurator
        if (ClassConfigurator.get((short) 1025) == null) {
            ClassConfigurator.add((short) 1025, MessageHeader.class);
        }
        // Runs before start, because start fetches the GroupServiceHandler from the
        // HandlerRegistry right after connecting.
        GroupServiceHandler.init();
        // When connectOnInit is false the channel stays null until start is called. Until then
        // viewSize returns -1 and getAllMembers throws.
        if (this.grCfg.isConnectOnInit())
            start();
        // The monitor starts whether or not the group connected. toString copes with a null
        // channel by printing "view is NULL".
        monitorThread();
    }

    /**
     * Order matters: the channel is built and its config checked before the dispatcher exists. The
     * dispatcher and its listener are set before connect so the first view is seen. Listeners are
     * told about the view only after connect returns.
     */
    public void start() throws ChannelException, Exception {
        long startTime = System.currentTimeMillis();
        // The file is resolved from the configured cluster file name and config directory.
        File jGroupsCfgFile = GroupUtil.getPropFile(this.grCfg.getClusterCfgFile(), this.grCfg.getCfgDir());
        String cfgFile = jGroupsCfgFile.getAbsolutePath();
        // The name is forced to end in ".xml", e.g. "cluster" becomes "/abs/dir/cluster.xml". A
        // name that already ends in ".xml" is kept as it is.
        if (!cfgFile.endsWith(".xml")) cfgFile += ".xml";
        jGroupsCfgFile = new File(cfgFile);
        // Only the parent directories are created here. The XML file itself must already exist for
        // the JChannel constructor to read it.
        if (jGroupsCfgFile.getParentFile() != null)
            jGroupsCfgFile.getParentFile().mkdirs();
        sysLog.info("start to craete SGroupChannel .. using CFG " + jGroupsCfgFile.getAbsolutePath());
        channel = new JChannel(jGroupsCfgFile);
        if (this.grCfg.getLocalChannelName() != null)
            channel.setName(this.grCfg.getLocalChannelName());
        // Listener for membership events. block and suspect only log; viewAccepted is where the
        // group state is updated.
        MembershipListener myMemberListener = new MembershipListener() {
            public void block() {
                sysLog.info("MembershipListener block ...");
            }

            public void suspect(Address arg0) {
                sysLog.info("MembershipListener suspect :" + arg0);
            }

            // myAcceptView runs first so the address maps, coordinator and isCoordinator are
            // current before any listener reads them.
            public void viewAccepted(View view) {
                myAcceptView(view);
                // While connect is still in progress the channel may report no view.
                // groupViewChanged is then skipped here, and the loop at the end of start sends
                // that first notification instead. The member events from myAcceptView are still
                // fired.
                if (channel.getView() != null) {
                    for (int i = 0; i < listGroupListener.size(); i++) {
                        sysLog
                                .debug("received viewAccepted for cluster '" + channel.getClusterName()
                                        + "', call GroupListener with name '"
                                        + listGroupListener.get(i).getGroupListenerName()
                                        + "' for viewChanged");
                        listGroupListener.get(i).groupViewChanged(Group.this);
                    }
                } else {
                    sysLog.debug("received viewAccepted for cluster '" + channel.getClusterName()
                            + "', cluster init NOT finished .. do not call GroupListener viewChanged");
                }
            }

        };
        // Runs before connect, so a missing TCPPING hosts entry with useInitMembers set stops
        // start before the node joins the cluster.
        checkClusterCfg();
        dispatcher = new MessageDispatcher(channel, null, null, this, true);
        dispatcher.setMembershipListener(myMemberListener);
        // now let's connect to a channel by the group name
        sysLog.debug("try to start SGroup '" + this.grCfg.getGroupName() + "', on node '" + hostName + "'");
        sysLog.debug("try to connect to channel ");
        // The cluster name is the group name, so nodes meet only when their group names match.
        channel.connect(this.grCfg.getGroupName());
        GroupServiceHandler handler = (GroupServiceHandler) HandlerRegistry.getInstance().getHandler(GroupServiceHandler.SERVICE_HANDLER);
        // Called right after connect so this node learns the services already running on the other
        // members.
        handler.getServiceListFromCoordinator(this);
        sysLog.info("*********** connected to SGroup '" + this.grCfg.getGroupName() + "', in '"
                + (System.currentTimeMillis() - startTime) + "' *********** ");
        // Each listener gets one groupViewChanged once the join is complete, covering the view
        // that may have been skipped during connect.
        for (int i = 0; i < listGroupListener.size(); i++) {
            sysLog
                    .debug("cluster connect finished for cluster '" + channel.getClusterName()
                            + "', call GroupListener with name '"
                            + listGroupListener.get(i).getGroupListenerName()
                            + "' for viewChanged");
            listGroupListener.get(i).groupViewChanged(Group.this);
        }
    }

    /**
     * returns the number of nodes in this group
     *
     * @return the actual number of cluster notes
     */
    public int viewSize() {
        // -1 stands for no channel or no view yet, which keeps it apart from a real member count.
        if (channel == null)
            return -1;
        View v = channel.getView();
        if (v == null)
            return -1;
        return v.size();
    }

    /**
     * The three flags act independently. reConnect sets all three. The monitor thread is
     * interrupted in every case, so it ends even if the channel stays open.
     */
    public void stop(boolean stopDispatcher, boolean disconnectChannel, boolean closeChannel) {
        sysLog.info("stop SGroup '" + this.grCfg.getGroupName() + "', stopDispatcher :" + stopDispatcher
                + ", disconnectChannel:"+disconnectChannel+", closeChannel :"+closeChannel);
        if (tdMonitor != null)
            tdMonitor.interrupt();
        if (stopDispatcher && dispatcher != null) {
            sysLog.debug("stop dispatcher for SGroup '" + this.grCfg.getGroupName() + "'");
            dispatcher.stop();
            sysLog.debug("dispatcher for SGroup '" + this.grCfg.getGroupName() + "' stopped");
        }
        if (channel != null) {
            if (disconnectChannel) {
                sysLog.debug("disconnect channel for SGroup '" + this.grCfg.getGroupName() + "'");
                channel.disconnect();
                sysLog.debug("channel for SGroup '" + this.grCfg.getGroupName() + "' disconnected");
            }
            if (closeChannel) {
                sysLog.debug("close channel for SGroup '" + this.grCfg.getGroupName() + "'");
                channel.close();
                sysLog.debug("channel for SGroup '" + this.grCfg.getGroupName() + "' closed");
            }
        }
        sysLog.debug("SGroup '" + this.grCfg.getGroupName() + "' stopped");
    }

    public void reConnect() throws ChannelException, Exception {

        sysLog.debug("reConnect -> stop SGroup '" + this.grCfg.getGroupName() + "'");
        // The dispatcher is stopped and the channel disconnected and closed. start() then builds a
        // new JChannel and dispatcher, and the monitor thread that stop ended is started again.
        stop(true, true, true);
        sysLog.warn("try to reConnect CHANNEL !!!!!!!!!! sleep 3000 ms before restart SGroup :" + this.grCfg.getGroupName());
        // Thread.sleep is static, so this pauses the current thread for 3000 ms. An interrupt here
        // throws out of reConnect, and the group is left stopped.
        Thread.currentThread().sleep(3000);
        start();
        monitorThread();
        sysLog.warn("!!!!!!!!!!!!! CHANNEL reConnected to CLUSTER :" + this.grCfg.getGroupName());
    }

    /**
     * The channel's property string is split on ":" into one segment per protocol. Segments are
     * logged, and the TCPPING hosts list fills initMempers. TCP_NIO and TCPPING are tested before
     * plain TCP because both also start with "TCP".
     */
    private void checkClusterCfg() throws Exception {
        String[] s = channel.getProperties().split(":");
        sysLog.debug("#################### channel props ########################");
        for (int i = 0; i < s.length; i++) {

            if (s[i].startsWith("TCP_NIO")) {
                s[i] = s[i].replace("TCP_NIO", "");
                String[] ss = s[i].split(";");

                for (int n = 0; n < ss.length; n++) {
                    sysLog.debug("channel cfg - TCP_NIO :" + ss[n]);
                }

            } else if (s[i].startsWith("TCPPING")) {
                sysLog.debug("channel cfg - TCPPING :" + s[i]);
                String[] sss = s[i].split(";");
                for (int j = 0; j < sss.length; j++) {
                    // Assumes the parameter has the form "hosts=a,b". The text after the first six
                    // characters is split on commas.
                    if (sss[j].startsWith("hosts")) {
                        // Example: "hosts=a[7800],b[7801]" gives the entries "a[7800]" and
                        // "b[7801]", which the loop below stores as "a:7800" and "b:7801".
                        String[] initHosts = sss[j].substring("hosts=".length()).split(",");
                        for (int k = 0; k < initHosts.length; k++) {
                            // Empty pieces, such as one left by a trailing comma, are skipped and
                            // never become keys.
                            if (initHosts[k] == null || initHosts[k].length() == 0)
                                continue;
                            sysLog.debug("found initHosts :" + initHosts[k]);
                            initHosts[k] = initHosts[k].replace("[", ":");
                            initHosts[k] = initHosts[k].replace("]", "");
                            initMempers.put(initHosts[k], null);
                        }
                    }
                }

            } else if (s[i].startsWith("TCP")) {
                s[i] = s[i].replace("TCP", "");
                String[] ss = s[i].split(";");

                for (int n = 0; n < ss.length; n++) {
                    sysLog.debug("channel cfg - TCP :" + ss[n]);
                }
            } else {
                sysLog.debug("channel cfg :" + s[i]);
            }
        }

        sysLog.debug("initMempers from cfg :" + initMempers);
        // An empty host list is an error only when useInitMembers is set. Otherwise the group runs
        // without initial members.
        if (grCfg.isUseInitMembers() && initMempers.size() == 0)
            throw new Exception("no init hosts found but useInitMembers is TRUE !!! missing TCPPING initial_hosts cfg !!");
    }

    /**
     * Rebuilds the per-view state and raises events in a fixed order. First coordinator and lock
     * handling, then address maps and newMemeber calls per member, then lostMemeber and virtual
     * serviceStop for members who left. Next lastAddressMap is refreshed, and coordinatorChange
     * fires last. An exception thrown part way through leaves the maps half built and
     * lastAddressMap unchanged.
     */
    private void myAcceptView(View newView) {
        long startTime = System.currentTimeMillis();
        isCoordinator = false;
        boolean fireCoordChanged = false;
        // check coordinator
        if (this.coordinator == null || !newView.getMembers().get(0).equals(this.coordinator))
            fireCoordChanged = true;
        Address oldCoordinator = coordinator;
        coordinator = newView.getMembers().get(0);
        Vector<Address> v = newView.getMembers();
        // Both lookup maps are cleared here and refilled in the member loop below.
        addressToPhysicalAddressMap.clear();
        physicalToAddressMap.clear();
        if (coordFileLoc != null) {
            sysLog.debug("MembershipListener viewAccepted : coordFileLoc is NOT null :"
                    + coordFileLoc.getFile().getAbsolutePath());
            // The coordinator, which is member 0, takes the lock file and writes the view details
            // into it. A node that is not the coordinator releases its lock, so the lock follows
            // the coordinator role.
            if (channel.getLocalAddress().equals(this.coordinator)) {
                sysLog.info("MembershipListener viewAccepted : I'm the MASTER ! :"
                        + channel.getLocalAddress());
                try {
                    coordFileLoc.tryLockFile();
                    // A null lock after tryLockFile is turned into an IOException. It is only
                    // logged, and isCoordinator stays false although this node is first in the
                    // view.
                    if (coordFileLoc.getFLock() == null)
                        throw new IOException("unable to lock file :" + coordFileLoc.getFile().getAbsolutePath());
                    try {
                        // Written content is the date, its epoch milliseconds, the local address
                        // and the full view details. isCoordinator is set only after the write
                        // succeeds.
                        Date d = Calendar.getInstance().getTime();
                        coordFileLoc.writeFile(("Date: "+d+",\n"+
                        		"Time: " + d.getTime()+",\n" +
                                "Coordinator: " + channel.getLocalAddress()+",\n" +
                                "ViewAccepted: " + newView.printDetails()).getBytes());
                        isCoordinator = true;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } catch (IOException e) {
                    sysLog.error(e);
                }

            } else {
                sysLog.info("MembershipListener viewAccepted : I'm NOT the MASTER ! :"
                        + channel.getLocalAddress());
                try {
                    coordFileLoc.releaseFileLock();
                } catch (IOException e) {
                    sysLog.error(e);
                }
            }

        } else {
            sysLog.debug("MembershipListener viewAccepted : coordFileLoc is null -> NO MasterLockFile is used...");
            // Without a lock file, the role comes only from comparing the local address with
            // member 0. These exceptions propagate out of viewAccepted.
            if (channel == null)
                throw new IllegalArgumentException("MembershipListener viewAccepted -> channel == NULL");
            if (channel.getLocalAddress() == null)
                throw new IllegalArgumentException("MembershipListener viewAccepted -> channel.getLocalAddress == NULL");
            if (channel.getLocalAddress().equals(this.coordinator)) {
                sysLog.debug("MembershipListener viewAccepted : I'm the coordinator ...");
                isCoordinator = true;
            } else {
                sysLog.debug("MembershipListener viewAccepted : I'm NOT the coordinator ("
                        + channel.getLocalAddress() + ") '" + coordinator + "' is the coordinator..");
            }
        }

        for (int i = 0; i < v.size(); i++) {
            Address ad = v.get(i);
            // ask the stack for the physical address of the member
            PhysicalAddress physical_addr = (PhysicalAddress) channel.downcall(new Event(Event.GET_PHYSICAL_ADDRESS, ad));
            sysLog.info("MembershipListener myAcceptView mapPhysicalAddress, adr:" + ad
                    + ", TO physicalAddress :" + physical_addr);
            // A missing physical address, or an address or physical address seen twice in one
            // view, aborts the rest of the view. Members later in the list are then not mapped.
            if (physical_addr == null)
                throw new IllegalArgumentException(
                        "MembershipListener myAcceptView - unable to avcept view - physical_addr is NULL");
            if (addressToPhysicalAddressMap.containsKey(ad))
                throw new IllegalArgumentException(
                        "MembershipListener myAcceptView - unable to perform addressToPhysicalAddressMap, found twice same address :"
                                + ad);
            addressToPhysicalAddressMap.put(ad, physical_addr);
            // String form of the physical address, the key shared by physicalToAddressMap and
            // addressToServiceListMap.
            String phAdr = physical_addr + "";
            if (physicalToAddressMap.containsKey(phAdr))
                throw new IllegalArgumentException(
                        "MembershipListener myAcceptView - unable to perform physicalToAddressMap, found twice same address :"
                                + phAdr);
            physicalToAddressMap.put(phAdr, ad);
            // handle newMember
            if (lastAddressMap.get(ad) == null) {
                for (int l = 0; l < listGroupListener.size(); l++) {
                    sysLog
                            .debug("myAcceptView newMemeber for cluster '" + channel.getClusterName()
                                    + "', call GroupListener with name '"
                                    + listGroupListener.get(l).getGroupListenerName()
                                    + "' for newMemeber :" + printAddress(ad));
                    listGroupListener.get(l).newMemeber(this, ad);
                }
            }
        }

        // if member left
        Iterator<Address> it = lastAddressMap.keySet().iterator();
        while (it.hasNext()) {
            Address oldA = it.next();
            PhysicalAddress phAdOld = lastAddressMap.get(oldA);
            if (addressToPhysicalAddressMap.get(oldA) == null) {
                // handle lostMember
                for (int l = 0; l < listGroupListener.size(); l++) {
                    sysLog
                            .debug("myAcceptView lostMemeber for cluster '"
                                    + channel.getClusterName()
                                    + "', call GroupListener with name '"
                                    + listGroupListener.get(l).getGroupListenerName()
                                    + "' for lostMemeber :" + "[" + oldA + " (" + phAdOld + ")]");
                    listGroupListener.get(l).lostMemeber(this, oldA, phAdOld);
                }
                ArrayList<ServiceInfo> listServices = null;
                synchronized (addressToServiceListMap) {
                    listServices = addressToServiceListMap.get(phAdOld + "");
                }
                // A member that left while services were still registered gets a serviceStop for
                // each one, as if it had stopped them itself.
                if (listServices != null) {
                    // generate virtual service stop (remote member left without serviceStop !!!)
                    for (int i = 0; i < getServiceListeners().size(); i++) {
                        ServiceListener service = getServiceListeners().get(i);
                        String filter = service.getTypeInstanceFilter();
                        for (int x = 0; x < listServices.size(); x++) {
                            String key = listServices.get(x).getType() + "#" + listServices.get(x).getInstance();
                            // The listener filter is a regex that must match the whole
                            // "type#instance" key. Example: type "db", instance "1" gives "db#1",
                            // which the filter "db#.*" matches and "db" does not.
                            if (key.matches(filter)) {
                                if (sysLog.isDebugEnabled())
                                    sysLog.debug("remote member lost without service stop - send virtual serviceStop to listener :"
                                            + service.getServiceTypeInstanceStr());
                                try {
                                    service.serviceStop(this, oldA, phAdOld, listServices.get(x).getType(),
                                            listServices.get(x).getInstance(), null, null);
                                } catch (Exception e) {
                                    sysLog.error("virtual serviceStop error :" + e.getMessage(), e);
                                }
                            }
                        }
                    }
                    // The departed member's service list is dropped after the stops, so a later
                    // member with the same physical address starts with no services.
                    synchronized (addressToServiceListMap) {
                        addressToServiceListMap.remove(phAdOld + "");
                    }
                }
            }
        }
        // Replaced with a copy of the current view's map so the next view is compared against this
        // one.
        lastAddressMap.clear();
        lastAddressMap.putAll(addressToPhysicalAddressMap);
        // printout changes
        sysLog.info("\n");
        sysLog.info("MembershipListener viewAccepted :" + printView(newView));
        // Fired after the member events, so coordinatorChange handlers see the updated maps and
        // member list.
        if (fireCoordChanged) {
            for (int l = 0; l < listGroupListener.size(); l++) {
                sysLog
                        .debug("myAcceptView coordinatorChanged for cluster '"
                                + channel.getClusterName() + "', call GroupListener with name '"
                                + listGroupListener.get(l).getGroupListenerName()
                                + "' for coordinatorChanged :" + "oldCoordinator :"
                                + oldCoordinator + ", newCoordinator :"
                                + newView.getMembers().get(0));
                listGroupListener.get(l).coordinatorChange(this, oldCoordinator, coordinator);
            }
        }
        sysLog.debug("******************* MembershipListener new viewAccepted in '"
                + (System.currentTimeMillis() - startTime) + "' *********************** isCoordinator :"
                + isCoordinator);
    }

    /**
     * Returns a multi-line text with one line per member, built by printAddress. A null view gives
     * a fixed message instead.
     */
    public String printView(View view) {
        if (view == null)
            return "view is NULL";
        String s = "\n***** Group '" + getGroupName() + "' - View-ID '" + view.getViewId()
                + "', size:" + view.size() + "\n";
        Vector<Address> members = view.getMembers();
        for (int i = 0; i < members.size(); i++) {
            Address id = members.elementAt(i);
            s += "    * member " + printAddress(id) + "\n";
        }
        return s;
    }

    /**
     * Looks up by the physical address's string form. Addresses not in the current view give null.
     */
    public Address getAddress(PhysicalAddress phAddress) {
        return physicalToAddressMap.get(phAddress + "");
    }

    public PhysicalAddress getPhysicalAddress(Address address) {
        return addressToPhysicalAddressMap.get(address);
    }

    /**
     * Reads channel.getLocalAddress(), so it needs a channel, which start creates. The local
     * member shows its group listeners and services; other members show only their services. The
     * coordinator is marked as well.
     */
    public String printAddress(Address address) {
        if (address == null)
            return "* Addr : null";
        PhysicalAddress phAddress = addressToPhysicalAddressMap.get(address);
        String local = "";
        String listeners = "";
        Address localAddres = channel.getLocalAddress();
        if (address.equals(localAddres)) {
            for (int i = 0; i < listGroupListener.size(); i++) {
                listeners += "\n\t\t\t\tlistener (" + i + ") "
                        + listGroupListener.get(i).getGroupListenerName();
            }
            // The local node's services are found under its own physical address string, the same
            // key remote services use.
            ArrayList<ServiceInfo> servInfo = addressToServiceListMap.get(getPhysicalAddress(localAddres) + "");
            if (servInfo != null) {
                for (int i = 0; i < servInfo.size(); i++) {
                    listeners += "\n\t\t\t\tservice (" + i + ") " + servInfo.get(i).getType() + "/"
                            + servInfo.get(i).getInstance();
                }
            }
            local = " -> LOCAL";
        } else {
            ArrayList<ServiceInfo> servInfo = addressToServiceListMap.get(phAddress + "");
            if (servInfo != null) {
                for (int i = 0; i < servInfo.size(); i++) {
                    listeners += "\n\t\t\t\tservice (" + i + ") " + servInfo.get(i).getType() + "/"
                            + servInfo.get(i).getInstance();
                }
            }
        }
        String coord = "";
        if (address.equals(coordinator))
            coord = " -> C O O R D I N A T O R";
        return "[" + address + " (" + phAddress + ")" + local + coord + "]" + listeners;
    }

    /**
     * *
     * Use this method to send a message to a single receiver node in the cluster.
     *
     * @param adr  : the destination address
     * @param msg  : message object to send
     * @param cast : the sending type definition (SendType, Timeout & AnyWay)
     * @return Rsp : the answer of the given destination
     * @throws ChannelNotConnectedException
     * @throws ChannelClosedException
     * @throws Exception
     */
    public Rsp sendMsgToOne(Address adr, SMessage msg, MessageCast cast) throws ChannelNotConnectedException,
            ChannelClosedException, Exception {
        // The single destination goes on the message and is the only entry of the dests vector, so
        // the call waits for no other member. GroupUtil.rspForDst then picks its answer out of the list.
        msg.setDest(adr);
        // GroupUtil.addressInVec builds the destination vector that is handed to sendMsg.
        RspList rsp = sendMsg(GroupUtil.addressInVec(adr), msg, cast);
        return GroupUtil.rspForDst(rsp, adr);
    }

    /**
     * *
     * Use this method to send a message to all receiver nodes in the cluster.
     *
     * @param msg  : message object to send
     * @param cast : the sending type definition (SendType, Timeout & AnyWay)
     * @return RspList : the rspList answer of the cluster nodes
     * @throws ChannelNotConnectedException
     * @throws ChannelClosedException
     * @throws Exception
     */
    public RspList sendMsgToAll(SMessage msg, MessageCast cast) throws ChannelNotConnectedException,
            ChannelClosedException, Exception {
        // A null dest on the message and null dests for the cast address every member of the
        // current view.
        msg.setDest(null);
        return sendMsg(null, msg, cast);
    }

    /**
     * Use this method to send a message to single or multiple receiver nodes in the cluster.
     *
     * @param dests    Vector of Address, or null
     * @param msg      : message object to send
     * @param cast     : the sending type definition (SendType, Timeout & AnyWay)
     * @return RspList : the rspList answer of the the given destination
     * @throws ChannelNotConnectedException
     * @throws ChannelClosedException
     * @throws Exception
     */
    public RspList sendMsg(Vector<Address> dests, SMessage msg, MessageCast cast)
            throws ChannelNotConnectedException, ChannelClosedException, Exception {
        // The header's action must have a handle callback even for sending. That check runs before
        // castMessage, so a missing callback fails without any traffic.
        long startTime = System.currentTimeMillis();
        MessageHeader header = null;
        try {
            int bSize = 0;
            if (msg.getBuffer() != null) bSize = msg.getBuffer().length;
            header = GroupUtil.headerFromMsg(msg);
            MessageAction action = GroupUtil.actionFromHeader(header);
            MessageCallBack callBack = action.getHandleCallBack();
            sysLog.info("<<< SND-MSG >>> ( " + this.grCfg.getGroupName()
                    + " ) to msgDst '" + msg.getDest() + "', dests :" + dests + "\n" + header
                    + "', buffer :" + bSize + "\n");
            if (callBack == null)
                throw new Exception("Error send msg, SGroupHandlerCallBack == null for action :"
                        + action);
            RspList list = null;
            try {
                // Mode, timeout and anycast all come from the MessageCast. A failure goes to the
                // callback's error path below.
                list = getDispatcher().castMessage(dests, msg, cast.getMode(), cast.getTimout(),
                        cast.isUseAnyCast());
                return list;
            } catch (Exception e) {
                sysLog.error("<<< SND-MSG >>> ERROR sendMsg '" + e.getMessage()
                        + "'.. try errorSendMsg ....");
                // Only a MessageCallBackExt can supply a replacement response list. Otherwise, or
                // when it returns null, the original exception is rethrown.
                if (callBack instanceof MessageCallBackExt) {
                    list = ((MessageCallBackExt) callBack).errorSendMsg(dests, this, msg);
                }
                if (list == null) {
                    sysLog.error("<<< SND-MSG >>> ERROR errorSendMsg ... RSP is null ... throw sendMsg ERROR ....",
                            e);
                    throw e;
                }
                return list;
            }
        } finally {
            sysLog.debug("<<< SND-MSG >>> to msgDst '" + msg.getDest() + "' & dests :" + dests
                    + ", '" + header + "', done all in :" + (System.currentTimeMillis() - startTime));
        }
    }

    /**
     * Called by the dispatcher for each incoming request, and the return value becomes the reply.
     * The callback comes from the header's action. Any exception, including a missing callback, is
     * logged and turned into GroupUtil.errorRsp, so nothing is thrown back to the dispatcher.
     */
    public Object handle(Message msg) {
        long startTime = System.currentTimeMillis();
        try {
            int bSize = 0;
            if (msg.getBuffer() != null) bSize = msg.getBuffer().length;
            MessageHeader header = GroupUtil.headerFromMsg(msg);
            MessageAction action = GroupUtil.actionFromHeader(header);
            MessageCallBack callBack = action.getHandleCallBack();
            sysLog.info("<<< HANDLE-MSG >>> ( " + this.grCfg.getGroupName()
                    + " ) from sender '" + msg.getSrc() + "'\n" + header + "', buffer :" + bSize
                    + " byte\n");
            if (callBack == null)
                throw new Exception("Error handle msg, SGroupHandlerCallBack == null for action :"
                        + action);
            MessageRsp rsp = null;
            try {
                rsp = callBack.receiveMsg(this, header, msg);
            } catch (Exception e) {
                sysLog.error("<<< HANDLE-MSG >>> Error from callBack.receiveMsg (" + e.getMessage()
                        + "), try callBack.errorReceiveMsg");
                // Only a MessageCallBackExt can recover a failed receive. A null recovery response
                // rethrows the error, which the outer catch turns into an error reply.
                if (callBack instanceof MessageCallBackExt) {
                    rsp = ((MessageCallBackExt) callBack).errorReceiveMsg(this, msg, e);
                }
                if (rsp == null) {
                    sysLog.error("<<< HANDLE-MSG >>> received NULL from callBack.errorReceiveMsg ! throw it");
                    throw e;
                }
            }
            if (sysLog.isDebugEnabled())
                sysLog.debug("<<< HANDLE-MSG >>> RQ from : " + msg.getSrc() + " done in :"
                        + (System.currentTimeMillis() - startTime));
            return rsp;
        } catch (Exception e) {
            sysLog.error("SGroup handle error :" + e.getMessage(), e);
            return GroupUtil.errorRsp(e);
        }
    }

    /**
     * The connected JChannel
     *
     * @return the channel
     */
    public JChannel getChannel() {
        return channel;
    }

    /**
     * Throws instead of returning null, so callers need not check for a missing channel or view.
     */
    public Vector<Address> getAllMembers() throws Exception {
        if (channel == null)
            throw new Exception("channel == null");
        View view = channel.getView();
        if (view == null)
            throw new Exception("view == null");
        return view.getMembers();
    }

    public Vector<Address> getForeignMembers() throws Exception {
        Vector vec = getAllMembers();
        // The view's vector is cloned, so removing the local address leaves the view's own member
        // list unchanged.
        Vector newVec = (Vector) vec.clone();
        newVec.remove(getLocalAddress());
        return newVec;
    }

    public String getGroupName() {
        return this.grCfg.getGroupName();
    }

    /**
     * Works before start: with no channel, printView receives null and prints its fixed message.
     */
    public String toString() {
        return "\n\n------------------  SGroup -------------------------------------------------------------"
                + "\n*****  groupCfg : "
                + this.grCfg
                + "\n"
                + printView(channel == null ? null : channel.getView()).trim()
                + "\n---------------------------------------------------------------------------------------\n";
    }

    public String getHostName() {
        return hostName;
    }

    /**
     * The thread is started only for a positive sleep value. It logs toString() every period, and
     * an exception while sleeping, as the interrupt from stop(), is logged and ends the thread.
     */
    private void monitorThread() {
        if (this.grCfg.getMonitorThreadSleep() > 0) {
            tdMonitor = new Thread() {
                public void run() {
                    while (true) {
                        try {
                            // The sleep length is read from the config on every round.
                            sleep(Group.this.grCfg.getMonitorThreadSleep());
                        } catch (Exception e) {
                            sysLogMonitor.info("******* monitorThread stop :" + e.getMessage());
                            return;
                        }
                        sysLogMonitor.info("******* monitorThread ******* run " + Group.this.toString());
                    }
                }
            };
            tdMonitor.start();
        }
    }

    /**
     * @return Returns the dispatcher.
     */
    public MessageDispatcher getDispatcher() {
        return dispatcher;
    }

    public String getCoordinatorStr() {
        if (coordinator == null)
            return "NullCoordinator";
        return coordinator.toString();
    }

    /**
     * Member 0 of the last accepted view, or null before any view.
     */
    public Address getCoordinator() {
        return this.coordinator;
    }

    /**
     * Returns the live map filled by checkClusterCfg, not a copy.
     */
    public HashMap getInitMempers() {
        return initMempers;
    }

    public GroupCfg getGrCfg() {
        return grCfg;
    }

    public String getLocalAddressStr() {
        if (channel == null)
            return "nullChannel";
        Address a = channel.getLocalAddress();
        if (a == null)
            return "nullLocalAddress";
        return printAddress(a);
    }

    public Address getLocalAddress() {
        if (channel == null)
            return null;
        return channel.getLocalAddress();
    }

    /**
     * Reflects the last accepted view only. With a lock file, it also requires that the lock and
     * write succeeded.
     */
    public boolean isCoordinator() {
        return isCoordinator;
    }

    /**
     * True only when the given listener equals the one at index 0, the first one added. An empty
     * list gives false.
     */
    public boolean isFirstListenerInGroup(GroupListener groupListener) {
        if (listGroupListener.size() > 0) {
            if (listGroupListener.get(0).equals(groupListener))
                return true;
            return false;
        }
        return false;
    }

    /**
     * A listener that is also a ServiceListener goes to the service list first, under that list's
     * own duplicate check. It is then still skipped here if a group listener with the same name
     * exists.
     */
    public void addGroupListener(GroupListener groupListener) {
        if (groupListener == null) {
            sysLog.debug("addGroupListener given GroupListener is NULL");
            return;
        }
        if (groupListener instanceof ServiceListener) {
            addServiceListener((ServiceListener) groupListener);
        }
        for (int i = 0; i < listGroupListener.size(); i++) {
            // check allready added
            if (listGroupListener.get(i).getGroupListenerName().equals(
                    groupListener.getGroupListenerName())) {
                sysLog.debug("do NOT addGroupListener for listenerName '"
                        + groupListener.getGroupListenerName() + "' is allready added !!");
                return;
            }
        }
        sysLog.debug("addGroupListener for listenerName '" + groupListener.getGroupListenerName()
                + "'");
        listGroupListener.add(groupListener);
    }

    public boolean groupListenerExists(String name) {
        if (getGroupListener(name) != null)
            return true;
        return false;
    }

    /**
     * Linear search by listener name. Returns the first match, or null when none.
     */
    public GroupListener getGroupListener(String name) {
        for (int i = 0; i < listGroupListener.size(); i++)
            if (listGroupListener.get(i).getGroupListenerName().equals(name))
                return listGroupListener.get(i);
        return null;
    }

    public void addServiceListener(ServiceListener serviceListener) {
        if (serviceListener == null) {
            sysLog.debug("addServiceListener given ServiceListener is NULL");
            return;
        }
        for (int i = 0; i < listServiceistener.size(); i++) {
            // check allready added
            if (serviceListener.getServiceTypeInstanceStr().equals(
                    listServiceistener.get(i).getServiceTypeInstanceStr())) {
                sysLog.debug("do NOT addServiceListener for listenerName '"
                        + serviceListener.getServiceTypeInstanceStr() + "' is allready added !!");
                return;
            }
        }
        sysLog.debug("addServiceListener for listenerName '"
                + serviceListener.getServiceTypeInstanceStr() + "'");
        listServiceistener.add(serviceListener);
    }

    public boolean serviceListenerExists(String serviceTypeInstanceStr) {
        if (getServiceListener(serviceTypeInstanceStr) != null)
            return true;
        return false;
    }

    /**
     * The argument is dereferenced, so a null name throws NullPointerException instead of
     * returning null.
     */
    public ServiceListener getServiceListener(String serviceTypeInstanceStr) {
        for (int i = 0; i < listServiceistener.size(); i++)
            if (serviceTypeInstanceStr.equals(
                    listServiceistener.get(i).getServiceTypeInstanceStr()))
                return listServiceistener.get(i);
        return null;
    }

    /**
     * @return Returns the listServiceistener.
     */
    public ArrayList<ServiceListener> getServiceListeners() {
        return listServiceistener;
    }

    /**
     * Returns the live map. addServiceInfo, removeServiceInfo and myAcceptView lock on this same
     * object.
     */
    public HashMap<String, ArrayList<ServiceInfo>> getAddressToServiceListMap() {
        return addressToServiceListMap;
    }

    /**
     * Entries count as equal when their type and instance strings joined together are equal, e.g.
     * type "db" with instance "1" gives "db1". A repeat is logged and not added.
     */
    public void addServiceInfo(String adr, ServiceInfo info) {
        ArrayList<ServiceInfo> list = null;
        synchronized (addressToServiceListMap) {
            list = addressToServiceListMap.get(adr);
            // The list for an address is created the first time a service is added for it.
            if (list == null) {
                list = new ArrayList<ServiceInfo>();
                addressToServiceListMap.put(adr, list);
            }
            // check allready added
            for (int i = 0; i < list.size(); i++) {
                if ((list.get(i).getType() + list.get(i).getInstance()).equals(info.getType()
                        + info.getInstance())) {
                    sysLog
                            .warn("addServiceInfo for key '"
                                    + adr
                                    + "' info :"
                                    + info.getType()
                                    + info.getInstance()
                                    + " - already added - service started twice without stopping, or duplicate service names");
                    return;
                }
            }
            if (sysLog.isDebugEnabled())
                sysLog.debug("addServiceInfo '" + info.getType() + "/" + info.getInstance()
                        + "' to addressToServiceListMap for key '" + adr + "'");
            list.add(info);
        }
    }

    /**
     * Removes the first entry whose joined type and instance match, and returns it. Returns null
     * when the address or entry is unknown.
     */
    public ServiceInfo removeServiceInfo(String adr, ServiceInfo info) {
        ArrayList<ServiceInfo> list = null;
        synchronized (addressToServiceListMap) {
            list = addressToServiceListMap.get(adr);
            if (list == null)
                return null;
            // find the matching entry
            for (int i = 0; i < list.size(); i++) {
                if ((list.get(i).getType() + list.get(i).getInstance()).equals(info.getType()
                        + info.getInstance())) {
                    sysLog.warn("removeServiceInfo '" + info.getType() + "/" + info.getInstance()
                            + "' from addressToServiceListMap for key '" + adr + "'");
                    ServiceInfo inf = list.remove(i);
                    // An emptied list is removed, so myAcceptView finds no services for that
                    // address and sends no virtual stops.
                    if (list.size() == 0)
                        addressToServiceListMap.remove(adr);
                    return inf;
                }
            }
            return null;
        }
    }
}
