/*
 * Checked exception that carries a message and, optionally, a cause, with a fixed serial version
 * for serialization.
 */
package dsc.exception;

public class DscCheckedException
    extends
    Exception
{

  private static final long serialVersionUID = 1L;

  public DscCheckedException(final String message, final Throwable cause) {
    super(message, cause);
  }

  public DscCheckedException(final String message) {
    super(message);
  }

}
