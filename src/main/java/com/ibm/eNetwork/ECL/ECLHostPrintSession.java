package com.ibm.eNetwork.ECL;

import java.util.Properties;

/**
 * Backward compatible host print session extension of {@link ECLSession}.
 */
public class ECLHostPrintSession extends ECLSession {

  public static final String SESSION_PRINT_SESSION_LABEL_DEFAULT = "";
  public static final String SESSION_PRINT_SESSION_TYPE_DEFAULT = "5";
  public static final String SESSION_PRINT_SESSION_HOST_DEFAULT = "";
  public static final String SESSION_PRINT_SESSION_HOST_PORT_DEFAULT = "23";
  public static final String SESSION_PRINT_SESSION_LU_NAME_DEFAULT = "";
  public static final String SESSION_PRINT_SESSION_AUTOCONNECT_DEFAULT = "true";
  public static final String SESSION_PRINT_SESSION_AUTORECONNECT_DEFAULT = "true";
  public static final String SESSION_LU_TYPE = "printerLUType";

  /**
   * Create host print session from properties.
   *
   * @param properties startup properties
   * @throws ECLErr when constructor fails
   */
  public ECLHostPrintSession(Properties properties) throws ECLErr {
    super(properties);
  }

  /**
   * Create host print session with defaults.
   *
   * @throws ECLErr when constructor fails
   */
  public ECLHostPrintSession() throws ECLErr {
    super();
  }

  /**
   * Cancel active print job.
   */
  public void cancelPrintJob() {
    ECLPS ps = GetPS();
    if (ps != null) {
      try {
        // The cancel goes through the PS as a key string; with no PS nothing happens.
        ps.SendKeys("[cancelpjob]");
      } catch (Exception ignore) {
        // Failures are ignored.
      }
    }
  }

  /**
   * Cancel active print job (legacy API).
   */
  public void CancelPrintJob() {
    cancelPrintJob();
  }

}
