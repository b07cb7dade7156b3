/*
 * Callbacks raised while processing signatures. The boolean arrays named cancel are out-parameters
 * that a handler can set.
 */
package RalviVio;

public interface SignatureListener
{
  public void onSignatureStep(int eventID, boolean[] cancel);

  public void onStep(int eventID);

  public void onReference(String reference, int step, int base, String id, boolean[] cancel);

  public void onSignatureList(String[] values, boolean[] cancel);
  public void onData(byte[] data, String reference, long dataLength, int base64);
}
