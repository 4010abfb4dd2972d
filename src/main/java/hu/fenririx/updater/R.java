package hu.fenririx.updater;

public final class R {
  private R() {
  }

  public static final class xml {
    public static int fenririx_update_paths = 0x7f140006;

    private xml() {
    }
  }
}
