package RalviVio;

/**
 * The encryption options interface.
 */
public interface EncryptionOptions extends Configurable, Validatable {

	/**
	 * Returns the enabled state.
	 *
	 * @return the enabled state.
	 */
	public boolean isEnabled();

	/**
	 * Returns the validation state.
	 *
	 * @return the validation state.
	 */
	public boolean isValid();

}
