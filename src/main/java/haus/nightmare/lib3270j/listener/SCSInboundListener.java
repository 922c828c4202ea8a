package haus.nightmare.lib3270j.listener;

/**
 * Receives the SCS (printer) data of TN3270E SCS-DATA records.
 */
public interface SCSInboundListener {

    /** One record's SCS data, without its TN3270E header. */
    void onSCSDataReceived(byte[] data, int offset, int length);
}
