/*
 * Limits the inherited algorithm lookup to the one installed JCE provider of the given name, and
 * fails at construction when no provider has that name.
 */
package RalviVio;

import java.security.Provider;
import java.security.Security;

/**
 * The algorithms of the installed JCE provider of the name.
 */
class NamedCryptoProvider extends DefaultCryptoProvider {
  private final Provider provider;

  NamedCryptoProvider(String name) throws InvalidCipherException {
    provider = Security.getProvider(name);
    if (provider == null) {
      throw new InvalidCipherException("The provider " + name + " is not installed.");
    }
  }

  @Override
  protected Provider[] providers() {
    // A one-element array, so only this provider is offered.
    return new Provider[] { provider };
  }

  @Override
  public String getName() {
    return provider.getName();
  }
}
