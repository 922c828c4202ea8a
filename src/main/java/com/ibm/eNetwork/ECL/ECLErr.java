package com.ibm.eNetwork.ECL;

/**
 * Backward compatible alias for {@link haus.nightmare.lib3270j.ecl.ECLErr}.
 */
public class ECLErr extends haus.nightmare.lib3270j.ecl.ECLErr {

  /**
   * Fixed serial version for this serializable error subclass.
   */
  private static final long serialVersionUID = 1L;

  /**
   * Create new error.
   */
  public ECLErr() {
    super();
  }

  /**
   * Create new error.
   *
   * @param loc location
   */
  public ECLErr(String loc) {
    super(loc);
  }

  /**
   * Create new error.
   *
   * @param loc location
   * @param msgId message ID
   */
  public ECLErr(String loc, String msgId) {
    super(loc, msgId);
  }

  /**
   * Create new error.
   *
   * @param loc location
   * @param msgId message ID
   * @param arg1 argument 1
   */
  public ECLErr(String loc, String msgId, String arg1) {
    super(loc, msgId, arg1);
  }

  /**
   * Create new error.
   *
   * @param loc location
   * @param msgId message ID
   * @param arg1 argument 1
   * @param arg2 argument 2
   */
  public ECLErr(String loc, String msgId, String arg1, String arg2) {
    super(loc, msgId, arg1, arg2);
  }

  /**
   * Create new error.
   *
   * @param loc location
   * @param msgId message ID
   * @param arg1 argument 1
   * @param arg2 argument 2
   * @param lib2part lib2part flag
   */
  public ECLErr(String loc, String msgId, String arg1, String arg2, boolean lib2part) {
    super(loc, msgId, arg1, arg2, lib2part);
  }

  /**
   * Create new error.
   *
   * @param loc location
   * @param msgId message ID
   * @param arg1 argument 1
   * @param arg2 argument 2
   * @param msgTxt message text
   */
  public ECLErr(String loc, String msgId, String arg1, String arg2, String msgTxt) {
    super(loc, msgId, arg1, arg2, msgTxt);
  }

  /**
   * Create new error.
   *
   * @param loc location
   * @param msgId message ID
   * @param rc return code
   */
  public ECLErr(String loc, String msgId, int rc) {
    super(loc, msgId, rc);
  }

  /**
   * Create new error.
   *
   * @param loc location
   * @param msgId message ID
   * @param arg1 argument 1
   * @param rc return code
   */
  public ECLErr(String loc, String msgId, String arg1, int rc) {
    super(loc, msgId, arg1, rc);
  }

  /**
   * Create new error.
   *
   * @param excpt exception
   */
  public ECLErr(Throwable excpt) {
    super(excpt);
  }

  /**
   * Create new error.
   *
   * @param msgTxt message text
   * @param excpt exception
   */
  public ECLErr(String msgTxt, Throwable excpt) {
    super(msgTxt, excpt);
  }

}
