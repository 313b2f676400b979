/*
 * Carries a status, a code and a text, set only by the constructor and read by Gson through its
 * fields.
 */
package dsc.message;

public class Message {

  private String status;
  private String code;
  private String message;

  public Message(String status, String code, String message) {
    this.status = status;
    this.code = code;
    this.message = message;
  }

}
