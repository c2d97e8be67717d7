package com.dortetix.zww.tv.mitv.http;

import org.java_websocket.drafts.Draft;
import org.java_websocket.drafts.Draft_6455;
import org.java_websocket.extensions.IExtension;
import org.java_websocket.protocols.IProtocol;
import org.java_websocket.protocols.Protocol;

import java.util.Collections;

/**
 * RFC 6455 draft that offers the given sub-protocol (Sec-WebSocket-Protocol) in the handshake
 * and accepts only a server that agrees to it.
 */
public class WebSocketProtocolWwj extends Draft_6455 {
    private final String mProtocol;

    public WebSocketProtocolWwj(String protocol) {
        super(Collections.<IExtension>emptyList(), Collections.<IProtocol>singletonList(new Protocol(protocol)));
        mProtocol = protocol;
    }

    /**
     * The client works on a copy of its draft, so the copy must offer the same sub-protocol.
     */
    @Override
    public Draft copyInstance() {
        return new WebSocketProtocolWwj(mProtocol);
    }
}
