package RalviVio;

/**
 * A privilege granted on a table. The data sources here report no table privileges.
 */
public class PrivilegeInfo {
}
