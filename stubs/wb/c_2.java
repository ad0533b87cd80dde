// Stand-in for ML Kit's barcode scanning entry point (ML Kit's decoding is native and cannot load
// on the JVM): gives a scanner for the options.
package wb;

public final class c_2 {
  private c_2() {
  }

  public static a_2 a(b_2 options) {
    return new a_2(options);
  }
}
