package com.selnoto.util;

/**
 * 8-bit XOR Longitudinal Redundancy Check (LRC).
 *
 */
public final class LRC {
    /**
     * This is a running XOR of all bytes. A range ending with its own LRC byte XORs to zero, which
     * is what isValid checks. Example: 0x12 ^ 0x34 = 0x26, and 0x12 ^ 0x34 ^ 0x26 = 0.
     */
    private static final byte LRC_ACCUM_INIT = (byte) 0x00;
    private static final byte LRC_ACCUM_RESULT = (byte) 0x00;

/**

 * Comprueba si el LRC recibido de un buffer es correcto frente al LRC calculado.
 *
 * @param buf        buffer con los datos a calcular
 * @param offsetStart buffer data offset start from where to accumulate.
 * @param length     buffer data length.
 * @return true si el buffer tiene un LRC correcto.
 */
    public static boolean isValid(byte[] buf, int offsetStart, int length) {
        // length must include the trailing check byte. An empty range counts as valid.
        return ((byte) accumulate(buf, offsetStart, length, LRC_ACCUM_INIT) == LRC_ACCUM_RESULT);
    }


/**
 * Calcula el LRC de un buffer de datos.
 *
 * @param buf        buffer de datos desde el que se calcula el LRC.
 * @param offsetStart data offset start from where to accumulate.
 * @param length     buffer data length.
 * @return LRC calculado.
 */
    public static byte get(byte[] buf, int offsetStart, int length) {
        return accumulate(buf, offsetStart, length, LRC_ACCUM_INIT);
    }


/**
 * Actualiza el LRC acumulado con los datos del buffer.
 *
 * @param buf        buffer de datos a calcular el LRC desde (desde offsetStart y longitud = size).
 * @param offsetStart data offset start from where to accumulate.
 * @param length     buffer data length.
 * @param accum      valor inicial para seguir acumulando sobre una secuencia de buffers previos.
 * @return LRC calculado entre el inicial y los datos del buffer.
 */
    public static byte accumulate(byte[] buf, int offsetStart, int length, byte accum) {
        // Passing a previous result as accum continues across buffers and gives the same byte as
        // one pass over the joined data.
        byte lrc = (byte) accum;
        int offset = offsetStart;
        for (int len = length; len > 0; len--) {
            lrc ^= buf[offset++];
        }
        return lrc;
    }

}
