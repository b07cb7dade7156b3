/*
 * Serves one client connection on its own thread: it sends an authentication scramble, then splits
 * incoming bytes into packets and answers each one. onDataReceived feeds a PacketReader, and each
 * complete packet goes to decodePacket. While the stage is SentScramble, decodePacket hands the
 * packet to the ServerHandshake; otherwise it parses a CommandPacket and asks the subclass's
 * buildRowPacket for the reply. Replies go out with send until the channel reaches
 * HAND_SHAKE_DONE_STAGE, then through the ResponseChannel. initSession must run before
 * startAuthentication, and startAuthentication must run before any data arrives.
 */
package RalviVio;

import java.io.IOException;
import java.net.Socket;
import java.nio.charset.Charset;

abstract class AbstractSession extends ConnectionThread {

    private static Object idLock = new Object();
    public static long MAX_PACKET_SIZE = 1024 * 1024 * 1024;
    /**
     * nextPacketId restarts the shared counter once it reaches this bound.
     */
    private static final int MAX_SEQUENCE = 0x00FFFFFF;
    private static int sequenceCounter = 0;
    private AbstractServer server;
    protected LogListener handler;
    protected SessionContext session;
    private int connectionId;
    /**
     * Set by close; afterwards writePacket drops output and a streaming writeResultSet stops.
     */
    private boolean closed;
    /**
     * Comes from the SCRAMBLE_SEED setting, default 0, and the headers of incoming packets are
     * decoded with it.
     */
    private long scrambleSeed;
    private ServerHandshake authState;
    private final PacketReader packetReader;
    protected final ResponseChannel channel;
    protected SessionUser authResult;

    public AbstractSession(AbstractServer server, Socket clientSocket, String threadName, LogListener handler) {
        super(server, clientSocket, threadName, threadName);

        this.server = server;
        this.handler = handler;
        this.connectionId = nextPacketId();
        this.closed = false;
        this.channel = new ResponseChannel(this, server.getChannelOptions(), this);
        this.packetReader = new PacketReader(channel);
    }

    /**
     * Replaces the session's settings with a fresh ServerSettings loaded from session.properties,
     * whose listener ignores changes, then hands the scramble seed to the reader.
     */
    public void initSession(SessionContext session) {
        this.session = session;
        this.session.settings = new ServerSettings(new NullListener());
        this.session.settings.load(this.session.properties);
        this.scrambleSeed = session.settings.getNumber(ServerSettings.SCRAMBLE_SEED, 0);
        this.packetReader.setScrambleSeed(scrambleSeed);
    }

    public void writePacket(byte[] incoming) {
        if (closed) {
            return;
        }
        if (incoming == null) {
            return;
        }
        send(incoming, 1);
    }

    public void close() {
        stopReading();
        closeConnection();
        closed = true;
    }

    @Override
    public void onError(int id, String msg) {
        server.reportError(getName(), id, msg);
    }

    /**
     * Closes before reporting, so the server hears of the failure after the connection is down.
     */
    @Override
    public void onFailure(int id, String s) {
        close();
        server.reportFailure(getName(), id, s);
    }

    /**
     * Creates the handshake state that onDataReceived and decodePacket read, with the server cast
     * to MysqlRemoteServer as its user store. If building the scramble throws, the message goes to
     * the handler, when there is one, and nothing is sent.
     */
    @Override
    public void startAuthentication() {
        this.authState = new ServerHandshake(getRemoteAddress(), getLocalAddress(), getName());
        this.authState.setUserStore((MysqlRemoteServer) server);
        this.authState.setListener(handler);

        byte[] scrambleRequest = null;
        try {
            scrambleRequest = authState.buildScramble(0, connectionId, session.sslEnabled, session.transactionsEnabled);
        } catch (Exception e) {
            if (handler != null) {
                handler.onMessage(0, getName(), ExceptionUtils.getMessage(e));
            }
        }

        if (scrambleRequest != null) {
            send(scrambleRequest, 1);
        }
    }

    /**
     * Receives each raw payload while the channel is idle, before it is parsed.
     */
    protected abstract void writeResponse(String threadid, byte[] response);

    protected abstract void writeResult(String threadId, byte[] response);

    /**
     * Appends received bytes to the reader and answers each complete packet it yields, looping
     * until next returns null, so a partial packet waits for more data. A reader error is answered
     * with a general error packet and ends this call.
     */
    @Override
    public void onDataReceived(byte[] payload, boolean query) {
        if (channel.getState() == ChannelState.IDLE_STATE) {
            writeResponse(getName(), payload);
        }

        if (authState.getState() == HandshakeStage.SentScramble) {
            // A first packet of exactly 36 bytes is decoded on its own; any bytes after it are queued.
            try {
                if (Packet.readHeader(payload, scrambleSeed).length == 36) {
                    packetReader.append(payload, 0, 36);
                    Packet p = packetReader.next();

                    // Bytes after the first 36 are queued only after the handshake reply is built,
                    // so the loop below parses them under the stage that reply left.
                    writePacket(decodePacket(p));

                    if (payload.length > 36) {
                        packetReader.append(payload, 36, payload.length - 36);
                    }
                } else {
                    packetReader.append(payload, 0, payload.length);
                }
            } catch (Exception e) {
                send(PacketWriter.encode(Packet.nextSequence((byte) 0), ErrorPacket.GENERAL_ERROR.withMessage(ExceptionUtils.getMessage(e)), getResultCharset()), 1);
                return;
            }
        } else {
            packetReader.append(payload, 0, payload.length);
        }

        while (true) {
            Packet p = null;
            // parse input stream to packet
            try {
                p = packetReader.next();
            } catch (Exception e) {
                send(PacketWriter.encode(Packet.nextSequence((byte) 0), ErrorPacket.GENERAL_ERROR.withMessage(ExceptionUtils.getMessage(e)), getResultCharset()), 1);
                return;
            }

            if (null == p) {
                break;
            }

            byte[] result = decodePacket(p);
            // No reply, as after command 1, sends nothing and the loop moves on to the next
            // packet.
            if (null == result) {
                continue;
            }

            // After the handshake the reply is reported to writeResult and written to the channel;
            // before it, the reply is sent directly.
            if (channel.getState() == ChannelState.HAND_SHAKE_DONE_STAGE) {
                writeResult(getName(), result);

                channel.write(result, 0, result.length);
            } else {
                send(result, 1);
            }

        }
    }

    /**
     * Shared by all sessions under idLock. Returns 1 on the first call and counts up; at
     * MAX_SEQUENCE the counter resets, so the next id is 1 again.
     */
    private static int nextPacketId() {
        synchronized (idLock) {
            if (sequenceCounter >= MAX_SEQUENCE) {
                sequenceCounter = 0;
            }
            return ++sequenceCounter;
        }
    }

    protected abstract byte[] buildRowPacket(byte pid, CommandPacket cp, Charset charset);

    protected Charset getCharset() {
        CharsetInfo cs = CharsetInfo.forName(
                session.settings.getValue(ServerSettings.CHARACTER_SET_CLIENT));
        if (cs == null) {
            return CharsetInfo.DEFAULT_CHARSET;
        } else {
            return cs.getCharset();
        }
    }

    protected int getCharsetMaxBytes() {
        CharsetInfo cs = CharsetInfo.forName(
                session.settings.getValue(ServerSettings.CHARACTER_SET_CLIENT));
        if (cs == null) {
            return 8;
        } else {
            return cs.getMaxLength();
        }
    }

    /**
     * Uses CHARACTER_SET_RESULTS unless it is empty, else CHARACTER_SET_CONNECTION; an unknown
     * name gives DEFAULT_CHARSET, and a non-empty unknown results name does not fall back to the
     * connection one.
     */
    protected Charset getResultCharset() {
        String s = session.settings.getValue(ServerSettings.CHARACTER_SET_RESULTS);
        if (StringUtil.isEmpty(s)) {
            s = session.settings.getValue(ServerSettings.CHARACTER_SET_CONNECTION);
        }

        CharsetInfo cs = CharsetInfo.forName(s);
        if (cs != null) {
            return cs.getCharset();
        } else {
            return CharsetInfo.DEFAULT_CHARSET;
        }
    }

    protected int getResultMaxBytes() {
        String s = session.settings.getValue(ServerSettings.CHARACTER_SET_RESULTS);
        if (StringUtil.isEmpty(s)) {
            s = session.settings.getValue(ServerSettings.CHARACTER_SET_CONNECTION);
        }

        CharsetInfo cs = CharsetInfo.forName(s);
        if (cs != null) {
            return cs.getMaxLength();
        } else {
            return 8;
        }
    }

    protected int getResultMaxLength() {
        String s = session.settings.getValue(ServerSettings.CHARACTER_SET_RESULTS);
        if (StringUtil.isEmpty(s)) {
            s = session.settings.getValue(ServerSettings.CHARACTER_SET_CONNECTION);
        }

        CharsetInfo cs = CharsetInfo.forName(s);
        if (cs != null) {
            return cs.getMaxLength();
        } else {
            return 8;
        }
    }

    /**
     * While the stage is SentScramble the payload goes to the handshake and its reply is returned;
     * on reaching Authenticated the user's name is recorded. Otherwise a parse failure is answered
     * with a general error whose sequence follows the incoming one, command 1 disconnects and
     * returns null, and any other command gets buildRowPacket's reply.
     */
    private byte[] decodePacket(Packet p) {
        byte[] packet = null;
        Charset charset = getResultCharset();

        if (authState.getState() == HandshakeStage.SentScramble) {
            packet = authState.handleAuthentication(p.payload, session.settings, channel, session.storageManager);
            if (authState.getState() == HandshakeStage.Authenticated) {
                authResult = authState.getUser();
                setCredentials(authResult.user.getName(), null);
            }

            return packet;
        }

        CommandPacket cp = null;
        try {
            cp = CommandPacket.parse(p.payload, charset);
        } catch (PacketFormatException ex) {
            handler.onMessage(0, getName(), ErrorFactory.formatMessage("The query failed: '{0}'.", new Object[]{ExceptionUtils.getMessage(ex)}));
            return PacketWriter.encode(Packet.nextSequence(p.sequence), ErrorPacket.GENERAL_ERROR.withMessage(ExceptionUtils.getMessage(ex)), charset);
        }

        // Every command except 3 is logged.
        if (cp.getCommand() != 3) {
            handler.onMessage(2, getName(), CommandPacket.getCommandName(cp.getCommand()));
        }

        // Command 1 ends the session.
        if (cp.getCommand() == 1) {
            disconnect();
        } else {
            packet = buildRowPacket(Packet.nextSequence(p.sequence), cp, charset);
        }

        return packet;
    }

    /**
     * pid is a one-element array, so the sequence number advances across every packet and the
     * caller sees where it ended; the closing EOF reuses pid[0] without incrementing. Starting at
     * 1 with two columns and three buffered rows, packets use 1 to 8 and pid[0] ends at 8. Returns
     * the rows written; a null set or any write error becomes a FunctionException.
     */
    protected int writeResultSet(PacketSink out, byte[] pid, String schema,
            ResultSetPacket rs,
            boolean capProtocol41, Charset charset) throws FunctionException {
        int rows = 0;
        if (rs == null) {
            throw new FunctionException("Protocol", ErrorFactory.formatMessage("The data packet cannot be null."));
        }

        try {
            // Send the ResultSetPacket
            out.write(PacketWriter.writeColumnCount(pid[0]++, rs.getColumnCount(), null));

            // Send the ColumnPackets.
            ColumnInfo ci;
            for (int i = 0; i < rs.getColumnCount(); i++) {
                ci = rs.getColumn(i);
                out.write(PacketWriter.writeColumn(pid[0]++, ci, schema, false, charset));
            }

            // Send the EOF marker.
            out.write(PacketWriter.encode(pid[0]++, 0, 0, capProtocol41));

            // Send the RowDataPackets.
            if (rs.isStreaming()) {
                while (rs.next()) {
                    // A close mid-stream returns the count so far without sending the final EOF.
                    if (closed) {
                        return rows;
                    }

                    out.write(PacketWriter.writeRow(pid[0]++, rs, -1, charset));
                    rows++;
                }
            } else {
                for (int i = 0; i < rs.getRowCount(); i++) {
                    out.write(PacketWriter.writeRow(pid[0]++, rs, i, charset));
                }

                rows = rs.getRowCount();
            }

            // Send the final EOF marker.
            out.write(PacketWriter.encode(pid[0], 0, 0, capProtocol41));
            return rows;
        } catch (Exception ex) {
            throw new FunctionException("Protocol", ErrorFactory.formatMessage("Error creating EOF packet."));
        }
    }

    protected class NullListener implements SettingChangeListener {

        @Override
        public void onSettingChanged(String key, String newValue) {
            // Nothing to do here.
        }
    }

    /**
     * Flushes once the buffer holds at least BUFFER_SIZE bytes, through writePacket while the
     * channel is idle and otherwise straight to the channel, then empties it; a write that leaves
     * less than that sends nothing yet.
     */
    protected class PacketOutputStream extends PacketBuffer {

        public static final int BUFFER_SIZE = 4 * 1024;
        private AbstractSession owner;
        private ResponseChannel channel;

        public PacketOutputStream(AbstractSession session, ResponseChannel channel) {
            this.owner = session;
            this.channel = channel;
        }

        @Override
        public void write(byte[] array, int start, int len) throws IOException {
            super.write(array, start, len);
            
            if (size() >= BUFFER_SIZE) {
                if (channel.getState() == ChannelState.IDLE_STATE) {
                    owner.writePacket(toByteArray());
                } else {
                    byte[] payload = toByteArray();
                    channel.write(payload, 0, payload.length);
                }

                reset();
            }
        }
    }
}
