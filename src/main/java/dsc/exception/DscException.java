/*
 * Checked exception offering all four standard Exception constructors, so callers can pass a
 * message, a cause, both, or neither.
 */
package dsc.exception;

public class DscException
    extends
    Exception
{

  private static final long serialVersionUID = 1391178754609906090L;

  public DscException() {
    super();
  }

  public DscException(final String message, final Throwable cause) {
    super(message, cause);
  }

  public DscException(final String message) {
    super(message);
  }

  public DscException(final Throwable cause) {
    super(cause);
  }

}
