package RalviVio;

/**
 * What the signatures of a group sign: the user id.
 */
class SignatureData {
  final String userId;

  SignatureData(String userId) {
    this.userId = userId;
  }
}
