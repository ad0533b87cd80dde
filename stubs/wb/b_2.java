// Stand-in for ML Kit's barcode scanner options (ML Kit's decoding is native and cannot load on
// the JVM): the barcode formats to look for, as ML Kit's format flags.
package wb;

public final class b_2 {
  final int formats;

  private b_2(int formats) {
    this.formats = formats;
  }

  public static final class a_2 {
    /** 0 asks for all formats, as in ML Kit. */
    private int formats;

    public a_2 b(int formats) {
      this.formats = formats;
      return this;
    }

    public b_2 a() {
      return new b_2(formats);
    }
  }
}
