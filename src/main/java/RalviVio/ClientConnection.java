package RalviVio;

import java.io.InputStream;
import java.net.Socket;

/**
 * A client connection over a TCP/IP socket; forwards its events to the connection driver under its name.
 *
 */
public class ClientConnection extends BaseConnection
    implements Cloneable {
    /**
     * Reference to the parent driver with which this connection is associated.
     */
    private ConnectionDriver driver = null;

    /**
     * Non-zero while the next packet starting with 20 0 0 12 is to be dropped.
     */
    private int pendingSkip = 0;

    /**
     * The read-only flag of this connection.
     */
    protected boolean readOnly = false;

    /**
     * The unique channel key.
     */
    protected String name = null;

    /**
     * Payload bytes held for this connection.
     */
    private byte[] payload = DEFAULT_PAYLOAD;

    /**
     * Initializes this channel information.
     */
    protected ClientConnection(ConnectionDriver driver, Socket socket, Object parent, String key) {
        super(null, socket, parent);

        this.driver = driver;
        // The key identifies this connection in every driver callback.
        name = key;
    }

    /**
     * Sets the read-only flag of this connection.
     *
     * @param ro The new value.
     */
    @Override
    public void setReadOnly(boolean ro) {
        readOnly = ro;
    }

    /**
     * Indicates if this connection is read only or not.
     */
    @Override
    public boolean isReadOnly() {
        return readOnly;
    }

    /**
     * Sets the input stream.
     *
     * @param in  The incoming byte stream.
     */
    public void readFromStream(InputStream in) {
        attachStream(in);
    }

    /**
     * Gets the name of this connection instance, used to uniquely identify it against other named instances.
     *
     * @return The name of the connection.
     */
    public String getName() {
        return name;
    }

    /**
     * Returns the payload of this connection.
     */
    public byte[] getPayload() {
        return payload;
    }

    /**
     * Sets the payload of this connection.
     */
    public void setPayload(byte[] payload) {
        this.payload = payload;
    }

    /**
     * Sets the payload of this connection to a slice of the given array.
     *
     * @param n The byte array
     * @param offset The offset of the array to start.
     * @param length The length to copy.
     */
    public void setPayloadSlice(byte[] n, int offset, int length) {
        setPayload(ByteUtil.slice(n, offset, length));
    }

    /**
     * Returns the remote address of the current connection.
     *
     * @return The remote address.
     */
    public String getRemoteHost() {
        return getRemoteAddress();
    }

    /**
     * Arms the packet filter when the connection is secured, otherwise clears it.
     */
    @Override
    public void onStarted() {
        // Any non-zero value arms the filter, since onData tests only for zero.
        pendingSkip = (isSecured() ? 16 : 0);
    }

    /**
     * Forwards this event to the driver.
     *
     * @param reason The event code.
     * @param error  The event description.
     */
    @Override
    public void onClose(int reason, String error) {
        driver.handleClose(name, reason, error);
    }

    /**
     * Forwards this event to the driver.
     */
    @Override
    public void onGoodbye() {
        driver.handleGoodbye(name);
    }

    /**
     * Forwards received data to the driver.
     *
     * @param currentIncomingData The data received from the socket.
     * @param printErrors         Flag passed on to the driver.
     */
    @Override
    public void onData(byte[] currentIncomingData, boolean printErrors) {
        // The first packet after arming always disarms the filter. The packet is dropped only when
        // it starts with 20 0 0 12; any other packet is forwarded.
        if (pendingSkip > 0) {
            // While armed, one packet starting with 20 0 0 12 is dropped.
            if ((currentIncomingData.length >= 4) && (currentIncomingData[0] == 20) && (currentIncomingData[1] == 0)
                 && (currentIncomingData[2] == 0) && (currentIncomingData[3] == 12)) {
                pendingSkip = 0;

                return;
            } else {
                pendingSkip = 0;
            }
        }

        driver.handleData(name, currentIncomingData, printErrors);
    }

    /**
     * Forwards this event to the driver.
     */
    @Override
    public void onConnected(int port, String configID) {
        driver.handleConnected(name, port, configID);
    }

    /**
     * Forwards this event to the driver.
     */
    @Override
    public void onAccepted(int port, String options) {
        driver.handleAccepted(name, port, options);
    }

    /**
     * Forwards an authentication event to the driver.
     */
    @Override
    public void onAuthentication(byte[] packet, String authname, String framedIpAddress, String mac, boolean[] otherOptions) {
        driver.handleAuthentication(name, packet, authname, framedIpAddress, mac, otherOptions);
    }

    /**
     * Forwards the message text to the driver.
     *
     * @param message The message.
     */
    @Override
    public void onDebugMessage(String message) {
        driver.handleDebugMessage(name, message);
    }

    /**
     * Clone not supported.
     */
    @Override
    public Object clone() {
        // Always throws error 702, even though the class implements Cloneable.
        throw new ApiException(702, "Clone is not supported by Connection.");
    }
}
