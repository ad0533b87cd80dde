// Stand-in for ML Kit's barcode (ML Kit's decoding is native and cannot load on the JVM): a found
// code's text and the kind of value it holds.
package wb;

import java.net.MalformedURLException;
import java.net.URL;

public final class d_2 {
  /** ML Kit's value type of plain text. */
  private static final int TYPE_TEXT = 7;

  /** ML Kit's value type of a URL. */
  private static final int TYPE_URL = 8;

  private final String rawValue;

  d_2(String rawValue) {
    this.rawValue = rawValue;
  }

  /** The raw value. */
  public String b() {
    return rawValue;
  }

  /** The value type: a URL when the text parses as one, otherwise text. */
  public int c() {
    try {
      new URL(rawValue);
      return TYPE_URL;
    } catch (MalformedURLException e) {
      return TYPE_TEXT;
    }
  }
}
