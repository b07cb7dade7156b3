/*
 * Runs the server side of a MySQL-protocol login for one client connection. buildScramble comes
 * first: it keeps the scramble and returns the initial handshake packet. handleAuthentication then
 * parses the client's reply and checks the password against that scramble through the user store.
 * It may also check access to a requested database, and it returns an encoded OK or error packet,
 * or null for an SSL request. The listener and user store must be set beforehand because both are
 * used without null checks.
 */
package RalviVio;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

final class ServerHandshake
{
	public ServerHandshake(String host, int port, String remoteAddress)
	{
		this.host = host;
		this.port = port;
		this.remoteAddress = remoteAddress;
	}

	public void setListener(LogListener listener)
	{
		this.listener = listener;
	}

	public void setUserStore(MysqlRemoteServer server)
	{
		this.userStore = server;
	}

	/**
	 * Both scramble parts are kept together in this.scramble for checkPassword and also passed
	 * separately to the packet builder.
	 */
	public byte[] buildScramble(int sequence, int connectionId, boolean ssl, boolean transactions)
			throws Exception
	{
		byte[] scramble1 = MysqlProtocol.createScrambleStart();
		byte[] scramble2 = MysqlProtocol.createScrambleEnd();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(scramble1);
		out.write(scramble2);
		this.scramble = out.toByteArray();

		byte[] handshakePacket = MysqlProtocol.createHandshakePacket((byte)sequence, connectionId, scramble1, scramble2, ssl, transactions);

		this.state = HandshakeStage.SentScramble;
		return handshakePacket;
	}

	public byte[] handleAuthentication(byte[] packet, ServerSettings settings, ClientChannel channel, StorageManager storageManager)
	{
		PacketReader reader = new PacketReader(packet);
		byte sequence = 0;
		try
		{
			reader.readHeader();
			sequence = (byte)reader.readByte();
			this.handshakeInfo.capabilities = reader.readInt();

			long maxPacketSize = reader.readInt();
			// A reported maximum of zero or less falls back to AbstractSession.MAX_PACKET_SIZE.
			if (maxPacketSize <= 0L)
				maxPacketSize = AbstractSession.MAX_PACKET_SIZE;
			settings.setValue(ServerSettings.MAX_ALLOWED_PACKET, "" + maxPacketSize);

			CharsetInfo charset = CharsetInfo.forId(reader.readByte());
			// An unknown charset id ends the login before any charset setting is written.
			if (charset == null) {
				return PacketWriter.encode(Packet.nextSequence(sequence), ErrorPacket.GENERAL_ERROR.withMessage("The Charset {0} is not supported"), CharsetInfo.DEFAULT_CHARSET);
			}
			settings.setValue(ServerSettings.CHARACTER_SET_CLIENT, charset.getCharsetName());
			settings.setValue(ServerSettings.CHARACTER_SET_RESULTS, charset.getCharsetName());

			// A packet that ends after the 23 skipped bytes, with capability bit 0x800 set on an
			// idle channel, starts SSL and returns null instead of a reply.
			reader.readBytes(23);
			if ((!reader.hasMoreData()) && ((this.handshakeInfo.capabilities & 	0x800) > 0)&& (channel.getState() == ChannelState.IDLE_STATE))
			{
				channel.startSsl();
				return null;
			}

			this.handshakeInfo.userName = MysqlProtocol.readString(reader, charset.getEncoding(), charset.getMaxLength());
			byte[] authResponse = reader.readBytes((int)MysqlProtocol.readLength(reader));

			String databaseName = null;
			if (reader.hasMoreData()) {
				databaseName = MysqlProtocol.readString(reader, charset.getEncoding(), charset.getMaxLength());
			}
			// If the string after the auth response is an auth plugin name, it is stored as such
			// and not used as a database name.
			if (MysqlProtocol.isAuthPluginName(databaseName)) {
				this.handshakeInfo.authPluginName = databaseName;
				databaseName = null;
			}
			String pluginData = null;
			if ((authResponse != null) && (this.handshakeInfo.authPluginName != null) && (StringUtil.equalsIgnoreCase(MysqlProtocol.PASSWORD_PLUGIN_NAME, this.handshakeInfo.authPluginName))) {
				pluginData = MysqlProtocol.readString(reader, charset.getEncoding(), charset.getMaxLength());
			}
			// checkPassword has already logged the reason for a failure.
			if (!checkPassword(this.handshakeInfo.userName, pluginData, authResponse, this.scramble)) {
				ErrorPacket error = ErrorPacket.ACCESS_DENIED.withMessage(ErrorFactory.formatMessage("Access denied for user '{0}'@'{1}'.{2}", new Object[] { this.handshakeInfo.userName, this.host + ":" + this.port, "Invalid username or password." }));

				return PacketWriter.encode(Packet.nextSequence(sequence), error, CharsetInfo.DEFAULT_CHARSET);
			}
			// A storage manager, when present, can still refuse a user whose password matched.
			if (storageManager != null)
				try {
					storageManager.checkUser(this.handshakeInfo.userName);
				} catch (Exception e) {
					ErrorPacket error = ErrorPacket.ACCESS_DENIED.withMessage(ErrorFactory.formatMessage("Access denied for user '{0}'@'{1}'.{2}", new Object[] { this.handshakeInfo.userName, this.host + ":" + this.port, ExceptionUtils.getMessage(e) }));

					return PacketWriter.encode(Packet.nextSequence(sequence), error, CharsetInfo.DEFAULT_CHARSET);
				}

			String database;
			// The database is the string after the auth response unless that string was a plugin
			// name; then a following string is read instead. An empty name skips the privilege
			// check.
			if ((databaseName != null) || (reader.hasMoreData())) {
				if (databaseName != null)
					database = databaseName;
				else {
					database = MysqlProtocol.readString(reader, charset.getEncoding(), charset.getMaxLength());
				}
				if ((database != null) && (database.length() > 0)) {
					AccessChecker checker = new PrivilegeChecker(this.userStore.findDatabase(database));
					try
					{
						// Without the USE privilege the login is refused. Any exception from the
						// lookup or the check becomes a general error carrying its message.
						if (!checker.hasPrivilege(this.handshakeInfo.userName, AccessChecker.USE)) {
							String message = ErrorFactory.formatMessage("Access denied for user '{0}'@'{1}'.{2}", new Object[] { this.user.user.getName(), this.user.user.host, "The user does not have the permission." });

							this.listener.onMessage(0, this.remoteAddress, message);
							return PacketWriter.encode(Packet.nextSequence(sequence), ErrorPacket.ACCESS_DENIED.withMessage(message), CharsetInfo.DEFAULT_CHARSET);
						}
						this.user.database = this.userStore.findDatabase(database);
					} catch (Exception e) {
						String message = ExceptionUtils.getMessage(e);
						this.listener.onMessage(0, this.remoteAddress, message);
						return PacketWriter.encode(Packet.nextSequence(sequence), ErrorPacket.GENERAL_ERROR.withMessage(message), CharsetInfo.DEFAULT_CHARSET);
					}
				}
			}
			// Capability bit 0x200 is checked only after the password and database checks pass.
			if ((this.handshakeInfo.capabilities & 0x200) == 0)
			{
				return PacketWriter.encode(Packet.nextSequence(sequence), ErrorPacket.GENERAL_ERROR.withMessage("The protocol version must greater than 4.1."), CharsetInfo.DEFAULT_CHARSET);
			}

			this.state = HandshakeStage.Authenticated;
			return PacketWriter.encode(Packet.nextSequence(sequence), 0, 0, 0, "", false, CharsetInfo.DEFAULT_CHARSET);
		}
		catch (IOException e) {
			this.listener.onMessage(0, this.remoteAddress, "The Charset {0} is not supported"); }
		return PacketWriter.encode(Packet.nextSequence(sequence), ErrorPacket.GENERAL_ERROR.withMessage("The Charset {0} is not supported"), CharsetInfo.DEFAULT_CHARSET);
	}

	public HandshakeStage getState()
	{
		return this.state;
	}

	public SessionUser getUser()
	{
		return this.user;
	}

	/**
	 * Sets this.user to a fresh SessionUser on every call, but fills its user field only when
	 * verification succeeds. A failed account lookup counts as a missing account. Each failure
	 * logs at level 0 and returns false.
	 */
	private boolean checkPassword(String userName, String pluginData, byte[] authResponse, byte[] scramble)
	{
		boolean verified = false;

		SessionUser sessionUser = new SessionUser();
		this.user = sessionUser;
		UserAccount account = null;
		try {
			account = this.userStore.findAccount(userName);
		}
		catch (Exception e) {
			// an account that cannot be loaded is reported as missing below
		}
		if (null == account) {
			this.listener.onMessage(0, this.remoteAddress, ErrorFactory.formatMessage("Access denied for user '{0}'@'{1}'.{2}", new Object[] { userName, this.host + ":" + this.port, ErrorFactory.formatMessage("The user '{0}' doesn't exist.", new Object[] { userName }) }));

			return verified;
		}
		try {
			SimplePasswordHasher hasher = new SimplePasswordHasher(authResponse, scramble, account.getPassword());
			if (hasher.verify()) {
				sessionUser.user = account.clone();
				verified = true;
				this.listener.onMessage(2, this.remoteAddress, ErrorFactory.formatMessage("User {0} connected from {1}:{2}.", new Object[] { userName, this.host, this.port + "" }));
			}
		}
		catch (Exception e) {
			this.listener.onMessage(0, this.remoteAddress, ErrorFactory.formatMessage("Access denied for user '{0}'@'{1}'.{2}", new Object[] { userName, this.host + ":" + this.port, ExceptionUtils.getMessage(e) }));
		}

		return verified;
	}

	private HandshakeStage state = null;
	private byte[] scramble = null;
	private ServerHandshake.HandshakeState handshakeInfo = new ServerHandshake.HandshakeState();

	private SessionUser user = null;

	private MysqlRemoteServer userStore = null;
	protected LogListener listener = null;

	private final String host;

	private final int port;

	private final String remoteAddress;

	class HandshakeState
	{
		public int capabilities;

		public String userName;

		public String authPluginName;

		HandshakeState()
		{
		}
	}
}
