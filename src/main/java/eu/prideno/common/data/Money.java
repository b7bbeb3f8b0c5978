/*
 * Wraps an immutable BigDecimal as a monetary amount: each arithmetic, rounding and scaling method
 * delegates to the wrapped value and returns a new Money, so instances can be shared freely.
 * Construction either mirrors the BigDecimal constructors or goes through the static factories,
 * which include a conversion from hundredths and a lenient text parser. Equality and hashing
 * follow BigDecimal and so depend on scale, while compareTo and the sign tests compare
 * numerically. toString renders a fixed two-decimal grouped form through a shared DecimalFormat
 * template that is cloned on each call.
 */
package eu.prideno.common.data;

import eu.prideno.common.sdb.Aggregable;

import java.io.Serializable;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.MathContext;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;

public class Money implements Comparable<Money>, Serializable, Aggregable<Money>   {
    
    /**
     * The only state; it is final and every operation wraps a fresh result instead of changing it.
     */
    final BigDecimal value;

    /**
     * Both constants have scale 0, so ZERO.equals(new Money("0.00")) is false while compareTo
     * gives 0; use isZero for sign checks.
     */
    public static final Money ZERO = new Money(0);
    public static final Money ONE = new Money(1);
    
    public Money(char[] in, int offset, int len) {
        value = new BigDecimal(in, offset, len);
    }
    
    public Money(char[] in, int offset, int len, MathContext mc) {
        value = new BigDecimal(in, offset, len, mc);
    }
    
    public Money(char[] in) {
        value = new BigDecimal(in);
    }
    
    public Money(char[] in, MathContext mc) {
        value = new BigDecimal(in, mc);
    }
    
    public Money(String val) {
        value = new BigDecimal(val);
    }
    
    public Money(String val, MathContext mc) {
        value = new BigDecimal(val, mc);
    }
    
    /**
     * Takes the exact binary value of the double, so new Money(0.1) holds
     * 0.1000000000000000055511151231257827021181583404541015625, whereas valueOf(double) goes
     * through the double's string form and yields 0.1.
     */
    public Money(double val) {
        value = new BigDecimal(val);
    }
    
    public Money(double val, MathContext mc) {
        value = new BigDecimal(val, mc);
    }
    
    public Money(BigInteger val) {
        value = new BigDecimal(val);
    }
    
    public Money(BigInteger val, MathContext mc) {
        value = new BigDecimal(val, mc);
    }
    
    public Money(BigInteger unscaledVal, int scale) {
        value = new BigDecimal(unscaledVal, scale);
    }
    
    public Money(BigInteger unscaledVal, int scale, MathContext mc) {
        value = new BigDecimal(unscaledVal, scale, mc);
    }
    
    public Money(int val) {
        value = new BigDecimal(val);
    }
    
    public Money(int val, MathContext mc) {
        value = new BigDecimal(val, mc);
    }
    
    public Money(long val) {
        value = new BigDecimal(val);
    }
    
    public Money(long val, MathContext mc) {
        value = new BigDecimal(val, mc);
    }
    
    /**
     * Stores the given BigDecimal as is, with no rounding or scale change, so its scale carries
     * into later results.
     */
    public Money(final BigDecimal value) {
        this.value = value;
    }
    
    /**
     * Builds unscaledVal × 10^-scale, e.g. valueOf(1250, 2) is 12.50 with scale 2.
     */
    public static Money valueOf(long unscaledVal, int scale) {
        return new Money(BigDecimal.valueOf(unscaledVal, scale));
    }
    
    public static Money valueOf(long val) {
        return new Money(BigDecimal.valueOf(val));
    }
    
    /**
     * Reads an amount given in hundredths. Division by 100 always terminates, so this exact divide
     * never throws, and the result takes the smallest scale that holds the quotient: 1250 gives
     * 12.5, 1200 gives 12, 1 gives 0.01.
     */
    public static Money fromPrecission2Int(int val) {
        return new Money(BigDecimal.valueOf(val).divide(new BigDecimal(100)));
    }
    
    public static Money valueOf(double val) {
        return new Money(BigDecimal.valueOf(val));
    }
    
    // Arithmetic Operation
    
    @Override
    public Money add(final Money augend) {
        // Exact sum whose scale is the larger operand scale, e.g. 1.5 + 2.25 = 3.75.
        return new Money(value.add(augend.value));
    }
    
    public Money add(final Money augend, final MathContext mc) {
        return new Money(value.add(augend.value, mc));
    }
    
    public Money subtract(final Money subtrahend) {
        return new Money(value.subtract(subtrahend.value));
    }
    
    public Money subtract(final Money subtrahend, final MathContext mc) {
        return new Money(value.subtract(subtrahend.value, mc));
    }
    
    public Money multiply(final Money multiplicand) {
        return new Money(value.multiply(multiplicand.value));
    }
    
    public Money multiply(final Money multiplicand, final MathContext mc) {
        return new Money(value.multiply(multiplicand.value, mc));
    }
    
    public Money divide(final Money divisor, int scale, int roundingMode) {
        return new Money(value.divide(divisor.value, scale, roundingMode));
    }
    
    public Money divide(final Money divisor, int scale, RoundingMode roundingMode) {
        return new Money(value.divide(divisor.value, scale, roundingMode));
    }

    public Money divide(final Money divisor, int roundingMode) {
        return new Money(value.divide(divisor.value, roundingMode));
    }

    public Money divide(final Money divisor, RoundingMode roundingMode) {
        return new Money(value.divide(divisor.value, roundingMode));
    }

    /**
     * Exact quotient only: a non-terminating result such as 1 / 3 makes BigDecimal throw
     * ArithmeticException, so pass a scale and rounding mode or a MathContext for arbitrary
     * divisors. A zero divisor throws ArithmeticException in every divide, divideToIntegralValue
     * and remainder form.
     */
    public Money divide(final Money divisor) {
        return new Money(value.divide(divisor.value));
    }
    
    public Money divide(final Money divisor, final MathContext mc) {
        return new Money(value.divide(divisor.value, mc));
    }
    
    /**
     * Integer part of the quotient, truncated toward zero: 7.5 / 2 gives 3, and remainder gives
     * the matching 7.5 - 3 × 2 = 1.5.
     */
    public Money divideToIntegralValue(final Money divisor) {
        return new Money(value.divideToIntegralValue(divisor.value));
    }
    
    public Money divideToIntegralValue(final Money divisor, final MathContext mc) {
        return new Money(value.divideToIntegralValue(divisor.value, mc));
    }
    
    public Money remainder(final Money divisor) {
        return new Money(value.remainder(divisor.value));
    }
    
    public Money remainder(final Money divisor, final MathContext mc) {
        return new Money(value.remainder(divisor.value, mc));
    }
    
    public Money pow(final int n) {
        return new Money(value.pow(n));
    }
    
    public Money pow(final int n, final MathContext mc) {
        return new Money(value.pow(n, mc));
    }
    
    public Money abs() {
        return new Money(value.abs());
    }
    
    public Money abs(final MathContext mc) {
        return new Money(value.abs(mc));
    }
    
    public Money negate() {
        return new Money(value.negate());
    }
    
    public Money negate(final MathContext mc) {
        return new Money(value.negate(mc));
    }
    
    public Money plus() {
        return new Money(value.plus());
    }

    public Money plus(final MathContext mc) {
        return new Money(value.plus(mc));
    }
    
    // Other Operations

    public int signum() {
        return value.signum();
    }
    
    public int scale() {
        return value.scale();
    }
    
    public int precision() {
        return value.precision();
    }
    
    public BigInteger unscaledValue() {
        return value.unscaledValue();
    }
    
    public Money round(MathContext mc) {
        return new Money(value.round(mc));
    }

    public Money setScale(int newScale, RoundingMode roundingMode) {
        return new Money(value.setScale(newScale, roundingMode));
    }

    public Money setScale(int newScale, int roundingMode) {
        return new Money(value.setScale(newScale, roundingMode));
    }

    public Money setScale(int newScale) {
        return new Money(value.setScale(newScale));
    }
    
    public Money movePointLeft(int n) {
        return new Money(value.movePointLeft(n));
    }
    
    public Money movePointRight(int n) {
        return new Money(value.movePointRight(n));
    }
    
    public Money scaleByPowerOfTen(int n) {
        return new Money(value.scaleByPowerOfTen(n));
    }
    
    public Money stripTrailingZeros() {
        return new Money(value.stripTrailingZeros());
    }
    
    /**
     * Uses BigDecimal.equals, which also requires equal scale, so 2.0 and 2.00 are not equal here
     * although compareTo returns 0. A BigDecimal argument is compared with the wrapped value
     * directly.
     */
    @Override
    public boolean equals(Object x) {
        if(!(x instanceof BigDecimal) && !(x instanceof Money)) {
            return false;
        }
        if(x instanceof BigDecimal) {
            return value.equals(x);
        } else {
            return value.equals(((Money)x).value);
        }
    }
    
    public Money min(final BigDecimal val) {
        return new Money(value.min(val));
    }
    
    public Money max(final BigDecimal val) {
        return new Money(value.max(val));
    }

    @Override
    public Money min(final Money val) {
        return new Money(value.min(val.value));
    }
    
    @Override
    public Money max(final Money val) {
        return new Money(value.max(val.value));
    }

    /**
     * Matches equals, so amounts that differ only in scale are separate HashMap keys, while a
     * TreeMap, which orders by compareTo, folds them into one.
     */
    @Override
    public int hashCode() {
        return value.hashCode();
    }
    
    @Override
    public String toString() {
        // Display text with exactly two decimals, not the full value: 0.125 becomes "0.12" and
        // 1234567 becomes "1,234,567.00". new Money(String) rejects the grouping commas, but parse
        // reads them back.
        return toFinancialString();
    }
    
    public String toEngineeringString() {
        return value.toEngineeringString();
    }
    
    static DecimalFormat df=new DecimalFormat("#,##0.00"); // template, copied per call: DecimalFormat is not thread-safe
    static {
        // Fixes the grouping and decimal separators so these two do not follow the default locale;
        // other symbols, such as the minus sign, still come from it.
        DecimalFormatSymbols dfs=new DecimalFormatSymbols();
        dfs.setGroupingSeparator(',');
        dfs.setDecimalSeparator('.');
        df.setDecimalFormatSymbols(dfs);
    }
    public String toPlainString() {
        return value.toPlainString();
    }
    
    public String toFinancialString() {
        // DecimalFormat rounds HALF_EVEN, so 2.345 gives "2.34" and 2.355 gives "2.36".
        return ((DecimalFormat)df.clone()).format(value);
    }
    
    public int toPrecission2Int() {
        // Amount in hundredths: multiplies by 100, rounds to 16 significant digits (which only
        // touches longer values), then intValue drops any remaining fraction toward zero, e.g.
        // 12.345 gives 1234 and -0.019 gives -1. Results outside int range keep only their low 32
        // bits.
        return value.multiply(BigDecimal.valueOf(100)).round(MathContext.DECIMAL64).intValue();
    }
    
    /**
     * Returns the wrapped instance itself, not a copy.
     */
    public BigDecimal toBigDecimal() {
        return value;
    }

    public BigInteger toBigInteger() {
        return value.toBigInteger();
    }
    
    public BigInteger toBigIntegerExact() {
        return value.toBigIntegerExact();
    }
    
    public long longValue() {
        return value.longValue();
    }
    
    public long longValueExact() {
        return value.longValueExact();
    }
    
    public int intValue() {
        return value.intValue();
    }
    
    public int intValueExact() {
        return value.intValueExact();
    }
    
    public short shortValueExact() {
        return value.shortValueExact();
    }
    
    public byte byteValueExact() {
        return value.byteValueExact();
    }
    
    public float floatValue() {
        return value.floatValue();
    }
    
    public double doubleValue() {
        return value.doubleValue();
    }
    
    public BigDecimal ulp() {
        return value.ulp();
    }
    
    /**
     * The sign tests use compareTo, so scale is ignored and 0.00 counts as zero.
     */
    public boolean isPositiveOrZero() {
        return value.compareTo(BigDecimal.ZERO) >= 0;
    }

    public boolean isPositive() {
        return value.compareTo(BigDecimal.ZERO) > 0;
    }

    public boolean isNegativeOrZero() {
        return value.compareTo(BigDecimal.ZERO) <= 0;
    }

    public boolean isNegative() {
        return value.compareTo(BigDecimal.ZERO) < 0;
    }

    public boolean isZero() {
        return value.compareTo(BigDecimal.ZERO) == 0;
    }
    
    public int compareTo(final BigDecimal val) {
        return value.compareTo(val);
    }
    
    @Override
    public int compareTo(final Money o) {
        // Numeric ordering, consistent with the sign tests but not with equals.
        return compareTo(o.value);
    }
    
    /**
     * Lenient parse that keeps only digits and separators. With a single separator kind, every
     * occurrence opens the fraction, so "1,234" parses as 1.234. Signs are dropped, so "-5" gives
     * 5. Input with no digits throws NumberFormatException. The result is exact and keeps the
     * fraction digits as written, so "12,50" gives 12.50.
     */
    public static Money parse(String v)
    {
        StringBuilder intPart=new StringBuilder();
        StringBuilder decPart=new StringBuilder();
        // 0 means no separator is skipped; it changes only when both '.' and ',' occur.
        char ignore=0;
        // When both separators occur, the earlier one is treated as a grouping separator
        if(v.contains(".") && v.contains(",") )
        {
            // E.g. "1.234,56": the comma follows the dot, so dots are skipped and the comma opens
            // the fraction, giving 1234.56; "1,234.50" likewise gives 1234.50.
            if(v.indexOf(',')<v.indexOf('.')) { ignore=',';
            }else
            {
                ignore='.';
            }
        }
        // Once set, dec stays true and later separators are skipped, so "1.2.3" gives 1.23.
        boolean dec=false;
        for(int i=0;i<v.length();i++)
        {
            char c=v.charAt(i);
            if(c==ignore) { continue;
            }else
            if(c=='.' || c==',') { dec=true;
            } else
            if(Character.isDigit(c))
            {
                // Character.isDigit also accepts non-ASCII digits. They are mapped to 0-9.
                int digit=Character.digit(c,10);
                if(dec) { decPart.append(digit);
                }else
                {
                    intPart.append(digit);
                }
            }
        }
        // The dot is always added; BigDecimal accepts an empty side of it, so "100" becomes "100."
        // = 100 and ",5" becomes ".5" = 0.5.
        return new Money(intPart.toString()+"."+decPart.toString());
    }
    
}
