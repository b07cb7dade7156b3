package RalviVio;

/**
 * The directory replication GUID of an otherName (an OCTET STRING), kept as read.
 */
public class NtdsReplicationValue extends AbstractCodec {
}
