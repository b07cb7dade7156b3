/*
 * Opens a PKCS#12 key store from a file once, at construction, and keeps it with the password so
 * both can be handed to TLS setup.
 */
package RalviVio;

import java.io.FileInputStream;
import java.security.KeyStore;

/**
 * The server's TLS key and certificate, from a PKCS#12 file.
 */
public class ServerCertificate {
  private final KeyStore keyStore;
  private final char[] password;

  public ServerCertificate(String pkcs12File, String password) throws Exception {
    this.password = password.toCharArray();
    keyStore = KeyStore.getInstance("PKCS12");
    try (FileInputStream in = new FileInputStream(pkcs12File)) {
      // The same password unlocks the store here and is returned by getPassword later.
      keyStore.load(in, this.password);
    }
  }

  public KeyStore getKeyStore() {
    return keyStore;
  }

  public char[] getPassword() {
    return password;
  }
}
