package com.google.iot.cbor;

/**
 * A class for processing IEEE 754 half-precision floats.
 * <p>
 * The IEEE 754 standard specifies an f16 as having the following bit assignments:
 * <ul>
 * <li> Bit 15 - the sign bit </li>
 * <li> Bits 10-14 - the exponent (5 bits) </li>
 * <li> Bits 0-9 - the significand (10 bits) </li>
 * </ul>
 * 
 * The minimum representable normalized number is 2<sup>-14</sup> (6.1 x 10<sup>-5</sup>),
 * i.e. it has a negative exponent of -14 and a significand of 1.0, represented by a
 * binary16 as:
 * 
 * <pre>
 *   0 00001 0000000000
 *   S EEEEE MMMMMMMMMM
 * </pre>
 * where 'S' is the sign, 'E' is the exponent and 'M' is the significand.  This number is
 * called the Half smallest positive normal number.
 * <p>
 * Smaller numbers can be represented by <em>f16 denormals</em>.  The Half
 * smallest positive denormal number is 2<sup>-24</sup> (approximately 6.0 x 10<sup>-8</sup>)
 * represented by the binary16 as:
 * 
 * <pre>
 *   0 00000 0000000001
 * </pre>
 * <p>
 * This class provides static final constants and static methods for converting floats
 * to/from f16.
 */
final class Half {
    /**
     * The number of bits used to represent a f16 value.
     */
    public static float SIZE = 16;

    /**
     * The infinity bitmask value in a f16 value.
     */
    private static final int FP16_EXPONENT_MASK = 0x1f;

    private static final int FP16_SIGN_MASK = 0x8000;
    private static final int FP16_SIGN_SHIFT = 15;
    /**
     * Ten significand bits; a float has 23, so widening shifts by 13 and narrowing drops 13.
     */
    private static final int FP16_SIGNIFICAND_MASK = 0x3ff;
    private static final int FP16_EXPONENT_SHIFT = 10;
    /**
     * Bias 15, so a stored exponent of 15 means 2^0 and the stored range 1..30 covers 2^-14..2^15.
     */
    private static final int FP16_EXPONENT_BIAS = 15;

    private static final int FP32_SIGN_SHIFT = 31;
    private static final int FP32_EXPONENT_SHIFT = 23;
    private static final int FP32_EXPONENT_MASK = 0xff;
    private static final int FP32_SIGNIFICAND_MASK = 0x7fffff;
    private static final int FP32_EXPONENT_BIAS = 127;

    /**
     * Bit pattern of the float 0.5, used to scale f16 denormals into float values.
     */
    private static final int FP32_DENORMAL_MAGIC = 0x3f000000;
    /**
     * Equals 0.5f; subtracting it leaves only the significand part of a denormal.
     */
    private static final float FP32_DENORMAL_FLOAT = Float.intBitsToFloat(FP32_DENORMAL_MAGIC);
        
    /**
     * A float NaN value, i.e. not a number.
     */
    
    public static final float NaN = Float.NaN;
  
    /**
     * A float positive infinity.
     */
    public static final float POSITIVE_INFINITY = Float.POSITIVE_INFINITY;
  
    /**
     * A float negative infinity.
     */
    public static final float NEGATIVE_INFINITY = Float.NEGATIVE_INFINITY;

    /**
     * Inclusive lower bound of the range of integers that can be represented by
     * this class without loss of precision, i.e. floating point values are
     * exactly represented for this range of integers.
     */
    public static int MIN_EXACT_INT_RANGE_VALUE = -2048;

    /**
     * Inclusive upper bound of the range of integers that can be represented by
     * this class without loss of precision, i.e. floating point values are
     * exactly represented for this range of integers.
     */
    public static int MAX_EXACT_INT_RANGE_VALUE = 2048;

    /**
     * The value of the largest exponent possible in a f16.
     */
    public static final int MAX_EXPONENT = 0x000f;

    /**
     * The value of the smallest exponent possible in a f16.
     */
    public static final int MIN_EXPONENT = -0x000e;

    /**
     * The largest positive value (2 - 2<sup>-10</sup>) * 2<sup>15</sup> that
     * can be represented by a f16.
     */
    public static final float MAX_VALUE = ((float)(2 - 1/1024f)) * (1 << 15);

    /**
     * This is the smallest positive <em>normal</em> value (1 * 2<sup>-14</sup>) that 
     * can be represented by a f16. This is larger than the smallest number that
     * can be represented. To represent smaller denormals requires a loss of precision.
     */
    public static final float MIN_VALUE = 1f / (1 << 14);

    /**
     * This is the smallest positive value (2<sup>-24</sup>) that can be represented by a f16.
     */
    public static final float MIN_NORMAL = 1f / (1 << 24);

    /**
     * A value close to the smallest difference to 1 that can be represented by a f16.
     */
    public static final float EPSILON = 1f / (1 << 10);

    private Half() {
        // This class is not intended to be instantiated, thus constructor is
        // made private.
    }

    /**
     * Convert a 16-bit f16 bit representation to a standard 32-bit float
     * value.
     *
     * @param halfShortBits
     *            a short value that must use the IEEE 754 standard's bit
     *            representation format for a f16.
     *
     * @return the f16 converted to a 32-bit float value.
     */
    public static float shortBitsToFloat(final short halfShortBits) {
        // Masking stops the short's sign from extending into the upper bits, so the shifts below
        // see only 16 bits.
        final int half = halfShortBits & 0xFFFF;
        final int sign = half & FP16_SIGN_MASK; // sign of f16
        final int exp = (half >>> FP16_EXPONENT_SHIFT) & FP16_EXPONENT_MASK;
        final int sig = half & FP16_SIGNIFICAND_MASK; // significand of f16

        int outExp = 0;
        int outSig;

        if (exp == 0) {
            if (sig != 0) {
                // Denormalized number: place the significand below 0.5 and subtract 0.5
                final float denormal = Float.intBitsToFloat(sig + FP32_DENORMAL_MAGIC) - FP32_DENORMAL_FLOAT;
                return sign != 0 ? -denormal : denormal;
            }
            // Exponent and significand both zero is +0 or -0; the sign is kept.
            outSig = 0;
        } else {
            outSig = sig << 13;
            if (exp == FP16_EXPONENT_MASK) {
                // half is +/-Infinity or NaN
                outExp = FP32_EXPONENT_MASK;
            } else {
                // Rebias, e.g. stored 15 (value 1.0) becomes 127.
                outExp = exp - FP16_EXPONENT_BIAS + FP32_EXPONENT_BIAS;
            }
        }

        // Convert f16 to FP32.
        final int result = (sign << 16) | (outExp << FP32_EXPONENT_SHIFT) | outSig;

        // Shifting the masked sign (bit 15) left by 16 moves it to bit 31.
        return Float.intBitsToFloat(result);
    }

    /**
     * Create a raw short f16 value from the specified float. This is only necessary if the caller
     * wishes to read the raw bits.
     *
     * @return a 16bit short which is the bit pattern of a f16 which is the closest approximation possible as a Half to the passed in float.
     */
    public static short floatToRawShortBits(final float value) {
        final int f32 = Float.floatToRawIntBits(value);

        final int sign = f32 >>> FP32_SIGN_SHIFT;
        int exponent = (f32 >>> FP32_EXPONENT_SHIFT) & FP32_EXPONENT_MASK;
        int mantissa = (f32 & FP32_SIGNIFICAND_MASK);
        
        if (exponent == 0xFF) { // INF, NaN
            if (mantissa != 0) { // NaN
                // Any NaN becomes a quiet half NaN with significand 0x200; the float payload is
                // dropped, the sign kept.
                return (short)(sign << FP16_SIGN_SHIFT | FP16_EXPONENT_MASK << FP16_EXPONENT_SHIFT | 0x200);
            } else { // INF
                return (short)(sign << FP16_SIGN_SHIFT | FP16_EXPONENT_MASK << FP16_EXPONENT_SHIFT);
            }
        }
        
        // Check for out of range exponent (too big or too small).
        final int unbiasedExponent = exponent - FP32_EXPONENT_BIAS;
        final int biasedHalfExponent = unbiasedExponent + FP16_EXPONENT_BIAS;

        // A stored exponent of 31 or more cannot be a finite half, so the value becomes signed
        // infinity.
        if (biasedHalfExponent >= FP16_EXPONENT_MASK) { // Exponent is too big
            return (short)(sign << FP16_SIGN_SHIFT | FP16_EXPONENT_MASK << FP16_EXPONENT_SHIFT);
        }
        
        if (biasedHalfExponent <= 0) { // Exponent is too small            
            // Below -10, even rounding cannot reach the smallest denormal 2^-24, so the result is
            // signed zero.
            if (biasedHalfExponent < -10) { // Way too small                
                return (short)(sign << FP16_SIGN_SHIFT);
            }
            
            // Denormalized half: the exponent bits stay zero.
                        
            mantissa |= 0x800000; // Set the implicit 24th bit on the mantissa.
                        
            // Shift the mantissa down by the amount the exponent lies below the half range,
            // keeping 13 extra bits for rounding.
            int halfMantissa = mantissa >> (1 - biasedHalfExponent);
            
            // Round up if the highest dropped bit is set.
            if ((halfMantissa & 0x1000) != 0) {
                // A carry out of the ten bits yields 0x400, the smallest normal half.
                halfMantissa += 0x2000;
            }
            return (short)((sign << FP16_SIGN_SHIFT | (halfMantissa >> 13)));
        }
        
        // Drop the 13 low bits of the mantissa that do not fit in a f16.
        int result = mantissa >> 13;

        if ((mantissa & 0x1000) != 0) { // Round off 13th bit
            // Adding 1 to the packed bits lets a carry from a full significand move into the
            // exponent, up to infinity. Ties round up in magnitude.
            return (short)((sign << FP16_SIGN_SHIFT | biasedHalfExponent << FP16_EXPONENT_SHIFT | result) + 1);
        }
        
        // Mixin both the exponent and mantissa to get the value.
        return (short)((sign << FP16_SIGN_SHIFT | biasedHalfExponent << FP16_EXPONENT_SHIFT | result));
    }

}
