package com.peldatec.eve.event;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;

import com.peldatec.eve.TransportUtil;

import org.junit.jupiter.api.Test;

class EVEventTest
{
    @Test
    void encodedBytesTravelThroughTheEncoder() throws Exception
    {
        EVEvent event = new EVEvent();
        byte[] bytes = {1, 2, 3, (byte) 200};
        event.addEncodedBytes("image", bytes);
        byte[] wire = TransportUtil.getEncoder().encodeObject(event, true);
        EVEvent back = (EVEvent) TransportUtil.getEncoder().decodeObject(wire);
        assertArrayEquals(bytes, back.getBytes("image"));
    }
}
