/*
 * Gathers the string keys for named options as public constants, so every caller uses one shared
 * spelling for each key.
 */
package RalviVio;

public class OptionKeys {

    /**
     * The keys mix all-lowercase and mixed-case spellings, so any exact string comparison must use
     * each constant as written here.
     */
    public static final String tableNameMaxSize = "TableNameMaxSize";
    public static final String commandTimeout = "commandtimeout";
    public static final String providerName = "providername";
    /**
     * Writing final static is the same as static final, so this is still a compile-time constant
     * like the others.
     */
    public final static String connectionString = "connectionstring";
    public static final String storesUpperCaseIdentifiers = "StoresUpperCaseIdentifiers";
    public static final String storesLowerCaseIdentifiers = "StoresLowerCaseIdentifiers";
    public static final String convertDateTimeToGmt = "convertdatetimetogmt";
    public static final String storeGmtDateTime = "storegmtdatetime";
    public static final String dateTimeStringFormat = "DateTimeStringFormat";
    public static final String booleanAsBit = "BooleanAsBit";
    public static final String queryPassthrough = "QueryPassthrough";
    public static final String ignoreTypeErrors = "ignoretypeerrors";
    public static final String replaceInvalidDatesWithNull = "ReplaceInvalidDatesWithNull";
    public static final String bytesPerCharacter = "BytesPerCharacter";
    public static final String ignoreQueryAfterUpdate = "IgnoreQueryAfterUpdate";

}
