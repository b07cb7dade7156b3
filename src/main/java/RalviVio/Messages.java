/*
 * Localizes and formats user-facing messages through static state: setLanguage picks the language
 * and MessageFormat locale, localize translates and fills placeholders, and createException wraps
 * the result in a FunctionException.
 */
package RalviVio;

import java.text.MessageFormat;
import java.util.Locale;

public class Messages
{
	public static String LANG_EN = "en";
	public static String LANG_JP = "jp";
	
	private static String currentLanguage = LANG_EN;
	private static Locale locale = Locale.ENGLISH;
	
	public static void setLanguage(String lang)
	{
		synchronized (currentLanguage) {
			currentLanguage = lang;
			// "jp" sets the Japanese locale; any other value, "en" included, the English one.
			locale = lang.equals("jp") ? Locale.JAPANESE : Locale.ENGLISH;
		}
	}
	
	private static String formatPattern(String pattern, Object[] params) {
		String ret = "";
		if (!StringUtil.isEmpty(pattern)) {
			// Doubling single quotes keeps them literal, since MessageFormat treats a lone quote
			// as an escape.
			pattern = pattern.replaceAll("'", "''");
			MessageFormat formatter = new MessageFormat(pattern, locale);
			ret = formatter.format(params);
		}
		return ret;
	}
	

	public static String localize(MessageSource catalog, String defaultMessage, Object[] params) {
		//Check for a valid catalog and the current language.
		String message = defaultMessage;
		// With language "en" the catalog is skipped and the default text is used as is.
		if (catalog != null && !currentLanguage.equals(LANG_EN)) {
			message = catalog.translate(currentLanguage, message);
		}

		// params must be non-null; with no params the text is returned unformatted, so quotes and
		// braces stay untouched.
		if (params.length > 0) {
			message = formatPattern(message, params);
		}
		return message;
	}
	
	public static FunctionException createException(MessageSource catalog, String state, String defaultMessage, Object[] params) {
		return createException(catalog, state, defaultMessage, null, params);
	}
	
	public static FunctionException createException(MessageSource catalog, String state, String defaultMessage, Throwable cause, Object[] params) {
		String localizedMessage = localize(catalog, defaultMessage, params);
		FunctionException ex = new FunctionException(state, localizedMessage, cause);
		// The stack trace text is stored as detail only when a cause is given.
		if (cause != null) {
			ex.setDetail(StringUtil.getStackTraceText(cause));
		}
		return ex;
	}
}
