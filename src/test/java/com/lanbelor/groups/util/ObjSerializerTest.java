/*
 * Tests ObjSerializer. Each serializer id from IMPL_JavaObject to IMPL_JGroups round-trips a list
 * and stamps its id on the container, and a message header records which serializer filled its
 * object buffer so that one decodes it.
 */
package com.lanbelor.groups.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.lanbelor.groups.cluster.handler.HandlerBase;
import com.lanbelor.groups.cluster.msg.MessageAction;
import com.lanbelor.groups.cluster.msg.SMessage;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class ObjSerializerTest {

    private final ObjSerializer serializer = ObjSerializer.instnace();

    @Test
    public void eachSerializerThereAndBack() throws Exception {
        ArrayList<String> list = new ArrayList<String>(List.of("hello1", "hello2"));
        // The loop assumes the ids are consecutive ints, so an id outside this range is not
        // covered.
        for (int impl = ObjSerializer.IMPL_JavaObject; impl <= ObjSerializer.IMPL_JGroups; impl++) {
            SerializeContainer container = serializer.toByteContainer(list, impl);
            assertEquals(impl, container.getType());
            // The serializer's name is the assertion message, so a failure shows which
            // implementation broke.
            assertEquals(serializer.getSerializerName(impl), list, serializer.fromByteArr(container));
        }
    }

    @Test
    public void objBufferRecordsItsSerializer() throws Exception {
        // The empty anonymous HandlerBase only gives the action a handler.
        MessageAction action = new MessageAction(new HandlerBase("serializerTest") {
        }, "action", 0, null);
        SMessage msg = GroupUtil.emptyMsg(action);
        String[] data = { "a", "b" };
        msg.setObjBuffer(serializer.toByteContainer(data, ObjSerializer.IMPL_XStream));
        // setObjBuffer records the container's serializer id in the message header, where it is
        // read back here.
        int used = GroupUtil.headerFromMsg(msg).getUsedSerializer();
        assertEquals(ObjSerializer.IMPL_XStream, used);
        assertArrayEquals(data, (String[]) serializer.fromByteArr(msg.getBuffer(), used));
    }
}
