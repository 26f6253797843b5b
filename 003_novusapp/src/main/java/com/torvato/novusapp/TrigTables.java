/*
 * Fills two static 1024-entry tables with sine and cosine over one full turn, scaled so 1.0 is
 * about 32767. buildTables, also run by the constructor, evaluates only the first quarter with
 * sine and cosine, which sum Taylor series in 8.24 fixed point through power and factorial. All
 * working values live in shared static fields, so these methods must not run on two threads at
 * once.
 */
package com.torvato.novusapp;

public final class TrigTables {

    static short[] sinTable = new short[1024];
    static short[] cosTable = new short[1024];
    static int tableIndex;
    static int angleStep = 102943; // 2 * pi / 1024 in 8.24 fixed point
    static int phase = 0;
    /**
     * Five terms after the first: sine adds x^3 to x^11, cosine x^2 to x^10.
     */
    static int termCount = 5;
    static int termIndex;
    static long sign;
    static long oddDivisor;
    static long accumulator;
    static int powIndex = 0;
    static long factorialInput = 0L;
    static long resultValue = 0L;

    public TrigTables() {
        buildTables();
    }

    // Computes the first quarter by series and mirrors it into the other three
    public static final void buildTables() {
        tableIndex = 0;
        phase = 0;
        while (tableIndex < 256) {
            TrigTables.sinTable[tableIndex] = (short) TrigTables.sine(phase);
            TrigTables.cosTable[tableIndex] = (short) TrigTables.cosine(phase);
            TrigTables.sinTable[511 - tableIndex] = TrigTables.sinTable[tableIndex];
            TrigTables.cosTable[511 - tableIndex] = (short) (-TrigTables.cosTable[tableIndex]);
            TrigTables.sinTable[512 + tableIndex] = (short) (-TrigTables.sinTable[tableIndex]);
            TrigTables.cosTable[512 + tableIndex] = (short) (-TrigTables.cosTable[tableIndex]);
            TrigTables.sinTable[1023 - tableIndex] = (short) (-TrigTables.sinTable[tableIndex]);
            TrigTables.cosTable[1023 - tableIndex] = TrigTables.cosTable[tableIndex];
            phase += angleStep;
            ++tableIndex;
        }
    }

    // Taylor series with odd powers, input in 8.24 fixed point
    public static final int sine(long angle) {
        oddDivisor = 3L;
        sign = -1L;
        accumulator = angle;
        termIndex = 0;
        while (termIndex < termCount) {
            // Dividing the 8.24 power by the plain-integer factorial keeps each term in 8.24.
            accumulator += sign * (power(angle, oddDivisor) / factorial(oddDivisor));
            oddDivisor += 2L;
            sign *= -1L;
            ++termIndex;
        }
        // >> 9 turns 8.24 into 1.15 for the short tables, so values just under 1.0 come out just
        // under 32768.
        return (int) (accumulator >> 9);
    }

    // Taylor series with even powers, starting from 1.0 in 8.24 fixed point
    public static final int cosine(long angle) {
        oddDivisor = 2L;
        sign = -1L;
        // One below 1.0, so cos 0 shifts to 32767; 1 << 24 would give 32768, which the short cast
        // in buildTables turns into -32768.
        accumulator = 16777215L;
        termIndex = 0;
        while (termIndex < termCount) {
            accumulator += sign * (power(angle, oddDivisor) / factorial(oddDivisor));
            oddDivisor += 2L;
            sign *= -1L;
            ++termIndex;
        }
        return (int) (accumulator >> 9);
    }

    public static final long factorial(long n) {
        TrigTables.factorialInput = n;
        resultValue = 1L;
        powIndex = 0;
        while (powIndex < n) {
            // Multiplies n, n - 1, … down to 1, giving n!. Five terms reach 11! for sine, which
            // fits in a long.
            resultValue *= factorialInput;
            factorialInput -= 1L;
            ++powIndex;
        }
        return resultValue;
    }

    public static final long power(long base, long exp) {
        TrigTables.resultValue = base;
        if (exp > 1) {
            powIndex = 1;
            while (powIndex < exp) {
                // Each step is a fixed-point multiply: two 8.24 values give 48 fraction bits, and
                // >> 24 brings the result back to 8.24. An exp of 1 or less returns base
                // unchanged.
                TrigTables.resultValue = TrigTables.resultValue * base >> 24;
                ++powIndex;
            }
        }
        return TrigTables.resultValue;
    }
}
