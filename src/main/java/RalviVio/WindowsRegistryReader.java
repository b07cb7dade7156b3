/*
 * Reads string values from the Windows registry by calling private native methods of the JDK's
 * Preferences implementation through reflection. A static initializer looks up and unlocks those
 * methods once. readRegistryString picks the user or system root by hkey, opens the key, queries
 * the value and closes the handle. When the query yields no bytes, it runs the "reg query" command
 * and parses its output instead.
 */
package RalviVio;

import java.io.InputStream;
import java.io.StringWriter;
import java.lang.reflect.Method;
import java.util.prefs.Preferences;

/**
 * Windowsレジストリ操作のヘルパです.
 */
public class WindowsRegistryReader {

  private static Preferences userRoot = Preferences.userRoot();
  private static Preferences systemRoot = Preferences.systemRoot();
  /**
   * The private methods are looked up on the runtime class of the user root, which is the
   * platform's Preferences subclass.
   */
  private static Class<? extends Preferences> preferencesClass = userRoot.getClass();
  private static Method WindowsRegOpenKey = null;
  private static Method WindowsRegCloseKey = null;
  private static Method WindowsRegQueryValueEx = null;
  private static Method WindowsRegEnumValue = null;
  private static Method WindowsRegQueryInfoKey1 = null;
  private static Method WindowsRegEnumKeyEx = null;
  private static Method WindowsRegCreateKeyEx = null;
  private static Method WindowsRegSetValueEx = null;
  private static Method WindowsRegDeleteKey = null;
  private static Method WindowsRegDeleteValue = null;

  static {
    // The lookups run in order, so a failure leaves that method and every later one null; invoking
    // a null method later fails inside readPreferencesString and becomes an AuthException.
    try {
      WindowsRegOpenKey = preferencesClass.getDeclaredMethod("WindowsRegOpenKey", Integer.TYPE, byte[].class, Integer.TYPE);
      WindowsRegOpenKey.setAccessible(true);
      WindowsRegCloseKey = preferencesClass.getDeclaredMethod("WindowsRegCloseKey", Integer.TYPE);
      WindowsRegCloseKey.setAccessible(true);
      WindowsRegQueryValueEx = preferencesClass.getDeclaredMethod("WindowsRegQueryValueEx", Integer.TYPE, byte[].class);
      WindowsRegQueryValueEx.setAccessible(true);
      WindowsRegEnumValue = preferencesClass.getDeclaredMethod("WindowsRegEnumValue", Integer.TYPE, Integer.TYPE, Integer.TYPE);
      WindowsRegEnumValue.setAccessible(true);
      WindowsRegQueryInfoKey1 = preferencesClass.getDeclaredMethod("WindowsRegQueryInfoKey1", Integer.TYPE);
      WindowsRegQueryInfoKey1.setAccessible(true);
      WindowsRegEnumKeyEx = preferencesClass.getDeclaredMethod("WindowsRegEnumKeyEx", Integer.TYPE, Integer.TYPE, Integer.TYPE);
      WindowsRegEnumKeyEx.setAccessible(true);
      WindowsRegCreateKeyEx = preferencesClass.getDeclaredMethod("WindowsRegCreateKeyEx", Integer.TYPE, byte[].class);
      WindowsRegCreateKeyEx.setAccessible(true);
      WindowsRegSetValueEx = preferencesClass.getDeclaredMethod("WindowsRegSetValueEx", Integer.TYPE, byte[].class, byte[].class);
      WindowsRegSetValueEx.setAccessible(true);
      WindowsRegDeleteValue = preferencesClass.getDeclaredMethod("WindowsRegDeleteValue", Integer.TYPE, byte[].class);
      WindowsRegDeleteValue.setAccessible(true);
      WindowsRegDeleteKey = preferencesClass.getDeclaredMethod("WindowsRegDeleteKey", Integer.TYPE, byte[].class);
      WindowsRegDeleteKey.setAccessible(true);
    } catch (Exception e) {
      // 取得できないメソッドはnullのまま
    } // end of try-catch
  } // end of static

  /**
   * objectをさせないためのprivateコンストラクタです.
   * このクラスを直接使えなくする
   * このクラスで静的メソッドでしか使わなくする
   */
  private WindowsRegistryReader() {
    super();
  }

  /**
   * レジスターの特定のキーの値を文字列に取得します.
   *
   * @param hkey レジスターの特定のキー
   * @param key レジスター内キーの名称
   * @param valueName valueの名称
   * @throws AuthException 未対応のキーまたは読み取りに失敗した場合
   * @return 値の文字列、キーを開けなければnull
   */
  public static String readRegistryString(int hkey, String key, String valueName) throws AuthException {
    if (hkey == -2147483646) {
      // システムレベル(全ユーザ)の情報 (HKEY_LOCAL_MACHINE)
      return readPreferencesString(systemRoot, hkey, key, valueName);
    } else if (hkey == -2147483647) {
      // カレントユーザの情報 (HKEY_CURRENT_USER)
      return readPreferencesString(userRoot, hkey, key, valueName);
    } else {
      // Only the two roots above are handled; any other hkey is rejected.
      throw new AuthException(0, "Registry is not supported. (hkey=" + hkey + ")");
    } // end of if-else
  }

  /**
   * レジスタから文字列を取得します.
   *
   * @param prefs プリファレンス
   * @param hkey レジスターの特定のキー
   * @param key レジスター内キーの名称
   * @param valueName valueの名称
   * @throws AuthException 読み取りに失敗した場合
   * @return 値の文字列、キーを開けなければnull
   */
  private static String readPreferencesString(Preferences prefs, int hkey, String key, String valueName) throws AuthException {
    try {
      // 指定したレジストリー・ツリーの特定のキーを開く (131097 = KEY_READ)
      int[] handlersAndRv = (int[]) WindowsRegOpenKey.invoke(prefs, new Integer(hkey), toZeroTerminatedBytes(key),
          new Integer(131097));

      // Element 1 is the open call's return code and element 0 the key handle; a nonzero code
      // means the key could not be opened, reported as null.
      if (handlersAndRv[1] != 0) {
        return null;
      }

      // 指定した値名に関連付けられた値を読み取る
      byte[] valb = (byte[]) WindowsRegQueryValueEx.invoke(prefs, new Integer(handlersAndRv[0]), toZeroTerminatedBytes(valueName));

      // アクセスハンドルを解放しWIN32リソースを開放
      WindowsRegCloseKey.invoke(prefs, new Integer(handlersAndRv[0]));

      if (valb != null) {
        // trim also removes the trailing zero terminator, since it is below the space character.
        return new String(valb).trim();
      }
      // 読めなければ reg コマンドで読む
      return queryRegistryCommand(hkey, key, valueName);
    } catch (Exception e) {
      // Every failure, including reflection and a missing method, is wrapped with the cause's
      // message.
      throw new AuthException(0, "Failed to readString. (" + e.getMessage() + ")");
    } // end of try-catch
  }

  /**
   * 文字列をnull終端のbyte配列に変換します.
   *
   * @param str 変換する文字列
   * @return null終端のbyte配列
   */
  private static byte[] toZeroTerminatedBytes(String str) {
    // Each char is narrowed to its low 8 bits; "ab" becomes {97, 98, 0}.
    byte[] result = new byte[str.length() + 1];
    for (int i = 0; i < str.length(); i++)
      result[i] = (byte) str.charAt(i);
    result[str.length()] = 0;
    return result;
  }

  // C:>reg query "HKEY_CURRENT_USER\Keyboard Layout\Preload" /V 1
  //
  //
  // """HKEY_CURRENT_USER\Keyboard Layout\Preload""
  // 1 REG_SZ 00000411
  //
  //
  // """HKEY_CURRENT_USER\Keyboard Layout\Preload""
  // 1 REG_DWORD 0x3000000
  //
  //
  // """HKEY_CURRENT_USER\Keyboard Layout\Preload""
  // 1 REG_DWORD 50331648
  //
  // C:>

  /**
   * reg_query コマンドを使ってレジストリを読む.
   *
   * @param hkey レジスターの特定のキー
   * @param key レジスター内キーの名称
   * @param valueName valueの名称
   * @return 値の文字列、コマンドを実行できなければnull
   */
  private static final String queryRegistryCommand(int hkey, String key, String valueName) {
    // reg query needs the full root name in front of the key path.
    if (hkey == -2147483647) {
      key = "HKEY_CURRENT_USER\\" + key;
    } // end of if
    if (hkey == -2147483646) {
      key = "HKEY_LOCAL_MACHINE\\" + key;
    } // end of if
    try {
      // reg query
      Process process = Runtime.getRuntime().exec(new String[] { "reg", "query", key, "/v", valueName });
      // 出力を別スレッドで読み取る
      RegOutputReader reader = new RegOutputReader(process.getInputStream());
      // Output is drained on its own thread while waitFor blocks, so a full output pipe cannot
      // stall the process; join makes sure all output is buffered before parsing.
      reader.start();
      process.waitFor();
      reader.join();
      // 出力からレジストリの値を読む.
      try {
        String result = reader.getOutput();
        // Parsing takes the first "REG_" token up to the next space as the type and the trimmed
        // rest as the value; for "1    REG_SZ    00000411" that gives REG_SZ and "00000411".
        int p = result.indexOf("REG_");
        // No type token, or one at the very start, yields an empty string rather than null.
        if (p <= 0) {
          return "";
        } // end of if
        int q = result.indexOf(" ", p);
        if (q <= 0) {
          return "";
        } // end of if
        String dataType = result.substring(p, q).trim();
        String value = result.substring(q).trim();
        // A REG_DWORD shown in decimal is returned as is; a 0x form has its prefix removed and the
        // digits passed to ByteUtils.parseHex, whose result is returned as a string.
        if (dataType.equals("REG_DWORD")) {
          if (!value.startsWith("0x") && !value.startsWith("0X")) {
            return value;
          } // end of if
          value = value.substring(2);
          return ByteUtils.parseHex(value) + "";
        } // end of if
        return value;
      } catch (Exception e) {
        return " ";
      } // end of try-catch
    } catch (Exception e) {
      return null;
    } // end of try-catch
  }

  /**
   * レジスターの出力を保存するためのクラスです.
   */
  static class RegOutputReader extends Thread {
    /**
     * Collects the process output as characters, one char per byte read.
     */
    private StringWriter buffer = new StringWriter();
    private InputStream input;
    
    public RegOutputReader(InputStream is) {
      this.input = is;
    }

    @Override
    public void run() {
      try {
        int b = -1;
        // Reads until end of stream; a read error just ends collection, keeping whatever was
        // buffered so far.
        while ((b = input.read()) != -1) {
          buffer.write(b);
        }
      } catch (Exception e) {
      }
    }

    public String getOutput() {
      return buffer.toString();
    }
  }
}
