package RalviVio;

import java.net.Socket;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * This class provides the functionality to run the MySQL Remote Server.
 *
 */
public class MysqlRemoteServer extends AbstractServer implements ProtocolHandler {
    public static final int MAX_ROWS = 1000;

    /**
     * Reference to the log listener for this instance.
     */
    private LogListener logListener;

    /**
     * The storage engine registry.
     */
    private StorageEngineRegistry engineRegistry;

    /**
     * A collection of sessions currently connected to the server.
     */
    private Hashtable sessions = new Hashtable();

    /**
     * Value of the InternalDataTrace option, passed on to new sessions.
     */
    private boolean internalDataTrace;

    /**
     * A collection of global settings.
     */
    private ServerSettings settings;

    /**
     * If transactions are enabled.
     */
    private boolean transactionsEnabled;

    /**
     * Value of the EnableGrant option.
     */
    private boolean grantEnabled;

    /**
     * The listener registered to receive events.
     */
    private ServerEventListener eventListener;

    /**
     * The storage manager instance.
     */
    private StorageManager storageManager;

    /**
     * The metadata catalog for the server.
     */
    private AbstractNodeStore catalog = new InMemoryCatalog();

    /**
     * Creates a new server.
     *
     * @param parent The owner object passed to the base server.
     */
    public MysqlRemoteServer(Object parent) {
        // The lock is a static field, so every server instance passes the same object to the base
        // server.
        super(parent, lock);

        // The settings listener does nothing, so changing a setting has no further effect here.
        settings = new ServerSettings(new NoOpSettingListener());
        engineRegistry = new StorageEngineRegistry();
        // resolveEngine connects every system database through the engine registered under this
        // name, so the name must stay in step with it.
        engineRegistry.register("MySQL_InnoDB", new InnoDbEngine(catalog));

        // Both entries are SystemDatabase nodes, which dropDatabase refuses to remove, so they
        // stay in the catalog for the life of the server.
        catalog.putNode(new SystemDatabase());
        catalog.putNode(new SystemDatabase("mysql"));
    }

    /**
     * Sets the storage manager.
     *
     * @param sm The storage manager instance.
     */
    public void setStorageManager(StorageManager sm) {
        storageManager = sm;
    }

    /**
     * Sets the event listener.
     *
     * @param eventListener The event listener to register.
     */
    @Override
    public void setEventListener(ServerEventListener eventListener) {
        this.eventListener = eventListener;
    }

    /**
     * Returns the protocol name.
     *
     * @return The protocol name as text.
     */
    @Override
    public String getProtocolName() {
        return protocolName;
    }

    /**
     * Delegates to the base server.
     */
    @Override
    public void reset() {
        resetServer();
    }

    /**
     * Starts listening and, on the first call only, prepares the storage manager.
     *
     * @throws Exception Error starting the server.
     */
    @Override
    public void start()
        throws Exception {
        // Only the first call after construction or after stop does anything. stop clears the
        // flag, so a later start runs load, open and initialize again.
        if (!started) {
            setListening(true);

            // Without a storage manager the server only starts listening.
            if (storageManager != null) {
                storageManager.load();

                storageManager.open();

                storageManager.initialize();
            }

            started = true;
        }
    }

    /**
     * Closes all sessions and stops the server.
     */
    @Override
    public void stop() {
        // Each session is taken out of the map before it is closed. Only createSession adds to
        // this map, and it only stores AbstractSession values, so the cast holds.
        for (Enumeration e = sessions.keys(); e.hasMoreElements(); ) {
            String sessionKey = (String)e.nextElement();

            ((AbstractSession)sessions.remove(sessionKey)).close();
        }

        // Engines are closed only after every session has been closed.
        engineRegistry.closeAll();

        super.stop();

        // Cleared so that a later start prepares the storage manager again.
        started = false;
    }

    /**
     * Registers a storage engine under the given name.
     *
     * @param name     The name of the engine.
     * @param engine   The engine to register.
     */
    @Override
    public void registerEngine(String name, StorageEngine engine) {
        engineRegistry.register(name, engine);
    }

    /**
     * Sets the keep alive time.
     *
     * @param milliseconds The time to set.
     *
     * @throws ApiException Error setting the time span.
     */
    @Override
    public void setKeepAliveTime(int milliseconds)
        throws ApiException {
        super.setKeepAliveTime(milliseconds);
    }

    /**
     * Sets the keep alive interval.
     *
     * @param milliseconds The interval to set.
     *
     * @throws ApiException Error setting the time span.
     */
    @Override
    public void setKeepAliveInterval(int milliseconds)
        throws ApiException {
        super.setKeepAliveInterval(milliseconds);
    }

    /**
     * Indicates whether to send keep alive packets or not on open connections.
     *
     * @param enabled    If true, keep alive packets are sent, otherwise they are not.
     *
     * @throws ApiException Error enabling or disabling keep alive.
     */
    @Override
    public void setKeepAlive(boolean enabled)
        throws ApiException {
        super.setKeepAlive(enabled);
    }

    /**
     * Registers the specified log listener to receive log information.
     *
     * @param listener The log listener to register.
     */
    @Override
    public void setLogListener(LogListener listener)
        throws Exception {
        // createSession passes this listener to every session it creates afterwards. Sessions that
        // already exist keep the listener they were given.
        this.logListener = listener;

        engineRegistry.setLogListener(listener);
    }

    /**
     * Indicates if the connection specified by the key is connected.
     *
     * @param connectionID The ID of the connection to test.
     *
     * @return The connection's state, or false if the connection is not found.
     */
    @Override
    public boolean isConnected(String connectionID) {
        // Returns false when no connection is registered under the ID.
        ClientConnection conn = getConnections().get(connectionID);

        return ((conn == null) ? false : conn.isConnected());
    }

    /**
     * Close a connection specified by the connection key.
     *
     * @param connectionID The connection key.
     *
     * @throws Exception Error closing the connection.
     */
    @Override
    public void disconnect(String connectionID)
        throws Exception {
        super.closeConnection(connectionID);
    }

    /**
     * Indicates the credentials of the connection specified.
     *
     * @param connectionID The connection key.
     *
     * @return Credentials associated with the connection, or null if the key is empty or the connection is not found.
     */
    @Override
    public Credentials getCredentials(String connectionID) {
        // A null or empty ID returns null without looking up any connection.
        if ((connectionID == null) || (connectionID.length() == 0)) {
            return null;
        }

        ClientConnection conn = getConnections().get(connectionID);

        if (conn != null) {
            // Each call returns a new Credentials object built from the connection's current user
            // and password.
            return new Credentials(conn.getUser(), conn.getPassword());
        }

        return null;
    }

    /**
     * Adds an account with the credentials specified.
     *
     * @param username The username of the account.
     * @param password The password of the account on plain text format.
     *
     * @throws Exception Error adding the user account.
     */
    @Override
    public void addUser(String username, String password)
        throws Exception {
        // Only the hashed password is stored. The account is always created for the host
        // "localhost".
        PasswordHasher hasher = new SimplePasswordHasher();

        UserAccount acct = new UserAccount("localhost", username, hasher.hash(password));

        catalog.putNode(acct);
    }

    /**
     * Adds a database entry and registers it with the INFORMATION_SCHEMA handler.
     *
     * @param dbName The name of the database entry.
     *
     * @throws Exception Error adding the database entry.
     */
    @Override
    public void addDatabase(String dbName, String owner, String settingsText)
        throws Exception {
        // Null and empty names are rejected before the catalog is searched.
        if ((dbName == null) || (dbName.length() == 0)) {
            throw new ApiException(
                ErrorFactory.formatMessage("The database name cannot be empty."));
        }

        // findDatabase searches every catalog node, so a name already used by a system database or
        // any other node is also rejected.
        CatalogEntry existing = findDatabase(dbName);

        if (existing != null) {
            throw new ApiException(ErrorFactory.formatMessage("The database '{0}' already exists.",
                new Object[] {dbName}));
        }

        DatabaseEntry dbEntry = new DatabaseEntry(dbName, settingsText, owner);

        // The entry is stored in the catalog before it is registered with the INFORMATION_SCHEMA
        // handler.
        catalog.putNode(dbEntry);

        // resolveEngine returns null unless the node is a database entry or a system database. In
        // that case the new schema is not registered with any handler.
        MySqlHandler mysqlHandler = (MySqlHandler)resolveEngine(catalog.getNode("INFORMATION_SCHEMA"));

        if (mysqlHandler != null) {
            mysqlHandler.addSchemaHandler(dbName, resolveEngine(dbEntry));
        }
    }

    /**
     * Sets a value on the catalog itself, or on the named catalog entry when storeName is given.
     *
     * @param storeName The name of the entry, or null for the catalog itself.
     * @param name The name of the value.
     * @param value The value to set.
     */
    @Override
    public void setAttribute(String storeName, String name, int value)
        throws Exception {
        // A null storeName sets the value on the catalog itself instead of on a named entry.
        if (null == storeName) {
            catalog.setPropertyValue(name, value);
        } else {
            catalog.setNodeAttribute(storeName, name, value);
        }
    }

    /**
     * Registers an SSL certificate to the server.
     *
     * @param cert The certificate to register.
     *
     * @throws Exception Error registering the certificate.
     */
    @Override
    public void registerCertificate(Object cert)
        throws Exception {
        super.setSSLCert((ServerCertificate)cert);
    }

    /**
     * Sets the listening port number for this server.
     *
     * @param port The listening port to set.
     *
     * @exception Exception Setting to this port has failed.
     */
    @Override
    public void setPort(int port)
        throws Exception {
        setListeningPort(port);
    }

    /**
     * Indicates whether transactions have been enabled in the system.
     *
     * @return If true, the transactions have been enabled.
     */
    public boolean isTransactionsEnabled() {
        return transactionsEnabled;
    }

    /**
     * Returns the settings for this server.
     *
     * @return The settings.
     */
    public ServerSettings getSettings() {
        return settings;
    }

    /**
     * Modifies a configuration parameter of this MySQL Remote Server. Names that are neither known
     * parameters nor settings are passed on as an option.
     *
     * @param name The name of the parameter to set.
     * @param value The value of the parameter to set.
     *
     * @throws Exception Error setting the configuration parameter.
     */
    @Override
    public void setParameter(String name, Object value)
        throws Exception {
        // Names are matched without regard to case and in this order. A known parameter name is
        // therefore never passed to the settings. Each branch casts the value to the type it
        // needs, so a value of any other type throws ClassCastException.
        if (StringUtil.equalsIgnoreCase("ListeningPort", name)) {
            setListeningPort(((Integer)value).intValue());
        } else if (StringUtil.equalsIgnoreCase("SSLCert", name)) {
            setSSLCert((ServerCertificate)value);
        } else if (StringUtil.equalsIgnoreCase("SSLAuthenticateClients", name)) {
            setSSLAuthenticateClients(((Boolean)value).booleanValue());
        } else if (StringUtil.equalsIgnoreCase("KeepAlive", name)) {
            setKeepAlive(((Boolean)value).booleanValue());
        } else if (StringUtil.equalsIgnoreCase("KeepAliveTime", name)) {
            setKeepAliveTime(((Integer)value).intValue());
        } else if (StringUtil.equalsIgnoreCase("KeepAliveInterval", name)) {
            setKeepAliveInterval(((Integer)value).intValue());
        } else if (StringUtil.equalsIgnoreCase("MaxConnections", name)) {
            setMaxConnections(((Integer)value).intValue());
        } else if (settings.contains(name)) {
            // Setting values must be strings.
            settings.setValue(name, (String)value);
        } else {
            // Anything else reaches config as "name=value", where a null value becomes the text
            // "null". The result of config is discarded.
            config(new ServerOption(name + "=" + value));
        }
    }

    /**
     * Throws unless the license type is PRO, ENT, SRRF or 1SRV.
     *
     * @param module The license type.
     * @param errorMessageKey The text inserted into the error message.
     *
     * @throws Exception The license type does not allow this feature.
     */
    @Override
    public void checkLicense(String module, String errorMessageKey)
        throws Exception {
        // The comparison is case sensitive. A null module matches none of the four types and
        // throws.
        if (!"PRO".equals(module) && !"ENT".equals(module) && !"SRRF".equals(module) && !"1SRV".equals(module)) {
            throw new FunctionException("checkLicense",
                ErrorFactory.formatMessage(
                    "The MySQL Remoting feature is only available with a server license of the {0}.",
                    new Object[] {errorMessageKey}));
        }
    }

    /**
     * Removes a database. Unknown names and system databases are ignored.
     *
     * @param dbName The name of the database to remove.
     *
     * @throws Exception Error removing the database.
     */
    public void dropDatabase(String dbName)
        throws Exception {
        // Unknown names are ignored.
        CatalogEntry entry = catalog.getNode(dbName);

        if (null == entry) {
            return;
        }

        // System databases are never dropped.
        if (entry instanceof SystemDatabase) {
            return;
        }

        // The entry is deleted from the catalog before its handler is removed from
        // INFORMATION_SCHEMA.
        catalog.deleteNode(dbName);

        MySqlHandler mysqlHandler = (MySqlHandler)resolveEngine(catalog.getNode("INFORMATION_SCHEMA"));

        if (mysqlHandler != null) {
            mysqlHandler.removeSchemaHandler(dbName);
        }
    }

    /**
     * Removes the catalog property with the given name, if present.
     *
     * @param name The name of the entry.
     */
    public void dropEntry(String name)
        throws Exception {
        // Checking first makes dropping a missing name do nothing.
        if (catalog.getProperty(name) != null) {
            catalog.deleteProperty(name);
        }
    }

    /**
     * Reads or sets a configuration option. Options not handled here are passed to the settings or the base server.
     *
     * @param option The option to query or set.
     *
     * @return The current value for a query, otherwise an empty string.
     */
    @Override
    protected String config(ServerOption option) {
        // A query returns the current value as "true" or "false". Setting an option returns an
        // empty string.
        if (option.hasName("InternalDataTrace")) {
            if (option.isQuery()) {
                return (internalDataTrace + "");
            }

            internalDataTrace = option.getBooleanValue();
        } else if (option.hasName("EnableTransactions")) {
            if (option.isQuery()) {
                return (transactionsEnabled + "");
            }

            transactionsEnabled = option.getBooleanValue();
        } else if (option.hasName("RequireSSL")) {
            if (option.isQuery()) {
                // A query reports whether a certificate is currently set.
                return (super.getSSLCert() != null) + "";
            }

            // Setting it to false clears the certificate; true keeps the one registered.
            if (!option.getBooleanValue()) {
                setSSLCert(null);
            }
        } else if (option.hasName("EnableGrant")) {
            if (option.isQuery()) {
                return (grantEnabled + "");
            }

            grantEnabled = option.getBooleanValue();
        } else if (settings.contains(option.getName())) {
            settings.setValue(option.getName(), option.getValue());
        } else {
            // The base server's result is returned unchanged.
            return super.config(option);
        }

        return "";
    }

    /**
     * Sets a global setting when the name is not empty.
     *
     * @param name The name of the setting to set.
     * @param value The value of the setting to set.
     */
    private void setSetting(String name, String value) {
        if ((name != null) && (name.length() > 0)) {
            settings.setValue(name, value);
        }
    }

    /**
     * Finds the catalog entry with the given name.
     *
     * @param dbName The name of the database to locate.
     *
     * @return The entry located, or null if not found.
     */
    public CatalogEntry findDatabase(String dbName) {
        return catalog.getNode(dbName);
    }

    /**
     * Lists all the databases currently in the system.
     *
     * @return An array of database entry names.
     *
     * @throws Exception Error listing databases.
     */
    public String[] listDatabases()
        throws Exception {
        return catalog.listNodeNames();
    }

    /**
     * Lists the names of all the catalog properties.
     *
     * @return An array of the property names.
     */
    public String[] listSchemas()
        throws Exception {
        return catalog.listPropertyNames();
    }

    /**
     * Retrieves a user account by the key specified.
     *
     * @param key The key of the account.
     *
     * @return The account located, or null if none was found.
     */
    public UserAccount findAccount(String key)
        throws Exception {
        return ((UserAccount)catalog.getProperty(key));
    }

    /**
     * Opens a backend connection for a database entry or a system database; returns null for other entries.
     */
    BackendConnection resolveEngine(CatalogEntry entry)
        throws Exception {
        // A database entry connects with its own engine name and connection string. Each call
        // opens a new connection through the registry.
        if (entry instanceof DatabaseEntry) {
            DatabaseEntry dbEntry = (DatabaseEntry)entry;
            return engineRegistry.connect(dbEntry.engineName, dbEntry.connectionString, protocolName);
        } else if (entry instanceof SystemDatabase) {
            // Every system database, whatever its name, connects to INFORMATION_SCHEMA through the
            // InnoDB engine.
            return engineRegistry.connect("MySQL_InnoDB",
                "database=INFORMATION_SCHEMA", protocolName);
        }

        return null;
    }

    /**
     * Creates a new session for a MySQL Remote connection.
     *
     * @param socket The socket associated with the connection.
     * @param key    The unique channel key.
     *
     * @return The session.
     */
    @Override
    protected BaseConnection createSession(Socket socket, String key) {
        // The session receives the log listener that is set when it is created.
        AbstractSession session = new MysqlCommandHandler(this, socket, key, logListener);
        SessionContext sessionContext = new SessionContext();
        // SSL is enabled per session according to whether a certificate is set when the session is
        // created.
        sessionContext.sslEnabled = (super.getSSLCert() != null);
        sessionContext.internalDataTrace = internalDataTrace;
        sessionContext.transactionsEnabled = transactionsEnabled;
        sessionContext.grantEnabled = grantEnabled;
        // The settings are cloned for each session. The storage manager and the catalog are the
        // server's own instances.
        sessionContext.settings = settings.clone();
        sessionContext.storageManager = storageManager;
        sessionContext.catalog = catalog;
        sessionContext.properties = settings.toMap();
        sessionContext.serverVariables = settings;
        sessionContext.transactionLog = transactionsEnabled ? new TransactionLog() : null;

        // All context fields must be filled in before initSession runs.
        session.initSession(sessionContext);

        // Registered under the channel key. fireClosed removes the session under the same ID, and
        // stop removes it too.
        sessions.put(key, session);

        return session;
    }

    /**
     * Notifies the event listener that a connection has been established.
     */
    @Override
    protected void fireConnected(String connectionID, int port, String configID) {
        // Events are dropped when no listener is registered. The same applies to every fire method
        // below.
        if (eventListener != null) {
            eventListener.onConnected(connectionID, port, configID);
        }
    }

    /**
     * Notifies the event listener that a connection has been accepted.
     */
    @Override
    protected void fireConnectionAccepted(String connectionID, int port, boolean[] connectionResults) {
        if (eventListener != null) {
            eventListener.onConnectionAccepted(connectionID, port, connectionResults);
        }
    }

    /**
     * Notifies the event listener that a connection has been closed and forgets its session.
     */
    @Override
    protected void fireClosed(String connectionID, int port, String connectionGroupName) {
        if (eventListener != null) {
            eventListener.onClosed(connectionID, port, connectionGroupName);
        }

        // Forgets the session that createSession stored under this ID. Unknown IDs are ignored.
        if (sessions.containsKey(connectionID)) {
            sessions.remove(connectionID);
        }
    }

    /**
     * Notifies the event listener of another event on a connection.
     */
    @Override
    protected void fireConnectionEvent(String connectionInstanceID, int port, String event) {
        if (eventListener != null) {
            eventListener.onConnectionEvent(connectionInstanceID, port, event);
        }
    }

    /**
     * Passes a notification for a connection to the event listener.
     */
    @Override
    public void fireNotification(String connectionInstanceID, int port, String text, String detail) {
        if (eventListener != null) {
            eventListener.onNotification(connectionInstanceID, port, text, detail);
        }
    }

    /**
     * Passes a message to the event listener.
     *
     * @param destination The source or target of the message.
     * @param message The message.
     */
    @Override
    public void fireMessage(Object destination, String message) {
        if (eventListener != null) {
            eventListener.onMessage(destination, message);
        }
    }

    /**
     * Passes incoming data of a connection to the event listener.
     */
    public void fireDataIn(String connectionInstanceID, byte[] data) {
        if (eventListener != null) {
            eventListener.onDataIn(connectionInstanceID, data);
        }
    }

    /**
     * Passes outgoing data of a connection to the event listener.
     */
    public void fireDataOut(String connectionInstanceID, byte[] data) {
        if (eventListener != null) {
            eventListener.onDataOut(connectionInstanceID, data);
        }
    }

    /**
     * A comparator to sort database entries by name; other objects sort first.
     */
    private class DatabaseNameComparator implements Comparator {
        @Override
        public int compare(Object o1, Object o2) {
            if ((o1 == null) || !(o1 instanceof DatabaseEntry)) {
                return -1;
            }

            if ((o2 == null) || !(o2 instanceof DatabaseEntry)) {
                return 1;
            }

            return ((DatabaseEntry)o1).name.compareTo(((DatabaseEntry)o2).name);
        }
    }

    /**
     * Accepts setting changes without acting on them.
     */
    private class NoOpSettingListener implements SettingChangeListener {
        @Override
        public void onSettingChanged(String name, String value) {
        }
    }

    /**
     * The protocol name of this server.
     */
    private static String protocolName = "MYSQL";
    /**
     * Static, so it is created before any constructor runs and is the object passed to the base
     * server.
     */
    private static Object lock = new Object();

    /**
     * True if the server has been started.
     */
    private boolean started;
}
