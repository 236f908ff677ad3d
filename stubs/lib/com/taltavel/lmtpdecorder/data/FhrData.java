// Stand-in for the fetal monitor maker's decoder SDK (FhrData); the real SDK is not available.
package com.taltavel.lmtpdecorder.data;

/**
 * One reading decoded from a data packet (see LMTPDecoder for the packet format).
 */
public class FhrData {
    /** fetal heart rate, beats per minute (0: none) */
    public int fhr1;
    /** contraction (TOCO) pressure, 0..100 */
    public int toco;
    /** fetal movement (AFM) wave, 0..255 */
    public int afm;
    /** heart-rate signal quality, 0 (none) .. 3 (good) */
    public int fhrSignal;
    /** 1 when the monitor detected a movement */
    public int afmFlag;
    /** 1 when a movement was marked by hand */
    public int fmFlag;
    /** 1 when the TOCO baseline was reset */
    public int tocoFlag;
    /** battery level, 0 (empty) .. 4 (full) */
    public int devicePower;
}
