// Stand-in for the fetal monitor maker's decoder SDK (LMTPDecoderListener); the real SDK is not
// available, see LMTPDecoder for the packet format this stand-in decodes.
package com.taltavel.lmtpdecorder;

import com.taltavel.lmtpdecorder.data.FhrData;

/**
 * Receives what the decoder produces: one FhrData per whole, valid data packet, and the command
 * bytes the decoder built, to be written to the monitor.
 */
public interface LMTPDecoderListener {

    void fhrDataChanged(FhrData fhrData);

    void sendCommand(byte[] buffer);
}
