/*
 * Turns a config string into a 64-bit generator seed with 64-bit FNV-1a, then passes the result
 * through Hash.mix.
 */
package fun.zalvelio.continents.core;

import fun.zalvelio.continents.core.noise.Hash;

/** Facts about the continents that come from outside the generator. */
public final class ContinentsInfo {

    private ContinentsInfo() {}

    /** The generator seed for a seed noise, from its parity config string: FNV-1a over the chars, then mixed. */
    public static long seedFromNoiseState(String parityConfigString) {
        long h = 0xCBF29CE484222325L;
        for (int i = 0; i < parityConfigString.length(); i++) {
            // Each UTF-16 char is XORed in as a whole 16-bit value, not as bytes, so non-ASCII
            // text hashes differently from byte-wise FNV-1a.
            h = (h ^ parityConfigString.charAt(i)) * 0x100000001B3L;
        }
        return Hash.mix(h);
    }
}
