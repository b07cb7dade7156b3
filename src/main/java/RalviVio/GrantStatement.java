package RalviVio;

import java.util.ArrayList;
import java.util.List;

/**
 * Parses GRANT privs ON [TABLE|FUNCTION|PROCEDURE] name TO grantee, ...; the statement is only
 * parsed, and execute does nothing.
 */
final class GrantStatement extends ParsedStatement 
{

  /*  GRANT ALL ON A TO X, Y, Z

  */
  /**   Supported privilege names */
  public static final String ALL_PRIVILEGE = "ALL";
  public static final String CREATE_PRIVILEGE = "CREATE";
  public static final String DROP_PRIVILEGE = "DROP";
  public static final String GRANT_PRIVILEGE = "GRANT";
  public static final String SELECT_PRIVILEGE = "SELECT";
  public static final String INSERT_PRIVILEGE = "INSERT";
  public static final String UPDATE_PRIVILEGE = "UPDATE";
  public static final String DELETE_PRIVILEGE = "DELETE";
  public static final String SHOW_PRIVILEGE = "SHOW";

	
  private ObjectType objectType;
  /**   List of privileges to grant */
  private ArrayList<String> privileges = new ArrayList<String>();
  /**  list of grantees */
  private ArrayList<String> grantees = new ArrayList<String>();
  /** One of the objects of ON expressed as (owner, name) */
  private TableRef target;
	

  /** Clones constructor */
  public GrantStatement() { super(null);};

  public GrantStatement(SqlEscaper parser)  throws Exception
  {
    super(null);

    Token t;

    /* get the privileges list*/
    String p;
    // At least one privilege token is always taken. Its text is stored as written, not checked
    // against the constants above. A comma continues the list.
    while (true)
    {
      t = parser.next();
      p = t.text;
      privileges.add(p);
      t = parser.peek();
      if (t.equals(","))
        t = parser.next();
      else
        break;
    }
	   
    /* consume the ON keyword */
    parser.consume("ON");
    /* get the type of the object of the GRANT */
    t = parser.peek();
    if (t.equals("TABLE"))
    {
      objectType = ObjectType.TABLE;
      t = parser.next();
    }
    else if (t.equals("FUNCTION"))
    {
      objectType = ObjectType.FUNCTION;
      t = parser.next();
    }
    else if (t.equals("PROCEDURE"))
    {
      objectType = ObjectType.PROCEDURE;
      t = parser.next();
    }
    else
    {
      // Without an object keyword the type defaults to TABLE and the peeked token is left for name
      // parsing.
      objectType = ObjectType.TABLE; // GRANT priv ON tablename
    }

    String[] names = NameParser.parseName(parser);
    if (null == names[1])
      target = new TableRef(null, names[2]);
    else
      target = new TableRef(names[1], names[2]);

    // Consume the TO keyword
    parser.consume("TO");

    // Parse the grantees, which is a list of a user name
    String g;
    // Same pattern as privileges: at least one grantee, and commas separate further names.
    while (true)
    {
      t = parser.next();
      g = t.text;
      grantees.add(g);

      t = parser.peek();
      if (t.equals(","))
        t = parser.next();
      else
        break;
    }
  }

  public ObjectType getObjectType()
  {
    return objectType;
  }
  public TableRef getTarget()
  {
    return target;
  }
  public List<String> getPrivileges()
  {
    return privileges;
  }
  public List<String> getGrantees()
  {
    return grantees;
  }

  @Override
  public void execute(ExecutionContext ectx) throws Exception
  {
    // GRANT is a no-op
  }
  
  @Override
  public Object clone()
  {
    GrantStatement cl = new GrantStatement();
    // The clone shares the lists and target with the original, so changes to one list show in
    // both.
    cl.grantees = grantees;
    cl.target = target;
    cl.objectType = objectType;
    cl.privileges = privileges;
				
    return cl;
  }
  
	
}
