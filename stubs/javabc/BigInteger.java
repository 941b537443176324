// Stand-in for the Codename One bouncycastle port's javabc.BigInteger: handing on to java.math.BigInteger, so the served bcprov takes it.
package javabc;

public class BigInteger extends java.math.BigInteger {
    public BigInteger(byte[] val) {
        super(val);
    }

    public static BigInteger valueOf(long val) {
        return new BigInteger(java.math.BigInteger.valueOf(val).toByteArray());
    }
}
