/*
 * Holds one user id of a key, its optional self-signature and a list of signature entries from
 * other keys, and gives each entry's fields by index. The self-signature getters read
 * selfSignature without a check, so they need isSelfSigned() to be true. The index methods take 0
 * to getSignatureCount() - 1 and pass any other index on to the list.
 */
package RalviVio;

import java.util.List;

/**
 * A user id of a key with its signatures: its own self-signature, and those of other keys.
 */
class SignatureGroup {
  private final String userId;
  private final Signature selfSignature;
  private final List<KeyEntry> entries;

  SignatureGroup(String userId, Signature selfSignature, List<KeyEntry> entries) {
    this.userId = userId;
    this.selfSignature = selfSignature;
    // The list is stored as given, not copied, so setStatus and setSignerName change entries the
    // caller also holds.
    this.entries = entries;
  }

  String getUserId() {
    return userId;
  }

  SignatureData getSignatureData() {
    return new SignatureData(userId);
  }

  boolean isSelfSigned() {
    return selfSignature != null;
  }

  long getSelfSignatureTime() {
    return selfSignature.signature.getCreationTime().getTime();
  }

  int getSelfSignatureAlgorithm() {
    return selfSignature.signature.getKeyAlgorithm();
  }

  int getSelfSignatureHash() {
    return selfSignature.signature.getHashAlgorithm();
  }

  int getSignatureCount() {
    return entries.size();
  }

  int getStatus(int i) {
    return entries.get(i).getStatus();
  }

  void setStatus(int i, int status) {
    entries.get(i).setStatus(status);
  }

  String getSignerKeyId(int i) {
    return entries.get(i).getSignerKeyId();
  }

  Signature getSignature(int i) {
    return entries.get(i).getSignature();
  }

  String getSignerName(int i) {
    return entries.get(i).getSignerName();
  }

  void setSignerName(int i, String name) {
    entries.get(i).setSignerName(name);
  }

  long getCreationTime(int i) {
    return entries.get(i).getCreationTime();
  }

  int getKeyAlgorithm(int i) {
    return entries.get(i).getKeyAlgorithm();
  }

  int getHashAlgorithm(int i) {
    return entries.get(i).getHashAlgorithm();
  }

  int getSignatureType(int i) {
    return entries.get(i).getSignatureType();
  }
}
