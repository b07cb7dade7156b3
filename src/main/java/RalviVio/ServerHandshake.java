package RalviVio;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * Server side of a MySQL handshake for one client connection.
 */
final class ServerHandshake
{
	public ServerHandshake(String paramString1, int paramInt, String paramString2)
	{
		this.host = paramString1;
		this.port = paramInt;
		this.remoteAddress = paramString2;
	}

	public void setListener(LogListener paramLogListener)
	{
		this.listener = paramLogListener;
	}

	public void setUserStore(MysqlRemoteServer paramMysqlRemoteServer)
	{
		this.userStore = paramMysqlRemoteServer;
	}

	/**
	 * Must run before handleAuthentication, because checkPassword verifies against the scramble
	 * stored here.
	 */
	public byte[] buildScramble(int paramInt1, int paramInt2, boolean paramBoolean1, boolean paramBoolean2)
			throws Exception
	{
		byte[] scramble1 = MysqlProtocol.createScrambleStart();
		byte[] scramble2 = MysqlProtocol.createScrambleEnd();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(scramble1);
		out.write(scramble2);
		// Both scramble halves are kept joined, in the order they are sent.
		this.scramble = out.toByteArray();

		byte[] handshakePacket = MysqlProtocol.createHandshakePacket((byte)paramInt1, paramInt2, scramble1, scramble2, paramBoolean1, paramBoolean2);

		this.state = HandshakeStage.SentScramble;
		return handshakePacket;
	}

	/**
	 * Returns the reply packet for the client's handshake response. Returns null when the client
	 * asked for SSL, in which case the connection must switch to SSL before reading the next
	 * packet.
	 */
	public byte[] handleAuthentication(byte[] paramArrayOfByte, ServerSettings paramServerSettings, ClientChannel paramClientChannel, StorageManager paramStorageManager)
	{
		PacketReader localPacketReader = new PacketReader(paramArrayOfByte);
		// Starts at 0 so an error reply can still be built if reading fails before the sequence
		// byte is read.
		byte b = 0;
		try
		{
			localPacketReader.readHeader();
			b = (byte)localPacketReader.readByte();
			this.handshakeInfo.status = localPacketReader.readInt();

			long l = localPacketReader.readInt();
			// A maximum packet size of zero or less falls back to the session default.
			if (l <= 0L)
				l = AbstractSession.MAX_PACKET_SIZE;
			paramServerSettings.setValue(ServerSettings.MAX_ALLOWED_PACKET, "" + l);

			CharsetInfo localCharsetInfo = CharsetInfo.forId(localPacketReader.readByte());
			if (localCharsetInfo == null) {
				return PacketWriter.encode(Packet.nextSequence(b), ErrorPacket.GENERAL_ERROR.withMessage("The Charset {0} is not supported"), CharsetInfo.DEFAULT_CHARSET);
			}
			paramServerSettings.setValue(ServerSettings.CHARACTER_SET_CLIENT, localCharsetInfo.getCharsetName());
			paramServerSettings.setValue(ServerSettings.CHARACTER_SET_RESULTS, localCharsetInfo.getCharsetName());

			// Skips the 23 reserved bytes of the handshake response.
			localPacketReader.readBytes(23);
			// Capability flag 0x800 on a short, idle-channel packet is an SSL request; the full
			// response follows after SSL starts.
			if ((!localPacketReader.hasMoreData()) && ((this.handshakeInfo.status & 	0x800) > 0)&& (paramClientChannel.getState() == ChannelState.IDLE_STATE))
			{
				paramClientChannel.startSsl();
				return null;
			}

			this.handshakeInfo.userName = MysqlProtocol.readString(localPacketReader, localCharsetInfo.getEncoding(), localCharsetInfo.getMaxLength());
			byte[] authResponse = localPacketReader.readBytes((int)MysqlProtocol.readLength(localPacketReader));

			String str1 = null;
			if (localPacketReader.hasMoreData()) {
				str1 = MysqlProtocol.readString(localPacketReader, localCharsetInfo.getEncoding(), localCharsetInfo.getMaxLength());
			}
			// If the string after the auth response is an auth plugin name, it is stored in
			// hostName and not used as a database name.
			if (MysqlProtocol.isAuthPluginName(str1)) {
				this.handshakeInfo.hostName = str1;
				str1 = null;
			}
			String str2 = null;
			if ((authResponse != null) && (this.handshakeInfo.hostName != null) && (StringUtil.equalsIgnoreCase(MysqlProtocol.PASSWORD_PLUGIN_NAME, this.handshakeInfo.hostName))) {
				str2 = MysqlProtocol.readString(localPacketReader, localCharsetInfo.getEncoding(), localCharsetInfo.getMaxLength());
			}
			// Checks run in this order: password, storage user check, database privilege, then the
			// 4.1 protocol flag. The first failing check decides the error.
			if (!checkPassword(this.handshakeInfo.userName, str2, authResponse, this.scramble)) {
				ErrorPacket localErrorPacket = ErrorPacket.ACCESS_DENIED.withMessage(ErrorFactory.formatMessage("Access denied for user '{0}'@'{1}'.{2}", new Object[] { this.handshakeInfo.userName, new StringBuilder().append(this.host).append(":").append(this.port).toString(), "Invalid username or password." }));

				return PacketWriter.encode(Packet.nextSequence(b), localErrorPacket, CharsetInfo.DEFAULT_CHARSET);
			}
			if (paramStorageManager != null)
				try {
					paramStorageManager.checkUser(this.handshakeInfo.userName);
				} catch (Exception localException) {
					ErrorPacket localErrorPacket = ErrorPacket.ACCESS_DENIED.withMessage(ErrorFactory.formatMessage("Access denied for user '{0}'@'{1}'.{2}", new Object[] { this.handshakeInfo.userName, new StringBuilder().append(this.host).append(":").append(this.port).toString(), ExceptionUtils.getMessage(localException) }));

					return PacketWriter.encode(Packet.nextSequence(b), localErrorPacket, CharsetInfo.DEFAULT_CHARSET);
				}

			String str3;
			// A database name can come from the earlier string or from the next string in the
			// packet; an empty name skips the privilege check.
			if ((str1 != null) || (localPacketReader.hasMoreData())) {
				if (str1 != null)
					str3 = str1;
				else {
					str3 = MysqlProtocol.readString(localPacketReader, localCharsetInfo.getEncoding(), localCharsetInfo.getMaxLength());
				}
				if ((str3 != null) && (str3.length() > 0)) {
					AccessChecker localAccessChecker = new PrivilegeChecker(this.userStore.findDatabase(str3));
					try
					{
						if (!localAccessChecker.hasPrivilege(this.handshakeInfo.userName, 16)) {
							str3 = ErrorFactory.formatMessage("Access denied for user '{0}'@'{1}'.{2}", new Object[] { this.user.user.getName(), this.user.user.host, "The user does not have the permission." });

							this.listener.onMessage(0, this.remoteAddress, str3);
							return PacketWriter.encode(Packet.nextSequence(b), ErrorPacket.ACCESS_DENIED.withMessage(str3), CharsetInfo.DEFAULT_CHARSET);
						}
						this.user.database = this.userStore.findDatabase(str3);
					} catch (Exception localException) {
						str3 = ExceptionUtils.getMessage(localException);
						this.listener.onMessage(0, this.remoteAddress, str3);
						return PacketWriter.encode(Packet.nextSequence(b), ErrorPacket.GENERAL_ERROR.withMessage(str3), CharsetInfo.DEFAULT_CHARSET);
					}
				}
			}
			// Flag 0x200 marks a client that speaks the 4.1 protocol, which is required.
			if ((this.handshakeInfo.status & 0x200) == 0)
			{
				return PacketWriter.encode(Packet.nextSequence(b), ErrorPacket.GENERAL_ERROR.withMessage("The protocol version must greater than 4.1."), CharsetInfo.DEFAULT_CHARSET);
			}

			// The stage changes only on the success path; every error reply leaves it at
			// SentScramble.
			this.state = HandshakeStage.Authenticated;
			return PacketWriter.encode(Packet.nextSequence(b), 0, 0, 0, "", false, CharsetInfo.DEFAULT_CHARSET);
		}
		catch (IOException localIOException) {
			this.listener.onMessage(0, this.remoteAddress, "The Charset {0} is not supported"); }
		return PacketWriter.encode(Packet.nextSequence(b), ErrorPacket.GENERAL_ERROR.withMessage("The Charset {0} is not supported"), CharsetInfo.DEFAULT_CHARSET);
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
	 * Replaces this.user with a new SessionUser on every call; its account is set only when the
	 * password verifies.
	 */
	private boolean checkPassword(String paramString1, String paramString2, byte[] paramArrayOfByte1, byte[] paramArrayOfByte2)
	{
		boolean b = false;

		SessionUser localSessionUser = new SessionUser();
		this.user = localSessionUser;
		UserAccount localUserAccount = null;
		try {
			// A lookup failure is handled the same way as an unknown user.
			localUserAccount = this.userStore.findAccount(paramString1);
		}
		catch (Exception localException) {
			// an account that cannot be loaded is reported as missing below
		}
		if (null == localUserAccount) {
			this.listener.onMessage(0, this.remoteAddress, ErrorFactory.formatMessage("Access denied for user '{0}'@'{1}'.{2}", new Object[] { paramString1, this.host + ":" + this.port, ErrorFactory.formatMessage("The user '{0}' doesn't exist.", new Object[] { paramString1 }) }));

			return b;
		}
		try {
			SimplePasswordHasher localPasswordHasher = new SimplePasswordHasher(paramArrayOfByte1, paramArrayOfByte2, localUserAccount.getPassword());
			if (localPasswordHasher.verify()) {
				// The session keeps a clone of the stored account.
				localSessionUser.user = localUserAccount.clone();
				b = true;
				this.listener.onMessage(2, this.remoteAddress, ErrorFactory.formatMessage("User {0} connected from {1}:{2}.", new Object[] { paramString1, this.host, this.port + "" }));
			}
		}
		catch (Exception localException) {
			this.listener.onMessage(0, this.remoteAddress, ErrorFactory.formatMessage("Access denied for user '{0}'@'{1}'.{2}", new Object[] { paramString1, this.host + ":" + this.port, ExceptionUtils.getMessage(localException) }));
		}

		return b;
	}

	private HandshakeStage state = null;
	private byte[] scramble = null;
	/**
	 * status holds the client's capability flags, and hostName holds the auth plugin name read
	 * from the packet.
	 */
	private ServerHandshake.HandshakeState handshakeInfo = new ServerHandshake.HandshakeState();

	private SessionUser user = null;

	private MysqlRemoteServer userStore = null;
	protected LogListener listener = null;

	private final String host;

	private final int port;

	private final String remoteAddress;

	class HandshakeState
	{
		public int status;

		public String userName;

		public String hostName;

		HandshakeState()
		{
		}
	}
}
