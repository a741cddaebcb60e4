package com.ellelor.communication.ins;

/**
 * Identification of the devices of the second A1 generation (KD-723): as {@link IdentifyIns}.
 */
public class IdentifyIns2 extends IdentifyIns {
}
