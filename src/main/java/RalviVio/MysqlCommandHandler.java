/*
 * Turns each decoded client command into protocol reply packets for one connected session.
 * buildRowPacket calls dispatchCommand, which switches on the command code and calls a handler.
 * Each handler returns a packet object or an array of them: OkPacket, EofPacket, ResultSetPacket,
 * FieldsPacket, ErrorPacket, PreparedOkPacket or NoOpPacket. buildRowPacket then encodes these
 * into one byte array with consecutive sequence bytes. Statement handlers check privileges through
 * the session catalog, then run work on a BackendConnection from openConnection while holding that
 * connection's monitor. Prepared statements live in a per-session registry whose long-data chunks
 * are collected by appendParameterData and used up by the next executeStatement.
 */
package RalviVio;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

/**
 * Session type that answers commands. It reads authResult, session, handler and channel, which
 * this class does not declare, and keeps its own prepared-statement registry.
 */
class MysqlCommandHandler
      extends AbstractSession {

   // Private Fields 
   private MysqlRemoteServer server;
   /**
    * Prepared statements of this session alone, keyed by the ids sent back in PreparedOkPacket;
    * each handler gets its own registry and id sequence.
    */
   private PreparedStatementRegistry statements;

   //--------------------------------------------------------------------------------
   /**
    * Initializes the instance.
    */
   public MysqlCommandHandler(MysqlRemoteServer s, Socket so,
         String r, LogListener log) {
      super(s, so, r, log);
      server = s;
      // A new registry starts its counter at 0, so the first statement prepared in a session gets
      // id 1.
      statements = new PreparedStatementRegistry();
   }

   /**
    * Writes the response packet.
    */
   @Override
   protected void writeResponse(String r, byte[] p) {
      // Incoming bytes are reported through the server's fireDataIn; writeResult below uses
      // fireDataOut for the other direction.
      server.fireDataIn(r, p);
   }
   
   /**
    * Writes the event packet.
    */
   @Override
   protected void writeResult(String r, byte[] p) {
      server.fireDataOut(r, p);
   }
   
   /**
    * Picks the database a statement works on. A ShowStatement supplies its own database name; any
    * other statement uses its table qualifier. Failing that, it uses the session's current
    * database, and failing that "INFORMATION_SCHEMA". Callers pass a null statement to get only
    * the fallback. Example: `sales.orders` with schema "sales" gives "sales"; an unqualified table
    * with no current database gives "INFORMATION_SCHEMA".
    */
   private String databaseNameFor(ParsedStatement s) {
     String v = null;
     if (s instanceof ShowStatement)
        v = ((ShowStatement) s).getDatabaseName();
     else if (s != null) {
        QualifiedName q = s.getTable();
        if (q != null) {
           String catalog = q.getCatalog();
           String schema = q.getSchema();
           // Schema is tested before catalog, so when a qualifier carries both, the schema wins.
           if (!StringUtil.isEmpty(schema))
              v = schema;
           else if (!StringUtil.isEmpty(catalog))
              v = catalog;
        }
     }
     // Also reached when the show statement or the qualifier named nothing, so the result is never
     // empty.
     if (StringUtil.isEmpty(v)) {
        if (authResult.database != null)
           v = authResult.database.getName();
        else
           v = "INFORMATION_SCHEMA";
     }
     return v;
   }
   
   //--------------------------------------------------------------------------------
   /**
    * Prepares the row packet.
    */
   @Override
   protected byte[] buildRowPacket(byte p, 
         CommandPacket cp, Charset c) {
      // Runs one command and encodes its results. A lone ErrorPacket is encoded on its own with
      // sequence p. Otherwise every result is written in order, and the sequence advances once per
      // result. The method returns null when nothing was written, for example when the only result
      // is a NoOpPacket.
      Object r = null;
      ErrorPacket error = null;
      PacketOutputStream w = null;
      long j, e;
      ResultSetPacket rsp;
      
      // Execute the command.
      j = System.currentTimeMillis();
      r = dispatchCommand(cp, c);
      // The elapsed milliseconds cover only the dispatch, not the encoding, and are quoted in
      // every log message below.
      e = System.currentTimeMillis() - j;
      // Only an error returned as the whole result takes the short path; errors inside a result
      // array are written together with the other packets.
      if (r instanceof ErrorPacket)
         error = (ErrorPacket) r;        
      
      // Handle the error.
      if (error != null)
         return PacketWriter.encode(p, error, c);
      
      try {
         // Initialize the result array.
         Object[] rows;
         // A single result is wrapped so that one loop serves both cases. executeStatements
         // returns an Object[] when the text held more or fewer than one statement.
         if (r instanceof Object[])
            rows = (Object[]) r;
         else
            rows = new Object[] { r };
         
         // Packets are collected in this stream, and its contents are returned as one array at the
         // end.
         w = new PacketOutputStream(this, channel);
         // The sequence value is held in a one-element array so that writeResultSet, which
         // receives the array, can move it on; the loop then adds one per result.
         byte[] i = new byte[] { p };
         
         // Loop through the results.
         for (int k = 0; k < rows.length; k++) {
            // True for every result but the last. With three results the values are true, true,
            // false, and each encoder receives it.
            boolean mode = (k + 1 < rows.length);
            Object row = rows[k];
            
            // Handle the OK packet.
            if (row instanceof OkPacket) {
               OkPacket pk = (OkPacket) row;
               (w).write(PacketWriter.encode(i[0], 
                    pk.getAffectedRows(), pk.getInsertId(), pk.getStatus(), pk.getMessage(), 
                    mode, c));
               
               // Successful packets are logged at level 2 with a count of 0; only result sets
               // report a real row count.
               if (handler != null) {
                  String m = ErrorFactory.formatMessage(
                     "The {0} successful: {1} results ({2} ms).",
                     new Object[] { "OK Packet", Integer.valueOf(0), e });
                  handler.onMessage(2, getName(), m);
               }
            }
            // Handle the EOF packet.
            else if (row instanceof EofPacket) {
               EofPacket pk = (EofPacket) row;
               (w).write(PacketWriter.encode(i[0], 
                     pk.getWarnings(), pk.getStatus(), mode));
               if (handler != null) {
                  String m = ErrorFactory.formatMessage(
                     "The {0} successful: {1} results ({2} ms).",
                     new Object[] { "EOF Packet", Integer.valueOf(0), e });
                  handler.onMessage(2, getName(), m);                  
               }
            }
            // Handle the result set packet.
            else if (row instanceof ResultSetPacket) {
               rsp = (ResultSetPacket) row;
               // The database name comes from the session fallback (current database or
               // INFORMATION_SCHEMA), not from the result packet.
               String d = databaseNameFor((ParsedStatement) null);
               try {
                  int count = writeResultSet(w, i, d, rsp, mode, c);
                  if (handler != null) {
                     String m = ErrorFactory.formatMessage(
                        "The {0} successful: {1} results ({2} ms).",
                        new Object[] { "Data Result Packet", Integer.valueOf(count), e });
                     handler.onMessage(2, getName(), m);
                  }
               }
               finally {
                  // Each result set is closed once written, even when writeResultSet throws.
                  rsp.close();
               }
            }
            // Handle the fields packet.
            else if (row instanceof FieldsPacket) {
               (w).write(PacketWriter.encode(i[0], 
                     ((FieldsPacket) row), mode, c));
               if (handler != null) {
                  String m = ErrorFactory.formatMessage(
                     "The {0} successful: {1} results ({2} ms).",
                     new Object[] { "Field Result Packet", Integer.valueOf(0), e });
                  handler.onMessage(2, getName(), m);
               }
            }
            // Handle the error packet.
            else if (row instanceof ErrorPacket) {
               (w).write(PacketWriter.encode(i[0], 
                     ((ErrorPacket) row), c));
               if (handler != null) {
                  String m = ErrorFactory.formatMessage(
                     "The {0} successful: {1} results ({2} ms).",
                     new Object[] { "Error Packet", Integer.valueOf(0), e });
                  handler.onMessage(0, getName(), m);
               }
            }
            // Handle the prepared OK packet.
            else if (row instanceof PreparedOkPacket) {
               (w).write(PacketWriter.encode(i[0], 
                     (PreparedOkPacket) row, mode, c));
               if (handler != null) {
                  String m = ErrorFactory.formatMessage(
                     "The {0} successful: {1} results ({2} ms).",
                     new Object[] { "Prepared OK Packet", Integer.valueOf(0), e });
                  handler.onMessage(2, getName(), m);
               }
            }
            // Nothing is written for the no-operation packet.
            else if (row instanceof NoOpPacket) {
            }
            
            // Advanced for every result, including a NoOpPacket that wrote nothing.
            i[0]++;
         }
         
         // An empty stream means no packet was produced, and callers get null instead of a
         // zero-length array.
         if (w.size() == 0)
            return null;
         else
            return w.toByteArray();
      }
      catch (Exception rr) {
         // Any failure while encoding becomes an internal-error packet with the first sequence
         // value p, and the bytes already collected are not returned.
         ErrorPacket ep = ErrorPacket.INTERNAL_ERROR.withMessage(ExceptionUtils.getMessage(rr));
         if (handler != null) 
            handler.onMessage(0, getName(), ep.getMessage());
         return PacketWriter.encode(p, ep, c);
      }
      finally {
         // Also closes a single result set when the loop never reached it, for example when
         // building the output stream failed.
         if (r instanceof ResultSetPacket)
            ((ResultSetPacket) r).close();
      }
   }
   
   /**
    * Maps a command code to its handler and returns that handler's packet object(s). Codes without
    * a case produce a COMMAND_ERROR that names the number. Any exception a handler throws is
    * logged at level 0 and turned into a COMMAND_ERROR, so callers always get an object back and
    * never an exception.
    */
   private Object dispatchCommand(CommandPacket d, Charset c) {
      Object r = null;
      String s;
      int esi, io;
      long pid;
      byte[] b;
      
      // Get the command and message.
      esi = d.getCommand();
      
      try {
         // Codes 0, 11, 15, 16, 20 and 14 are all answered with a bare OK and no other work.
         switch (esi) {
         case 0:
         case 11:
         case 15:
         case 16:
         case 20:
            r = new OkPacket();
            break;
   
         // Code 1 closes the session through nextPacketId and still returns an OK for encoding.
         case 1:
            r = nextPacketId();
            break;
   
         case 2:
            s = d.getText();
            r = changeDatabase(s);
            break;
   
         case 3:
            s = d.getText();
            r = executeStatements(s, null);
            break;
   
         case 4:
            s = d.getText();
            r = describeTable(s);
            break;
   
         case 14:
            r = new OkPacket();
            break;
   
         case 22:
            s = d.getText();
            r = prepareStatement(s);
            break;
   
         case 23:
            pid = d.getStatementId();
            b = d.getData();
            r = executeStatement(pid, b);
            break;
   
         case 24:
            pid = d.getStatementId();
            // The parameter index is narrowed to int before it is range-checked in
            // appendParameterData.
            io = (int) d.getParameterIndex();
            b = d.getData();
            r = appendParameterData(pid, io, b);
            break;
   
         case 25:
            pid = d.getStatementId();
            r = closeStatement(pid);
            break;
   
         case 26:
            pid = d.getStatementId();
            r = resetStatement(pid);
            break;
   
         case 27:
            // Code 27 answers with an EOF carrying zero warnings and zero status.
            r = eofResponse();
            break;
            
         default:
            // The message quotes the numeric code because no command name is looked up here.
            r = ErrorPacket.COMMAND_ERROR.withMessage(
                  ErrorFactory.formatMessage(
                     "The command '{0}' is not supported.",
                     new Object[] { Integer.valueOf(esi) }));
         }
      }
      catch (Exception e) {
         // The message of the exception is both logged and returned to the client.
         if (handler != null) 
            handler.onMessage(0, getName(), ExceptionUtils.getMessage(e));
         r = ErrorPacket.COMMAND_ERROR.withMessage(ExceptionUtils.getMessage(e));
      }
      return r;
   }
   
   
   /**
    * Every backend access goes through this method. The name is looked up in the session catalog,
    * and an unknown name throws "Unknown database", which callers either wrap or let reach
    * dispatchCommand.
    */
   private BackendConnection openConnection(String targetDatabase) throws Exception {
     CatalogEntry c = session.catalog.getNode(targetDatabase);
     if (c != null)
         return server.resolveEngine(c);
     else
        throw new FunctionException("Connection", ErrorFactory.formatMessage(
               "Unknown database '{0}'.", 
               new Object[] {targetDatabase }));
  }

   //--------------------------------------------------------------------------------
   /**
    * Ends the session. 
    */
   private Object nextPacketId()
         throws FunctionException {
      // close() runs before the OK is built, so the OK still goes back through buildRowPacket.
      close();
      return new OkPacket();
   }

   /**
    * Changes the current database.
    */
   private Object changeDatabase(String n)
         throws Exception {
      // Switches the current database only when the user holds the USE privilege on the catalog
      // node. A denial comes back as an ACCESS_DENIED packet rather than an exception and leaves
      // the current database as it was.
      Object r;

      // Check the security.
      PrivilegeChecker pc = null;
      // The node is looked up here for the check and again below for the switch.
      CatalogEntry c = session.catalog.getNode(n);
      pc = new PrivilegeChecker(c);
      if (!pc.hasPrivilege(authResult.user.getName(), AccessChecker.USE)) {
         r = ErrorPacket.ACCESS_DENIED.withMessage(
               ErrorFactory.formatMessage(
               "Access denied for user '{0}'@'{1}'.{2}", 
               new Object[] { authResult.user.getName(), authResult.user.host,
               "The user does not have the permission." }));
         return r;
      }

      // Change the database.
      authResult.database = session.catalog.getNode(n);
      r = new OkPacket(0, 0, 0,
            ErrorFactory.formatMessage("Database Changed."));
      return r;
   }

   /**
    * Executes the SQL statement(s). 
    */
   private Object executeStatements(String t, 
         ParameterList list)
         throws Exception {
      Object r = null;
      // Parses the whole text and handles its statements in order. For each statement it logs it,
      // checks privileges, records it in the transaction log, then picks a handler by statement
      // type. A denied statement returns its error at once, and the results of statements already
      // run are discarded. Example: "SELECT 1; SELECT 2" yields an array of two result packets,
      // while "SELECT 1" yields the bare packet.
      SqlStatement[] statements = SqlStatement.parseAll(t);
      Object[] results = new Object[statements.length];

      // Loop through each statement.
      for (int i = 0; i < statements.length; i++) {
         SqlStatement st = statements[i];
         
         // Write the SQL statement.
         if (handler != null) {
            // Transaction statements are logged as SQL rebuilt by StatementBuilder; every other
            // statement is logged with its original text.
            if (st.getStatement() instanceof CommitStatement
               || st.getStatement() instanceof StartTransactionStatement
               || st.getStatement() instanceof TransactionStatement) {
               StatementBuilder b = StatementBuilder.create();
               String k = b.append(st.getStatement()).toSql();
               handler.onMessage(2,
                  getName(), CommandPacket.getCommandName(3) + ": " + k);
            }
            else {
               // A parse error stored on the statement is logged at level 0 right after the text,
               // but processing still goes on with whatever getStatement returned.
               handler.onMessage(2,
                  getName(), CommandPacket.getCommandName(3) + ": " + st.getText());
            }
            
            // Write the error message.
            if (st.getError() != null)
               handler.onMessage(0, getName(), ExceptionUtils.getMessage(st.getError()));   
         }

         // Execute the statement.
         ParsedStatement stmt = st.getStatement();
         // The privilege needed depends on the statement kind, and it is checked against the
         // database the statement names or the session fallback.
         String ds = databaseNameFor(stmt);
         // Only statements that pass this check reach the transaction log, which records the user,
         // the current database (null if none) and the statement before it runs.
         if (!AccessChecker.forStatement(session.catalog, ds, stmt).hasPrivilege(
               authResult.user.getName(),
               AccessChecker.getRequiredPrivilege(stmt))) {
            r = ErrorPacket.ACCESS_DENIED.withMessage(
               ErrorFactory.formatMessage(
                  "Access denied for user '{0}'@'{1}'.{2}", 
                  new Object[] { authResult.user.getName(),
                  authResult.user.host,
                  "The user does not have the permission." }));
            return r;
         }
            
         // Record the statement.
         if (session.transactionLog != null)
            session.transactionLog.record(authResult.user.getName(), 
               authResult.database == null ? null : authResult.database.getName(), st);
         
         // Execute the query with result.
         if (stmt instanceof SelectQuery)
            r = executeQueryWithResult(st, list);
         
         // Execute the non-query.
         else if (stmt instanceof InsertStatement) {
            // Insert, update and delete all go to executeUpdate, and the count it returns becomes
            // the OK packet's affected-row figure with insert id 0.
            int c = executeUpdate(st, list);
            r = new OkPacket(c, 0, 0, "");
         }
         else if (stmt instanceof UpdateStatement) {
            int c = executeUpdate(st, list);
            r = new OkPacket(c, 0, 0, "");
         }
         else if (stmt instanceof DeleteStatement) {
            int c = executeUpdate(st, list);
            r = new OkPacket(c, 0, 0, "");
         }
         else if (stmt instanceof SetStatement) {
            r = setOption((SetStatement) stmt);
         }
         // Execute query with parameters.
         else if (stmt instanceof ShowDatabasesStatement) {
            // This type is handled by executeWithParameters, which calls a stored procedure named
            // by the statement.
            r = executeWithParameters(st);
         }
         // Execute the show statement.
         else if (stmt instanceof ShowProcessListStatement) {
            // The branch order decides which handler a statement reaches when it matches several
            // of these types.
            r = showProcessList((ShowProcessListStatement) stmt);
         }
         else if (stmt instanceof ShowStatement) {
            r = handleShow(st);
         }
         // Execute set statement.
         else if (stmt instanceof SetVariablesStatement) {
            r = setVariables((SetVariablesStatement) stmt);
         }
         else if (stmt instanceof UseStatement) {
            UseStatement se = (UseStatement) stmt;
            // Answered by reading one variable in the statement's scope through selectVariable;
            // the current database is not changed here.
            r = selectVariable(se.getScope(), se.getVariableName());
         }
         else if (stmt instanceof EmptyStatement) {
            r = emptyResult((EmptyStatement) stmt);
         }
         else if (stmt instanceof PrepareStatement) {
            // This type is routed to changeDatabase with the database name it carries, so it gets
            // the same USE privilege check.
            r = changeDatabase(((PrepareStatement) stmt).getDatabaseName());
         }
         // Execute the transaction statements.
         else if (stmt instanceof StartTransactionStatement) {
            // Start and commit only mark the transaction log, which is skipped when there is none;
            // nothing is sent to the backend.
            if (session.transactionLog != null)
               session.transactionLog.startTransaction();
            r = new OkPacket();
         }
         else if (stmt instanceof CommitStatement) {
            if (session.transactionLog != null)
               session.transactionLog.endTransaction();
            r = new OkPacket();
         }
         else if (stmt instanceof GrantStatement) {
            // Grant and the two transaction types open and at once close a log transaction, then
            // answer OK.
            if (session.transactionLog != null) {
               session.transactionLog.startTransaction();
               session.transactionLog.endTransaction();
            }
            r = new OkPacket();
         }
         else if (stmt instanceof TransactionStatement) {
            if (session.transactionLog != null) {
               session.transactionLog.startTransaction();
               session.transactionLog.endTransaction();
            }
            r = new OkPacket();
         }
         else if (stmt instanceof TransactionControlStatement) {
            if (session.transactionLog != null) {
               session.transactionLog.startTransaction();
               session.transactionLog.endTransaction();
            }
            r = new OkPacket();
         }
         else
            r = new OkPacket();
         // Any type not matched above falls through to a plain OK without execution, and each
         // result keeps the position of its statement.
         results[i] = r;
      }
      
      // With zero parsed statements the empty array is returned; buildRowPacket then writes
      // nothing and yields null.
      if (results.length == 1)
         return r;
      else
         return results;
   }
   
   /**
    * Checks the USE privilege on the current (fallback) database, not on the table's own
    * qualifier, then answers with a FieldsPacket built by describeColumns.
    */
   private Object describeTable(String tableName) throws Exception {
      PrivilegeChecker pc = null;
      
      String d = databaseNameFor((ParsedStatement) null);
      CatalogEntry c = session.catalog.getNode(d);
      pc = new PrivilegeChecker(c);
      if (!pc.hasPrivilege(authResult.user.getName(), AccessChecker.USE)) {
         return ErrorPacket.ACCESS_DENIED.withMessage(
               ErrorFactory.formatMessage(
               "Access denied for user '{0}'@'{1}'.{2}", 
               new Object[] {authResult.user.getName(), authResult.user.host,
               "The user does not have the permission." }));
      } 
      else
         return describeColumns(tableName);
   }
   
   //--------------------------------------------------------------------------------
   /**
    * Prepares the requested SQL statement.
    */
   private Object prepareStatement(String s)
         throws Exception {

      // Parse the statement.
      SqlStatement m;
      try {
         // A statement that does not parse becomes a SYNTAX_ERROR packet quoting the product name
         // and the text, instead of an exception.
         m = SqlStatement.parse(s);
      }
      catch (Exception e) {
         return ErrorPacket.SYNTAX_ERROR.withMessage(
               ErrorFactory.formatMessage(
                  "There is an error in the SQL syntax; check the manual that corresponds to your '{0}' for the right syntax for SQL '{1}'", 
                  new Object[] { SqlErrorMessages.PRODUCT_NAME, s }));
      }
      
      // Check the database.
      PrivilegeChecker pc = null;
      ParsedStatement stmt = m.getStatement();
      // The privilege needed by the statement is checked on the database it names, or on the
      // session fallback.
      String d = databaseNameFor(m.getStatement());
      CatalogEntry c = session.catalog.getNode(d);
      pc = new PrivilegeChecker(c);
      if (!pc.hasPrivilege(authResult.user.getName(), 
            AccessChecker.getRequiredPrivilege(stmt)))
         return ErrorPacket.ACCESS_DENIED.withMessage(
               ErrorFactory.formatMessage(
               "Access denied for user '{0}'@'{1}'.{2}", 
               new Object[] {authResult.user.getName(),
               authResult.user.host,
               "The user does not have the permission." }));

      // Return the prepared packet.
      int p = getResultMaxBytes();
      // The maximum result length in bytes becomes the length of every column and parameter
      // descriptor in the registered entry.
      PreparedStatementInfo pi = statements.register(m, p);
      // The long id is narrowed to int; registry ids never exceed 999999, so the value fits.
      return new PreparedOkPacket((int) pi.id, 
            pi.columns, pi.parameters);
   }

   /**
    * Closes the prepared statement. 
    */
   private Object closeStatement(long s)
         throws FunctionException {
      // Removing an unknown id does nothing. The NoOpPacket makes buildRowPacket return null, so
      // no bytes come back for this command.
      statements.remove(s);
      return new NoOpPacket();
   }

   /**
    * Executes the prepared statement. 
    */
   private Object executeStatement(long pid, 
         byte[] p)
         throws Exception {
      // Set member variables.
      PreparedStatementInfo pi;
      // An unknown id throws, and dispatchCommand turns the exception into a COMMAND_ERROR.
      if ((pi = statements.find(pid)) == null)
         throw new FunctionException(
            "Connection", ErrorFactory.formatMessage(
               "No prepared SQL statement."));   

      // Unpack the packet.
      PacketReader r = new PacketReader(p);
      int c = pi.parameters.length;
      Charset cr = getCharset();
      int mb = getCharsetMaxBytes();
      int[] tp = new int[c];
      Object[] dp = new Object[c];
      
      // Loop through the parameters.
      try {
         // Skip the leading header fields.
         r.readByte();
         r.readInt();
         
         if (c > 0) {
            // Bit i % 8 of byte i / 8 marks parameter i as null; for i = 9 that is bit 1 of the
            // second byte.
            byte[] bt = r.readBytes((c + 7) / 8);
            int fl = r.readByte();
            // Type codes follow only when this flag is 1. Otherwise the types of the last
            // execution that sent them are used.
            if (fl == 1) {
               for (int i = 0; i < c; i++)
                  tp[i] = r.readShort() & 0x7FFF;
               // Stored on the entry so a later execution that sends flag 0 reuses these codes.
               pi.types = tp;
            }
            else if (pi.types != null)
               tp = pi.types;
            
            for (int i = 0; i < c; i++) {
               boolean bv = (bt[(i / 8)] & (1 << (i % 8))) > 0;
               // A parameter with collected long data reads nothing from this packet, so its slot
               // is left null here.
               if (pi.longData[i] == null)
                  dp[i] = (bv ? null : TypeMapper.readValue(tp[i], r, cr));
            }
         }
         
         // Long data is merged only for the type codes 15, 253 and 254. For those the parameter
         // becomes the chunks decoded with the charset's maximum bytes per character; under any
         // other code the collected bytes are not used.
         for (int i = 0; i < c; i++) {
            byte[] d = (byte[]) pi.longData[i];
            if (d != null) {
               int type = tp[i];
               if ((type == 15)
                 || (type == 253)
                 || (type == 254)) {
                  Object o = dp[i];
                  StringBuilder v = new StringBuilder();
                  if (o != null)
                     v.append((String) o);
                  v.append(CharsetInfo.decode(d, mb));
                  dp[i] = v.toString();
               }
            }
         }
      }
      catch (IOException e) {
         // Read failures, for example a payload shorter than the parameter count needs, become a
         // FunctionException that dispatchCommand reports.
         throw new FunctionException(
               "Connection", ExceptionUtils.getMessage(
               e));
      }
      // The long data is used by this execution alone.
      pi.longData = new Object[c];

      // Convert the parameters.
      ParameterList v = new ParameterList();
      // Parameters are named by position: "1", "2" and so on, in the order the client sent them.
      for (int i = 0; i < c; i++)
         v.add(new Parameter("" + (i + 1), dp[i]));

      // Return the result.
      ResultSetPacket q = executeQueryWithResult(pi.statement, v);
      
      // Without a query part the reply is an OK carrying the rows' update count; otherwise the
      // result set is marked binary before encoding.
      if (pi.statement.getQuery() == null) {
         return new OkPacket(q.getRows().getUpdateCount(), 0, 0, "");
      }
      else {
        if (q != null)
           q.setBinary(true);
        return q;
      }
   }

   /**
    * Attaches the parameter data. 
    */
   private Object appendParameterData(long pid, 
         int index, byte[] b)
         throws FunctionException {
      // Set member variables.
      PreparedStatementInfo pi;
      // Chunks for one parameter pile up across calls until the next execute or reset. Example:
      // chunks of 3 and then 2 bytes leave a 5-byte array.
      if ((pi = statements.find(pid)) == null)
         throw new FunctionException(
            "Connection", ErrorFactory.formatMessage(
               "No prepared SQL statement."));

      // Append the data.
      if ((index > -1) && (index < pi.parameters.length)
            && (b != null)) {
         // An index outside 0 to parameters.length - 1, or null data, is skipped without error,
         // and the reply is still a NoOpPacket.
         ByteArrayOutputStream os = new ByteArrayOutputStream();
         try {
            byte[] old = (byte[]) pi.longData[index];
            try {
               if (old != null)
                  os.write(old);
               os.write(b);
            }
            catch (IOException e) {
               throw new FunctionException("Connection",
                     ExceptionUtils.getMessage(e));
            }
            // A new array replaces the slot, holding the old bytes followed by the new chunk.
            pi.longData[index] = os.toByteArray();
         }
         finally {
            try {
               os.close();
            }
            catch (IOException e) {
               // Ignored 
            }
         }
      }

      // Return the result.
      return new NoOpPacket();
   }

   /**
    * Resets the current prepared statement.
    */
   private Object resetStatement(long s)
         throws FunctionException {
      //Set member variables.
      PreparedStatementInfo pi;
      // Reset discards collected long data, but keeps the statement and any stored type codes, and
      // answers with an OK.
      if ((pi = statements.find(s)) == null)
         throw new FunctionException("Connection",
               ErrorFactory.formatMessage("No prepared SQL statement."));

      // Reset the parameters.
      pi.longData = new Object[pi.parameters.length];

      // Return the result.
      return new OkPacket();
   }

   /**
    * Returns the end of file response.
    */
   private Object eofResponse()
         throws FunctionException {
      // Return the result.
      return new EofPacket(0, 0);
   }

   private Object setOption(SetStatement s) {
      // Every SetStatement of this type is accepted with an OK, and no setting changes.
      return new OkPacket();
   }

   private Object showProcessList(ShowProcessListStatement s)
         throws Exception {
      // Answers with the rows listColumns gives for the table the statement names, under the
      // non-full column set.
      ColumnInfo[] ca = ColumnSets.forColumns(false);
      String d = databaseNameFor(s);
      Vector rows = listColumns(d, s.getName());
      return new ResultSetPacket(d, ca, rows);
   }

   private ResultSetPacket handleShow(SqlStatement m)
         throws Exception {
      ShowStatement s = (ShowStatement) m.getStatement();
      String d = databaseNameFor(s);
      ResultSetPacket r = null;
      
      // Each show type code maps to one builder. Codes not listed throw with the statement text,
      // which dispatchCommand reports as a COMMAND_ERROR. The database d is worked out once from
      // the statement and passed to the builders that take it.
      switch (s.getShowType())  {
      case 2:
         r = showCharacterSets(s.getCriteria());
         break;

      case 3:
         r = showCollations(s.getCriteria());
         break;

      case 4:
         r = showIndexes(d, s.getModifier(), 
            s.getName());
         break;

      case 8:
         r = showCreateTable(s.getName());
         break;

      case 10:
         r = showDatabases();
         break;

      case 15:
         r = showMasterStatus(s.getCriteria());
         break;

      case 17:
         r = showStatus(d, s.getName());
         break;

      case 25:
         r = showEmptyStatus(d, s.getCriteria());
         break;

      case 31:
         r = showFunctionStatus(s.getCriteria());
         break;

      case 32:
         r = showTableStatus(d, s.getModifier(), 
            s.getCriteria());
         break;

      case 33:
         r = showTables(d, s.getModifier(), 
            s.getCriteria());
         break;

      case 34:
         r = showWarnings(s.getName(), s.getCriteria());
         break;

      case 35:
         r = showVariables(s.getModifier(), 
            s.getCriteria());
         break;

      case 36:
         r = showEmptyResult();
         break;

      case 38:
         r = showProcedureStatus();
         break;

      default:
         throw new FunctionException("Connection",
               ErrorFactory.formatMessage(
                  "The SQL statement '{0}' is not supported.",
                  new Object[] { m.getText() }));
      }
      return r;
   }

   /**
    * Lists character sets. The names of all known charsets are filtered by the criteria, and each
    * surviving name is looked up again; a name that no longer resolves is skipped. Numeric fields
    * are stored as strings.
    */
   private ResultSetPacket showCharacterSets(Criteria ce) throws FunctionException {
      // Convert the column set.
      ColumnInfo[] ca = ColumnSets.CHARSET_COLUMNS;

      // Convert the character set.
      String[] cs = new String[CharsetInfo.ALL.length];
      for (int i = 0; i < CharsetInfo.ALL.length; i++)
         cs[i] = CharsetInfo.ALL[i].getCharsetName();

      // Filter the names.
      Vector columns = new Vector();
      // ResultFilter fills columns with the names the criteria accept; a result with no matches is
      // sent with zero rows.
      ResultFilter.filter(cs, ce, columns);

      // Load the rows.
      Vector v = new Vector();
      for (int i = 0; i < columns.size(); i++) {
         CharsetInfo c = CharsetInfo.forName((String) columns.get(i));
         if (c != null) {
            ResultRow rw = new MapResultRow();
            try {
               rw.setValue("CHARSET", c.getCharsetName());
               rw.setValue("DESCRIPTION", c.getDescription());
               rw.setValue("DEFAULT_COLLATION", c.getCollationName() + "");
               rw.setValue("MAXLEN", c.getMaxLength() + "");
               v.add(rw);
            }
            catch (FunctionException fe) {
               // Row errors are rewrapped with the "Connection" source so callers see a single
               // exception type.
               throw new FunctionException("Connection",
                   ExceptionUtils.getMessage(fe));
            }
         }
      }
      return new ResultSetPacket("INFORMATION_SCHEMA", ca, v);
   }

   /**
    * Works like showCharacterSets but keyed by collation name, with flag columns spelled "Yes" or
    * "No".
    */
   private ResultSetPacket showCollations(Criteria ctr)
         throws FunctionException {
      // Convert the column set.
      ColumnInfo[] ca = ColumnSets.COLLATION_COLUMNS;

      // Convert the character set.
      String[] cs = new String[CharsetInfo.ALL.length];
      for (int i = 0; i < CharsetInfo.ALL.length; i++)
         cs[i] = CharsetInfo.ALL[i].getCollationName();

      // Obtain the column list.
      Vector columns = new Vector();
      ResultFilter.filter(cs, ctr, columns);

      // Load the rows.
      Vector v = new Vector();
      for (int i = 0; i < columns.size(); i++) {
         CharsetInfo c = 
            CharsetInfo.forCollation((String) columns.get(i));
         if (c != null) {
            ResultRow rw = new MapResultRow();
            try {
               rw.setValue("COLLATION", c.getCollationName());
               rw.setValue("CHARSET", c.getCharsetName());
               rw.setValue("ID", c.getId() + "");
               rw.setValue("DEFAULT", (c.isDefault() ? "Yes" : "No"));
               rw.setValue("COMPILED", (c.isCompiled() ? "Yes" : "No"));
               rw.setValue("SORTLEN", c.getSortLength() + "");
               v.add(rw);
            }
            catch (FunctionException fe) {
               throw new FunctionException(
                     "Connection", ExceptionUtils.getMessage(
                     fe));
            }
         }
      }
      return new ResultSetPacket("INFORMATION_SCHEMA", ca, v);
   }

   private ResultSetPacket showIndexes(String d, String tt, String t)
         throws Exception {
      // A modifier of "FULL" in any case selects the full column set; a null modifier selects the
      // short one.
      boolean fp = false;
      if (tt != null)
         fp = tt.equalsIgnoreCase("FULL");

      ColumnInfo[] ca = ColumnSets.forColumns(fp);
      BackendConnection cc = openConnection(d);
      FieldDescription[] pk = null;
      try {
         synchronized (cc) {
            // Columns are fetched by table name alone (catalog and schema null), and the
            // connection's monitor is held during the call.
            pk = cc.getColumns(null, null, t);
         }
      }
      catch (Exception e) {
         throw new FunctionException(
               "Connection", ExceptionUtils.getMessage(
               e));
      }

      Vector v = new Vector();
      // Every column of the table becomes a row, not only key columns. KEY is "PRI" for
      // primary-key columns and empty for the rest, and EXTRA is "auto_increment" or empty.
      for (FieldDescription i : pk) {
         
         MapResultRow row = new MapResultRow();
         row.setValue("FIELD", i.getName());
         // formatType receives a new two-element scratch array on each call.
         row.setValue("TYPE", TypeMapper.formatType(i.getDataType(), new int[2]));
         row.setValue("NULL", i.isNullable() ? "YES" : "NO");
         row.setValue("KEY", i.isPrimaryKey() ? "PRI" : "");
         row.setValue("DEFAULT", null);

         String extra = "";
         if (i.isAutoIncrement())
            extra += "auto_increment";
         row.setValue("EXTRA", extra);
         row.setValue("PRIVILEGES", "select,insert,update,references");
         row.setValue("COMMENT", "");
         v.add(row);
      }

      return new ResultSetPacket(d, ca, v);
   }

   /**
    * Builds CREATE TABLE text from column metadata of the current database and returns it as a
    * single-row result. For key column a and column b the text is "CREATE TABLE `t` (\n  `a`
    * <type> NOT NULL,\n  `b` <type>, \n  PRIMARY KEY(`a`)\n)  DEFAULT CHARSET=utf8".
    */
   private ResultSetPacket showCreateTable(String t) throws Exception {
      // Convert the column set.
      ColumnInfo[] ca = ColumnSets.CREATE_TABLE_COLUMNS;

      String d = databaseNameFor((ParsedStatement) null);
      BackendConnection ccp = openConnection(d);
      FieldDescription[] pk = null;
      try {
         synchronized (ccp) {
            pk = ccp.getColumns(d, null, t);
         }
      }
      catch (Exception e) {
         throw new FunctionException("Connection", ExceptionUtils.getMessage(
               e));
      }

      StringBuilder sql = new StringBuilder();
      sql.append("CREATE TABLE `").append(t).append("` (");
      // The length just after "(" is recorded so that a comma is added before every column
      // definition except the first.
      int header = sql.length();

      StringBuilder pksql = new StringBuilder();
      String term = "\n";
      String indent = "  ";

      for (FieldDescription i : pk) {
         // Convert the information.
         String cc = i.getName();
         int tp = i.getDataType();
         int length = i.getColumnSize();

         boolean pkb = i.isPrimaryKey();
         // Primary-key columns longer than 255 are declared with length 255; all other columns
         // keep their reported size.
         if (pkb && length > 255)
            length = 255;
         String tpn = TypeMapper.getTypeName(tp, length, true);
         String nnv = (i.isNullable() ? "" : "NOT NULL");
         String ddv = "";

         // Add the column definition.
         if (sql.length() > header)
            sql.append(",");
         sql.append(term).append(indent);
         sql.append("`").append(cc).append("`");
         sql.append(" ").append(tpn);
         if (nnv != "")
            sql.append(" ").append(nnv);
         if (ddv != "")
            sql.append(" ").append(ddv);

         // Add the primary key string.
         if (pkb) {
            if (pksql.length() > 0)
               pksql.append(", ");
            pksql.append("`").append(cc).append("`");
         }
      }

      // The PRIMARY KEY clause lists the key columns in the order they were returned, and it is
      // left out when there are none.
      if (pksql.length() > 0)
         sql.append(", ").append(term).append(indent).append(
               "PRIMARY KEY(").append(pksql.toString()).append(")");
      sql.append(term).append(")  DEFAULT CHARSET=utf8");

      ResultRow ri = new MapResultRow();
      ri.setValue("CREATE_TABLE", sql.toString());

      Vector v = new Vector();
      v.add(ri);

      return new ResultSetPacket(d, ca, v);
   }

   /**
    * Lists the databases the catalog reports for this user, one row each, under a single
    * "Database" column.
    */
   private ResultSetPacket showDatabases() throws Exception {
      // Create the value store.
      ColumnInfo[] ca = ColumnSets.forSingleColumn("Database",
            "Database",
            "Database");
      Vector v = new Vector();
      String[] lst = session.catalog.listDatabaseNames(
            authResult.user.getName());
      for (String j : lst) {
         ResultRow rw = new MapResultRow();
         rw.setValue("Database", j);
         v.add(rw);
      }

      return new ResultSetPacket("INFORMATION_SCHEMA",
            ca, v);
   }

   private ResultSetPacket showStatus(String d, String table) throws Exception {
      // Convert the column set.
      ColumnInfo[] ca = ColumnSets.INDEX_COLUMNS;

      // Lists one row per primary-key column, in the order getColumns returns them. Unlike
      // showIndexes, errors from getColumns propagate without being wrapped here.
      BackendConnection ccp = openConnection(d);
      FieldDescription[] pk = null;
      synchronized (ccp) {
         pk = ccp.getColumns(null, null, table);
      }

      int ll = 0;
      Vector v = new Vector();
      for (FieldDescription i : pk) {
         if (i.isPrimaryKey()) {
            ResultRow row = new MapResultRow();
            row.setValue("TABLE", i.getTableName());
            row.setValue("NON_UNIQUE", "0");
            row.setValue("KEY_NAME", i.getName() + "_UNIQUE");
            // The position counts key columns only, so two key columns get "1" and "2" even when
            // other columns sit between them.
            row.setValue("SEQ_IN_INDEX", (++ll) + "");
            row.setValue("COLUMN_NAME", i.getName());
            row.setValue("NULL", "");
            row.setValue("INDEX_TYPE", "BTREE");
            row.setValue("COMMENT", "");
            row.setValue("INDEX_COMMENT", "");
            v.add(row);
         }
      }

      return new ResultSetPacket(d, ca, v);
   }

   private ResultSetPacket showEmptyStatus(String d, Criteria ce)
         throws FunctionException {
      // Convert the column set.
      ColumnInfo[] ca = ColumnSets.STATUS_COLUMNS;
      
      // Load the rows.
      Vector v = new Vector();
      // The reply has the status column set and no rows.
      return new ResultSetPacket(d, ca, v);
   }

   private ResultSetPacket showFunctionStatus(Criteria ce)
         throws FunctionException {
      // Convert the column set.
      ColumnInfo[] ca = ColumnSets.FUNCTION_STATUS_COLUMNS;
   
      // Load the rows.
      Vector v = new Vector();
      // Column headers only; the result carries zero rows.
      return new ResultSetPacket("INFORMATION_SCHEMA",
            ca, v);
   }

   private ResultSetPacket showProcedureStatus()
         throws FunctionException {
      // Convert the column set.
      ColumnInfo[] ca = ColumnSets.PROCEDURE_STATUS_COLUMNS;

      // Load the rows.
      Vector v = new Vector();
      // Column headers only; the result carries zero rows.
      return new ResultSetPacket("INFORMATION_SCHEMA",
            ca, v);
   }

   private ResultSetPacket showMasterStatus(Criteria ce)
         throws FunctionException {
      // Column headers only, labelled with the session fallback database.
      ColumnInfo[] ca = ColumnSets.MASTER_STATUS_COLUMNS;
      Vector v = new Vector();
      
      String d = databaseNameFor((ParsedStatement) null);
      return new ResultSetPacket(d, ca, v);
   }

   private ResultSetPacket showTableStatus(String d, String t, Criteria ce)
         throws Exception {
      // Lists tables first and views second, each kept only when the criteria accept its NAME.
      // ENGINE is always "InnoDB" and COMMENT is empty.
      ColumnInfo[] ca = ColumnSets.TABLE_STATUS_COLUMNS;
      Vector v = new Vector();
      // An empty database argument falls back to the session's current database or
      // INFORMATION_SCHEMA.
      if (StringUtil.isEmpty(d))
         d = databaseNameFor((ParsedStatement) null);

      BackendConnection cc = openConnection(d);
      TableInfo[] ti = null, vi = null;
      synchronized (cc) {
         ti = cc.getTables(null, null);
         vi = cc.getViews(null, null);
      }

      if (ti != null) {
         for (TableInfo i : ti) {
            ResultRow ri = new MapResultRow();
            ri.setValue("NAME", i.getName());
            ri.setValue("ENGINE", "InnoDB");
            ri.setValue("COMMENT", "");
            if (ResultFilter.accepts(ce, ri, "NAME"))
               v.add(ri);
         }
      }
      if (vi != null) {
         for (TableInfo i : vi) {
            ResultRow ri = new MapResultRow();
            ri.setValue("NAME", i.getName());
            ri.setValue("ENGINE", "InnoDB");
            ri.setValue("COMMENT", "");
            if (ResultFilter.accepts(ce, ri, "NAME"))
               v.add(ri);
         }
      }

      return new ResultSetPacket("INFORMATION_SCHEMA", ca, v);
   }

   private ResultSetPacket showTables(String d, 
         String t, Criteria ce) throws Exception {
      boolean fp = false;
      if (t != null)
         fp = t.equalsIgnoreCase("FULL");
      // The header names the database; for d = "shop" it reads "Tables_in_shop".
      String tp = "Tables_in_" + d;

      ColumnInfo[] ca = ColumnSets.forTables(fp, "TableName", tp, tp);
      Vector lst = listTables(d);
      Vector v = new Vector();
      // Rows from listTables are kept when the criteria accept their TableName value.
      for (ResultRow i : (Vector<ResultRow>) lst) {
         if (ResultFilter.accepts(ce, i, "TableName"))
            v.add(i);
      }

      return new ResultSetPacket("INFORMATION_SCHEMA",
            ca, v);
   }

   private ResultSetPacket showWarnings(String wp, Criteria ce)
         throws FunctionException {
      // Convert the column set.
      ColumnInfo[] ca = ColumnSets.INDEX_COLUMNS;
      Vector v = new Vector();
      
      String d = databaseNameFor((ParsedStatement) null);
      return new ResultSetPacket(d, ca, v);
   }

   private ResultSetPacket showVariables(String st, Criteria ctr)
         throws FunctionException {
      // Convert the column set.
      ColumnInfo[] ca = ColumnSets.VARIABLE_COLUMNS;

      // Convert the settings.
      ServerSettings ss = session.getVariables(st);
      // The scope string picks which settings set is listed.
      String[] k = ss.getNames();

      // Load the values.
      Vector columns = new Vector();
      // Names surviving the criteria are listed in the order the filter returns them.
      ResultFilter.filter(k, ctr, columns);

      // Load the rows.
      Vector v = new Vector();
      for (int i = 0; i < columns.size(); i++) {
         String j = (String) columns.get(i);
         String ps = ss.getValue(j);
         // Names with a null value are left out of the result.
         if (ps != null) {
            ResultRow rw = new MapResultRow();
            try {
               rw.setValue("VARIABLE_NAME", j);
               rw.setValue("VALUE", ps);
               v.add(rw);
            }
            catch (FunctionException fe) {
               throw new FunctionException("Connection",
                     ExceptionUtils.getMessage(fe));
            }
         }
      }

      // Return the result.
      return new ResultSetPacket("INFORMATION_SCHEMA",
            ca, v);
   }

   private ResultSetPacket showEmptyResult()
         throws FunctionException {
      // Convert the column set.
      ColumnInfo[] ca = ColumnSets.EMPTY_COLUMNS;
      Vector v = new Vector();
      // Empty database name with the empty column set and no rows.
      return new ResultSetPacket("", ca, v);
   }

   private Object setVariables(SetVariablesStatement s)
         throws FunctionException {
      // Loop through each setting.
      String st, ku, kv;
      // Applies each assignment in order. An unknown variable name throws partway through, and
      // assignments made earlier in the same statement stay applied.
      for (int i = 0; i < s.getCount(); i++) {
         st = s.getScope(i);
         ku = s.getName(i);
         kv = s.getValue(i);
         
         ServerSettings ss = session.getVariables(st);
         // A scope of "@" stores the value without checking that the name exists.
         if ("@".equals(st))
            ss.setValue(ku, kv);
         else if (ku.equalsIgnoreCase("NAMES")) {
            String c = "";
            String d = "";

            // The value is split on '.'; "a.b" sets c to "a", "a" alone sets c to "a", and "x.y.z"
            // leaves c empty. The client, results and connection charsets are all then set to c.
            String[] sc = StringUtil.split(kv, '.');
            if (sc.length == 1)
               c = sc[0];
            else if (sc.length == 2) {
               c = sc[0];
               d = sc[1];
            }

            ss.setValue(ServerSettings.CHARACTER_SET_CLIENT, c);
            ss.setValue(ServerSettings.CHARACTER_SET_RESULTS, c);
            ss.setValue(ServerSettings.CHARACTER_SET_CONNECTION, c);
         }
         else if (ku.equalsIgnoreCase("CHARACTER SET")) {
            // The client and results charsets take the given value, while the connection charset
            // is set to "utf8".
            String c = kv;
            ss.setValue(ServerSettings.CHARACTER_SET_CLIENT, c);
            ss.setValue(ServerSettings.CHARACTER_SET_RESULTS, c);
            ss.setValue(ServerSettings.CHARACTER_SET_CONNECTION, "utf8");
         }
         else if (ku.equalsIgnoreCase("TRANSACTION")) {
            // Transaction settings are accepted without effect.
         }
         else if (!ss.contains(ku)) {
            throw new FunctionException("Connection", 
                  ErrorFactory.formatMessage(
                  "The variable '{0}' cannot be found.", 
                  new Object[] { ku }));
         }
         else
            ss.setValue(ku, kv);
      }

      // Return the result.
      return new OkPacket();
   }

   private ResultSetPacket selectFunction(String useName)
         throws FunctionException {
      ColumnInfo[] ca = null;
      // Answers a built-in function select from session state without a backend call. A null name
      // throws. CONNECTION_ID gets its own column set, and every other name gets one built for
      // that name.
      if (useName == null)
         throw new FunctionException(
            "Connection", ErrorFactory.formatMessage(
            "The function name cannot be null."));
      else if (StringUtil.matches(SystemVariableNames.CONNECTION_ID, 
            useName))
         ca = ColumnSets.CONNECTION_ID_COLUMNS;
      else
         ca = ColumnSets.forFunction(useName);
      
      // Get the variable.
      String ps = null;
      // Names are matched ignoring case. CONNECTION_ID returns the session name, DATABASE without
      // a current database returns the string "NULL", and TIME_ZONE is always "00:00:00".
      if (useName.equalsIgnoreCase(SystemVariableNames.CONNECTION_ID))
         ps = getName();
      else if (useName.equalsIgnoreCase(SystemVariableNames.USER))
         ps = (authResult.user == null ? "" : 
            authResult.user.getName());
      else if (useName.equalsIgnoreCase(SystemVariableNames.DATABASE))
         ps = (authResult.database == null ? "NULL" : authResult.database
               .getName());
      else if (useName.equalsIgnoreCase(SystemVariableNames.TIME_ZONE))
         ps = "00:00:00";
      else if (useName.equalsIgnoreCase(SystemVariableNames.VERSION))
         ps = session.serverVariables.getValue(ServerSettings.VERSION);
      else if (useName.equalsIgnoreCase(SystemVariableNames.LAST_INSERT_ID) 
                || useName.equalsIgnoreCase(SystemVariableNames.IDENTITY))
         ps = session.statusVariables.getValue("last_insert_id");
      else if (useName.equalsIgnoreCase(SystemVariableNames.CURRENT_USER))
         ps = (authResult.user.getName() + "@" + authResult.user.host);

      // A name matched by none of the branches gives a result with headers and no row.
      if (ps != null) {
         ResultRow rw = new MapResultRow();
         try {
            rw.setValue(useName, ps);
         }
         catch (FunctionException fe) {
            throw new FunctionException("Connection", 
                  ExceptionUtils.getMessage(fe));
         }
         // The single row is keyed by the name as the client spelled it.
         return new ResultSetPacket("", ca, rw);
      }
      else 
         return new ResultSetPacket("", ca);
   }

   private ResultSetPacket selectVariable(String st, 
         String k) throws FunctionException {
      // Convert the column set.
      ColumnInfo[] ca = ColumnSets.forVariable(k);

      // Get the value.
      ServerSettings ss = session.getVariables(st);
      // Looks the variable up in the scope's settings; a null value gives a header-only result.
      String v = ss.getValue(k);

      if (v != null) {
         ResultRow ri = new MapResultRow();
         ri.setValue(k, v);
         return new ResultSetPacket("", ca, ri);
      }
      else 
         return new ResultSetPacket("", ca);
   }

   private ResultSetPacket emptyResult(EmptyStatement s)
         throws FunctionException {
      // Return the result.
      ColumnInfo[] ca = ColumnSets.EMPTY_STATEMENT_COLUMNS;
      // Headers only for a statement with no content, so the client still gets a result set.
      return new ResultSetPacket("", ca);
   }

   
   /**
    * Builds a FieldsPacket from the columns of a table in the current database. Each row from
    * listColumns is filtered on ColumnName with no criteria, then turned into a ColumnInfo using
    * the session's maximum result bytes and length.
    */
   public FieldsPacket describeColumns(String t)
         throws Exception {
      ResultRow[] rows;
      
      // Read the columns.
      Vector columns = listColumns(databaseNameFor((ParsedStatement) null), t);
      // The Vector is copied into an array because filterRows takes ResultRow[].
      rows = new ResultRow[columns.size()];
      for (int i = 0; i < columns.size(); i++)
         rows[i] = (ResultRow) columns.get(i);

      int fc = getResultMaxBytes();
      int cc = getResultMaxLength();
      
      // Convert the columns.
      Vector filteredColumns = new Vector();
      ResultFilter.filterRows(rows, "ColumnName", null, filteredColumns);
      ColumnInfo[] cls = new ColumnInfo[filteredColumns.size()];
      for (int j = 0; j < filteredColumns.size(); j++) {
         ResultRow rw = (ResultRow) filteredColumns.get(j);
         cls[j] = ColumnSets.forRow(rw, fc, cc);
      }

      return new FieldsPacket(cls);
   }

   /**
    * Returns table rows then view rows, each with SchemaName, TableName and TABLE_TYPE set to
    * "BASE TABLE" or "VIEW". An empty name returns an empty Vector without opening a connection.
    */
   private Vector listTables(String d) throws Exception {
      Vector v = new Vector();

      if (!StringUtil.isEmpty(d)) {
         BackendConnection cc = openConnection(d);
         TableInfo[] ti = null, vi = null;
         synchronized (cc) {
            ti = cc.getTables(null, null);
            vi = cc.getViews(null, null);
         }

        if (ti != null) {
           for (TableInfo i : ti) {
              ResultRow ri = new MapResultRow();
              ri.setValue("SchemaName", i.getSchema());
              ri.setValue("TableName", i.getName());
              ri.setValue("TABLE_TYPE", "BASE TABLE");
              v.add(ri);
           }
        }
        if (vi != null) {
           for (TableInfo i : vi) {
              ResultRow ri = new MapResultRow();
              ri.setValue("SchemaName", i.getSchema());
              ri.setValue("TableName", i.getName());
              ri.setValue("TABLE_TYPE", "VIEW");
              v.add(ri);
           }
        }
     }

     return v;
  }

   /**
    * An empty database name falls back to the session fallback before the connection is opened.
    */
   private Vector listColumns(String database, String table)
         throws Exception {
      // Verify the parameters.
      if (StringUtil.isEmpty(database))
         database = databaseNameFor((ParsedStatement) null);

      // List the columns.
      BackendConnection ccp = openConnection(database);
      FieldDescription[] pk = null;
      synchronized (ccp) {
         try {
            // The query passes the database name as the catalog and runs under the connection's
            // monitor; failures are rewrapped with the "Connection" source.
            pk = ccp.getColumns(database,
                  null, table);
         }
         catch (Exception e) {
            throw new FunctionException("Connection", 
                  ExceptionUtils.getMessage(e));
         }
      }

     Vector results = new Vector();
     for (FieldDescription i : pk) {
        // Each row carries two sets of keys. The mixed-case ones are read by describeColumns; the
        // upper-case ones match SHOW-style columns. Boolean fields are stored as "true" or
        // "false".
        MapResultRow row = new MapResultRow();
        row.setValue("TableName", i.getTableName());
        row.setValue("ColumnName", i.getName());
        row.setValue("IsNullable", i.isNullable() + "");
        row.setValue("DataType", i.getDataType() + "");
        row.setValue("ColumnSize", i.getColumnSize() + "");
        row.setValue("IsKey", i.isPrimaryKey() + "");
        row.setValue("MySqlDataType", TypeMapper.getTypeName(i.getDataType(), i.getColumnSize(), true));

        row.setValue("FIELD", i.getName());
        row.setValue("TYPE", TypeMapper.getTypeName(i.getDataType(), i.getColumnSize(), true));
        row.setValue("NULL", i.isNullable() ? "YES" : "NO");
        row.setValue("KEY", i.isPrimaryKey() ? "PRI" : "NO");
        row.setValue("DEFAULT", "NULL");
        row.setValue("EXTRA", (!i.isAutoIncrement() ? "" :
           "auto_increment"));
        row.setValue("PRIVILEGES", "select,insert,update,references");
        row.setValue("COMMENT", "");
        row.setValue("COLUMNSIZE", i.getColumnSize() + "");
        results.add(row);
     }

     return results;
  }

  
  private int executeUpdate(SqlStatement m, 
        ParameterList p)
        throws Exception {
     int v = 0;
     // A statement that did not parse into a statement object is rejected before any connection is
     // opened.
     if (m.getStatement() == null)
        throw new FunctionException("Connection", 
              ErrorFactory.formatMessage("The SQL text cannot be null."));

     // The database comes from the statement's qualifier or the session fallback.
     String d = databaseNameFor(m.getStatement());
    BackendConnection cc = openConnection(d);
    synchronized (cc) {
       try {
          v = cc.executeUpdate(m, p);
       }
       catch (Exception e) {
          // Backend failures are logged at level 2 and rethrown, so dispatchCommand reports them
          // as a COMMAND_ERROR.
          if (handler != null)
             handler.onMessage(2, getName(), ExceptionUtils.getMessage(e));
          throw new FunctionException("Connection", 
                ExceptionUtils.getMessage(e));
       }
    }
    return v;
 }

  /**
   * Tells whether the only selected column is an identity function.
   */
  private static boolean isIdentitySelect(ExpressionList<ColumnExpr> columns) {
     // Only a select list of exactly one column counts. That column's name must equal the
     // LAST_INSERT_ID or IDENTITY name, ignoring case, and a null name does not match.
     if (columns.size() == 1) {
        String nmu = columns.get(0).getName();
        if (nmu != null && 
             (nmu.equalsIgnoreCase(SystemVariableNames.LAST_INSERT_ID)
                 || nmu.equalsIgnoreCase(SystemVariableNames.IDENTITY))) {
           return true;
        }
     }
     return false;
  }

  
  private ResultSetPacket executeQueryWithResult(SqlStatement r, 
        ParameterList qp)
        throws Exception {
     // Verify the parameters.
     String useName = SystemVariableNames.getFunctionName(r.getStatement());
     // A recognised function name is answered locally by selectFunction, unless the select is an
     // identity select, which goes to the backend.
     if (useName != null && !isIdentitySelect(r.getStatement().getColumns()))
        return selectFunction(useName);
     else if (isIdentitySelect(r.getStatement().getColumns())) {
        ColumnExpr e = (ColumnExpr) r.getStatement().getColumns().get(0);
        // An IDENTITY select is replaced by "SELECT SCOPE_IDENTITY()"; a LAST_INSERT_ID select
        // goes to the backend unchanged.
        if (e.getName().equalsIgnoreCase(SystemVariableNames.IDENTITY))
           r = SqlStatement.parse("SELECT SCOPE_IDENTITY()");
     }

     String d = databaseNameFor(r.getStatement());
     BackendConnection cc = openConnection(d);
     
     // Read the result.
     ResultRows rw = null;
     int p = getResultMaxBytes();
     // Every use of a BackendConnection here holds its monitor, so calls made on the same context
     // through several sessions do not interleave.
     synchronized (cc) {
        // Prepare and execute run under one lock so that no other session's call on this
        // connection falls between them.
        SqlStatement prepared = cc.prepare(r, qp);
        rw = cc.executeQuery(prepared, qp, 0);
     }
     // Column descriptors are derived from the returned rows, with the session's maximum result
     // bytes as the length.
     ColumnInfo[] ca = ColumnSets.forResultRows(rw, p);
     return new ResultSetPacket(d, ca, rw);
  }

  /**
   * Calls the stored procedure named by the statement, binding its arguments by position to the
   * procedure's parameters whose direction code is 1. When those rows produce no columns the reply
   * is an OK; otherwise it is a result set.
   */
  private Object executeWithParameters(SqlStatement m)
        throws Exception {
     Object r = null;
   
     // Get the SQL statement.
     String d = databaseNameFor(m.getStatement());
     
     // Load the schema.
     BackendConnection cc = openConnection(d);
     ResultRows rw = null;
     int p = getResultMaxBytes();
     ParsedStatement s = m.getStatement();
     synchronized (cc) {
        try {
           // Parameter definitions are read under the connection's monitor with catalog and schema
           // left null.
           ParameterDefinition[] pk = cc.getProcedureParameters(null, 
              null, s.getName());
           List lst = new ArrayList();
           for (ParameterDefinition i : pk) {
              if (i.getDirection() == 1)
                 lst.add(i);
           }
           
           // Read the parameters.
           ExpressionList ae = s.getParameters();
           // Too few arguments throws and names the first unmatched parameter. With three such
           // parameters and one argument, the second parameter's name is reported.
           if ((lst.size() > 0)
              && ((ae == null) || (ae.size() < lst.size()))) {
              // With no argument list at all the first parameter is named.
              String pn = ((ParameterDefinition) lst.get(ae == null ? 0 : ae.size())).getName();
              throw new FunctionException(
                 "Connection", ErrorFactory.formatMessage(
                    "The parameter '{0}' could not be found.", 
                    new Object[] { pn }));
           }
           ParameterList params = new ParameterList();
           // Arguments beyond the number of kept parameters are not bound, and each bound argument
           // must be a BoundValue.
           for (int i = 0; i < lst.size(); i++) {
              BoundValue bv = (BoundValue) ae.get(i);
              ParameterDefinition pd = (ParameterDefinition) lst.get(i);
              // Each parameter keeps its declared name and type, and the procedure is then run by
              // parsing its name as a statement.
              params.add(new Parameter(pd.getName(), pd.getType(), bv.getValue()));
           }
         
           // Invoke the procedure.        
           rw = cc.executeProcedure(SqlStatement.parse(s.getName()), params);
        }
        catch (Exception e) {
           throw new FunctionException("Connection", ExceptionUtils.getMessage(e));
        }
     }

     // Return the result.
     ColumnInfo[] ca = ColumnSets.forResultRows(rw, p);
     // Zero derived columns means the procedure returned nothing to show, so an OK is sent
     // instead.
     if (ca.length == 0)
        r = new OkPacket();
     else
        r = new ResultSetPacket(d, ca, rw);
     return r;
  }


   //-------------------------------------------------------------------------------
  /**
   * Represents the prepared statement information.
   */
  private class PreparedStatementInfo { 
     // Member Variables
     public long id;
     /**
      * The parsed statement, reused on every execution of this id.
      */
     public SqlStatement statement;
     public ColumnInfo[] columns;
     /**
      * One descriptor per placeholder, all built the same way at registration.
      */
     public ColumnInfo[] parameters;
     /**
      * One slot per parameter index, each null or the bytes collected so far. The array is
      * replaced after every execution and every reset.
      */
     public Object[] longData;
     /**
      * The parameter type codes last sent by the client, or null.
      */
     public int[] types;
  }

  
   /**
    * Maps ids to prepared entries for one session. Map access is serialized on the table, and ids
    * come from a counter that wraps.
    */
   private class PreparedStatementRegistry { 
      // Member Variables
      private int counter = 0;
      /**
       * Access goes through synchronized blocks on this table, on top of Hashtable's own locking.
       */
      private Hashtable<Long, PreparedStatementInfo> statementsById = new Hashtable<Long, PreparedStatementInfo>();
      
      /**
       * Initializes the instance.
       */
      public PreparedStatementRegistry() {
      }
      
      /**
       * Registers the information.
       */
      public PreparedStatementInfo register(
            SqlStatement m, int p) {
         // The id is assigned before the entry is stored, so it is known before the entry can be
         // looked up.
         PreparedStatementInfo ps = new PreparedStatementInfo();
         ps.id = nextId();
         ps.statement = m;
         
         // Convert the parameters.
         int pcc = m.getStatement().getParameters().size();
         // Each placeholder gets the same descriptor: name "?", length p and type code 253.
         ps.parameters = new ColumnInfo[pcc];
         for (int i = 0; i < pcc; i++) {
            ps.parameters[i] = new ColumnInfo("", "", "", "?", "",
                  p, 0, 253,
                  128, 0);
         }
         ps.longData = new Object[pcc];
         
         // Convert the columns.
         int scc = 0;
         ParsedStatement s = m.getStatement();
         ExpressionList cls = s.getColumns();
         // Only a SelectQuery gets column descriptors, one per selected expression, named after
         // the expression and its table; other statements get an empty array.
         if (s instanceof SelectQuery)
            scc = cls.size();   
         ps.columns = new ColumnInfo[scc];  
         for (int i = 0; i < scc; i++) {
            ColumnExpr c = (ColumnExpr) cls.get(i);
            int flags = 0;
            ps.columns[i] = new ColumnInfo("", c.getTableName(),
                  c.getTableName(), c.getName(),
                  c.getName(), p, 0, 
                  253, flags, 0);
         }          
          
         // A put under an id that is already present replaces the earlier entry.
         synchronized(statementsById) {
            statementsById.put(ps.id, ps);
         }
         return ps;
      }
      
      /**
       * Removes the statement information.
       */
      public void remove(long pId) {
         synchronized(statementsById) {
            // An id that is not present is ignored.
            if (statementsById.containsKey(pId))
               statementsById.remove(pId);
         }
      }
      
      /**
       * Locates the information by the statement ID.
       */
      public PreparedStatementInfo find(long pId) {
         synchronized(statementsById) {
            // Returns null for an unknown id, and each caller turns that into a FunctionException.
            if (statementsById.containsKey(pId)) 
               return statementsById.get(pId);
            else
               return null;
         }
      }
      
      /**
       * Generates the new ID.
       */
      private long nextId() {

         // Counts 1, 2 and so on up to 999999. The call after 999999 returns 0, and counting then
         // starts again from 1.
         if (counter >= 999999)
            counter = 0;
         else
            counter++;

         return (long) counter;
      }
   }   
}
