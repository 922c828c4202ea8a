package com.ibm.eNetwork.ECL;

import haus.nightmare.lib3270j.printer.DS3270P;
import haus.nightmare.lib3270j.printer.PD3270;
import haus.nightmare.lib3270j.printer.PrinterConfig;
import haus.nightmare.lib3270j.printer.Telnet3270EP;

import java.io.IOException;
import java.util.Properties;

/**
 * Backward compatible host print session extension of {@link ECLSession}.
 *
 * <p>{@link #StartCommunication()} connects a 3287 printer session (TN3270E, IBM-3287-1) to the
 * host, port and LU the properties name ({@code SESSION_PRINT_SESSION_HOST}, {@code _HOST_PORT},
 * {@code _LU_NAME}, or the display keys), and prints to {@link #SESSION_PRINT_DESTINATION}.</p>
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
  /** Where print jobs go: a file (appended to) or "|command"; without it they are kept in memory only. */
  public static final String SESSION_PRINT_DESTINATION = "printDestination";

  /** The printer session and its output, built from the properties. */
  private Telnet3270EP printer;
  private PD3270 printDevice;

  /**
   * Create host print session from properties.
   *
   * @param properties startup properties
   * @throws ECLErr when constructor fails
   */
  public ECLHostPrintSession(Properties properties) throws ECLErr {
    super(properties);
    initPrinter(properties);
  }

  /**
   * Create host print session with defaults.
   *
   * @throws ECLErr when constructor fails
   */
  public ECLHostPrintSession() throws ECLErr {
    super();
    initPrinter(null);
  }

  /**
   * Builds the printer chain; the host, port, LU and code page are the ones the connection read
   * from the properties, which include the print-session keys.
   */
  private void initPrinter(Properties properties) {
    PrinterConfig config = new PrinterConfig(GetHost(), GetPort(), GetLUName(), false);
    config.setCodePage(GetCodePage());
    String target = properties != null ? properties.getProperty(SESSION_PRINT_DESTINATION) : null;
    if (target != null && !target.isBlank()) {
      config.setDestinationType(PrinterConfig.DestinationType.FILE);
      config.setDestinationTarget(target.trim());
    }
    printDevice = new PD3270(config);
    printer = new Telnet3270EP(config, new DS3270P(null, config, printDevice, null, null, null));
  }

  /** Opens the print output and connects the printer session. */
  @Override
  public void StartCommunication() throws IOException {
    if (!printer.isConnected()) {
      if (!printDevice.openPrinter(null)) {
        throw new IOException("cannot open the print destination");
      }
      printer.connect();
    }
  }

  /** Whether the printer session is connected. */
  @Override
  public boolean IsConnected() {
    return printer != null && printer.isConnected();
  }

  /** Whether the host has agreed the printer session, so it can print. */
  @Override
  public boolean IsReady() {
    return printer != null && printer.isReady();
  }

  /** Disconnects the printer session and closes the print output. */
  @Override
  public void StopCommunication() {
    printer.disconnect();
    printDevice.closePrinter();
  }

  /**
   * Cancel active print job.
   */
  public void cancelPrintJob() {
    // The job is the printer session's; the display PS has none to cancel.
    printer.cancelJob();
  }

  /**
   * Cancel active print job (legacy API).
   */
  public void CancelPrintJob() {
    cancelPrintJob();
  }

}
