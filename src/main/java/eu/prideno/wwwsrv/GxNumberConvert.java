/*
 * Formats a decimal byte count as text with a unit: SI divides by 1000 and uses kB to EB, IEC
 * divides by 1024 and uses KiB to EiB. Null or empty input gives an empty string, and text that
 * Long.parseLong rejects comes back unchanged.
 */
package eu.prideno.wwwsrv;

import java.text.CharacterIterator;
import java.text.StringCharacterIterator;

public enum GxNumberConvert {
    SI,
    IEC;
    public String convert(String value) {
        if (value==null||value.isEmpty()) return "";
        try {
            long v = Long.parseLong(value);
            String s;
            switch (this) {
                case SI: {
                    if (-1000 < v && v < 1000) {
                        return v + " B";
                    }
                    CharacterIterator ci = new StringCharacterIterator("kMGTPE");
                    // The bound 999_950 moves to the next unit any value that would otherwise
                    // print as 1000.0. For example, 1_500_000 ends as 1500 at M and prints 1.5 MB,
                    // while 999_949 stays at k and prints 999.9 kB.
                    while (v <= -999_950 || v >= 999_950) {
                        v /= 1000;
                        ci.next();
                    }
                    return String.format("%.1f %cB", v / 1000.0, ci.current());
                }
                case IEC: {

                    // Math.abs of Long.MIN_VALUE stays negative, so that value is clamped to
                    // Long.MAX_VALUE.
                    long absB = v == Long.MIN_VALUE ? Long.MAX_VALUE : Math.abs(v);
                    if (absB < 1024) {
                        s=v + " B";
                    } else {
                        long vx=absB;
                        CharacterIterator ci = new StringCharacterIterator("KMGTPE");
                        for (int i = 40; i >= 0 && absB > (0xfffccccccccccccL >> i); i -= 10) {
                            vx >>= 10;
                            ci.next();
                        }
                        vx *= Long.signum(v);
                        s=String.format("%.1f %ciB", vx / 1024.0, ci.current());
                    }
                    break;
                }
                default:
                    return value;
            }
            return s;
        }
        catch (Exception ex) {
            // not a number: the original text is returned
        }
        return value;
    }
}
