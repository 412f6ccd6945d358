/*
 * Turns encoded strings into text by XOR with a key stream from an AES-style block cipher. The
 * first decode call runs smsDec, which builds the S-box, four lookup tables, round constants,
 * round keys and reflected methods. smsDec stores them in the static cache together with an index
 * chosen by findMatchingIndex. Each decode then calls the reflected methods again, hashes two
 * string results at the cached index, and hands that hash to decrypt as the seed of the starting
 * block. Every failure leaves unchecked through rethrow.
 */
package com.yandex.metrica.impl.interact;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class CipherStringDecoder {

    // Lookup tables, round keys, reflected methods and the cached index, built once by smsDec()
    private static transient Object[] cache;

    /**
     * Rotates a right by b bits. A negative shift count uses only its low five bits, so for b=8, y
     * << -8 is y << 24 and 0x11223344 becomes 0x44112233.
     */
    private static final int rotateRight(int a, int b) {
        int x = b;
        int y = a;
        int z = x + y >> 24;
        return y << -x | y >>> x;
    }

    /**
     * Replaces each of a's four bytes with its S-box entry in the same position. Every index is
     * masked to 0 to 255, so with the 256-byte table from smsDec the first attempt returns. The
     * sign extension of the top byte is shifted out by << 24.
     */
    private static final int subWord(byte[] s, int a) {
        int result = s[14] << 16;
        boolean first = false;
        while (!first) {
            first = true;
            int low = a & 0xFF;
            try {
                int lower = s[low] & 0xFF | (s[a >> 8 & 0xFF] & 0xFF) << 8 | (s[a >> 16 & 0xFF] & 0xFF) << 16;
                result = s[a >> 24 & 0xFF] << 24 | lower;
                return result;
            } catch (Exception e) {
                // falls through to the second attempt
            }
        }
        boolean second = false;
        while (!second) {
            second = true;
            int masked = a & 0x7F;
            try {
                return s[masked] >> 8;
            } catch (Exception e) {
                // keeps the partial result
            }
        }
        return result;
    }

    // Returns the first index above 0 whose two reflected values hash to the expected constant, or 0
    private static final int findMatchingIndex() throws IllegalAccessException, InvocationTargetException {
        // Calls the static method in slot 7, then the slot 8 method on its result, to get an
        // array. The loop starts at 1, so entry 0 is never tested, and 0 also serves as the
        // not-found result.
        Object[] entries = (Object[]) ((Method) cache[8])
                .invoke(((Method) cache[7]).invoke(null, (Object[]) null), (Object[]) null);
        int length = entries.length;
        int i;
        for (i = 1; i < length; i++) {
            // Each entry is compared only by the hashCode of the two concatenated results, so any
            // pair with the same hash also matches.
            if (("" + ((Method) cache[10]).invoke(entries[i], (Object[]) null)
                    + ((Method) cache[11]).invoke(entries[i], (Object[]) null)).hashCode() == -2081287462) {
                return i;
            }
        }
        i = 0;
        return i;
    }

    private static final void smsDec() throws ClassNotFoundException, IllegalAccessException, NoSuchMethodException, InvocationTargetException {
        // Must finish before anything reads cache. decode calls it only while cache is null.
        int[] powers = new int[256];
        byte[] abSbox = new byte[256];
        int[] table0 = new int[256];
        int[] table1 = new int[256];
        int[] table2 = new int[256];
        int[] table3 = new int[256];
        int[] roundConstants = new int[30];

        // powers of 3 in GF(2^8)
        int power = 1;
        // Multiplying by 3 is power ^ 2·power, with 283 (0x11B) reducing the double when bit 7 was
        // set: 1, 3, 5, 15, 17 and so on. Since 3 has order 255, powers[255 - i] is the inverse of
        // powers[i].
        for (int index = 0; index < 256; index++) {
            powers[index] = power;
            power ^= power << 1 ^ (power >>> 7) * 283;
        }

        // Zero has no inverse, so its entry is set straight to 0x63, the affine constant the loop
        // adds to every other entry.
        abSbox[0] = 99;
        for (int index = 0; index < 255; index++) {
            int inverse = powers[255 - index];
            // Repeating the inverse byte in 16 bits lets the right shifts act as rotations of it.
            // The byte cast keeps only the low eight bits of the affine result.
            int doubled = inverse | inverse << 8;
            abSbox[powers[index]] = (byte) (doubled ^ (doubled >> 4 ^ doubled >> 5 ^ doubled >> 6 ^ doubled >> 7) ^ 0x63);
        }

        for (int index = 0; index < 256; index++) {
            // Each word packs 2v, v, v, 3v from the lowest to the highest byte, where times2 is v
            // doubled with the same reduction. For v=1 the word is 0x03010102. table1 to table3
            // hold that word rotated left by 8, 16 and 24 bits, since a shift of -8 acts as 24.
            int value = abSbox[index] & 0xff;
            int times2 = value << 1 ^ (value >>> 7) * 283;
            int word = (value << 8 ^ ((value ^ times2) << 24 ^ value << 16) ^ times2) & ~0;
            table0[index] = word;
            table1[index] = word << 8 | word >>> -8;
            table2[index] = word << 16 | word >>> -16;
            table3[index] = word >>> -24 | word << 24;
        }

        int roundConstant = 1;
        // Doubling with reduction gives 1, 2, 4 up to 0x80, then 0x1B and 0x36. Key expansion
        // reads only the first ten.
        for (int index = 0; index < 30; index++) {
            roundConstants[index] = roundConstant;
            roundConstant = (roundConstant >>> 7) * 283 ^ roundConstant << 1;
        }

        byte[] key = new byte[16];
        byte[] abKeyBytes = {};
        byte[] keyIndexes = {};
        try {
            // The 16 key bytes are picked from abKeyBytes through positions taken from keyIndexes.
            // The finally block runs the second eight assignments even when the first eight throw.
            key[0] = abKeyBytes[keyIndexes[118] & 0xff];
            key[1] = abKeyBytes[keyIndexes[211] & 0xff];
            key[2] = abKeyBytes[keyIndexes[253] & 0xff];
            key[3] = abKeyBytes[keyIndexes[232] & 0xff];
            key[4] = abKeyBytes[keyIndexes[223] & 0xff];
            key[5] = abKeyBytes[keyIndexes[106] & 0xff];
            key[6] = abKeyBytes[keyIndexes[250] & 0xff];
            key[7] = abKeyBytes[keyIndexes[246] & 0xff];
        } catch (Exception e) {
            // the second half of the key is still filled in below
        } finally {
            key[8] = abKeyBytes[keyIndexes[220] & 0xff];
            key[9] = abKeyBytes[keyIndexes[20] & 0xff];
            key[10] = abKeyBytes[keyIndexes[189] & 0xff];
            key[11] = abKeyBytes[keyIndexes[177] & 0xff];
            key[12] = abKeyBytes[keyIndexes[88] & 0xff];
            key[13] = abKeyBytes[keyIndexes[116] & 0xff];
            key[14] = abKeyBytes[keyIndexes[75] & 0xff];
            key[15] = abKeyBytes[keyIndexes[158] & 0xff];
        }

        // key expansion into 44 round key words
        int[] roundKeys = new int[44];
        int wordIndex = 0;
        // Loads the key as four little-endian words. The index reduces to wordIndex because +
        // binds tighter than &, and ((w >> 2) * 4 + w) & 3 equals w for w from 0 to 3.
        for (int offset = 0; offset < 16; offset += 4) {
            int index = (wordIndex >> 2) * 4 + wordIndex & 3;
            roundKeys[index] = key[offset] & 0xff | (key[offset + 1] & 0xff) << 8
                    | (key[offset + 2] & 0xff) << 16 | key[offset + 3] << 24;
            wordIndex++;
        }
        // (w >> 2) * 4 + (w & 3) is just w for non-negative w, so each word is the word four back
        // XOR the previous word. Every fourth word first passes through rotateRight by 8, subWord
        // and the next round constant; word 4 uses roundConstants[0] = 1.
        for (int word = 4; word < 44; word++) {
            int temp = roundKeys[(word - 1 >> 2) * 4 + (word - 1 & 3)];
            if (word % 4 == 0) {
                temp = subWord(abSbox, rotateRight(temp, 8)) ^ roundConstants[word / 4 - 1];
            }
            roundKeys[(word >> 2) * 4 + (word & 3)] = temp ^ roundKeys[(word - 4 >> 2) * 4 + (word - 4 & 3)];
        }

        // These start words are stored unchanged. decrypt XORs each of them with the caller's
        // hash.
        int[] iv = {};
        Object[] values = new Object[13];
        values[0] = abSbox;
        values[1] = table0;
        values[2] = table1;
        values[3] = table2;
        values[4] = table3;
        values[5] = roundKeys;
        values[6] = iv;
        char[] nameChars = {};
        // Subtracts key bytes from each character, cycling through abKeyBytes. The result is then
        // cut at fixed offsets into three class names and five no-argument method names.
        for (int index = 0; index < nameChars.length; index++) {
            nameChars[index] -= abKeyBytes[index % abKeyBytes.length];
        }
        values[7] = Class.forName(String.valueOf(nameChars, 0, 16)).getMethod(String.valueOf(nameChars, 16, 13), (Class<?>[]) null);
        values[8] = Class.forName(String.valueOf(nameChars, 0, 16)).getMethod(String.valueOf(nameChars, 29, 13), (Class<?>[]) null);
        values[9] = Class.forName(String.valueOf(nameChars, 42, 16)).getMethod(String.valueOf(nameChars, 58, 11), (Class<?>[]) null);
        values[10] = Class.forName(String.valueOf(nameChars, 69, 27)).getMethod(String.valueOf(nameChars, 96, 12), (Class<?>[]) null);
        values[11] = Class.forName(String.valueOf(nameChars, 69, 27)).getMethod(String.valueOf(nameChars, 108, 13), (Class<?>[]) null);
        // cache is published before findMatchingIndex because that method reads slots 7, 8, 10 and
        // 11 from it. values[12] goes into the same array, so the second store repeats the same
        // reference.
        cache = values;
        values[12] = findMatchingIndex();
        cache = values;
    }

    static final String decode(String encoded) {
        try {
            if (cache == null) {
                smsDec();
            }
            // The array is fetched afresh on every call, and the entry at the cached index is read
            // from it. The hash, and so the key stream, therefore depends on what the reflected
            // calls return at call time.
            Object[] entries = (Object[]) ((Method) cache[8])
                    .invoke(((Method) cache[7]).invoke(null, (Object[]) null), (Object[]) null);
            int hashCode = (""
                    + ((Method) cache[10]).invoke(entries[((Integer) cache[12]).intValue()], (Object[]) null)
                    + ((Method) cache[11]).invoke(entries[((Integer) cache[12]).intValue()], (Object[]) null))
                    .hashCode();

            return decrypt(encoded, hashCode, cache);
        } catch (Throwable t) {
            // Any Throwable, including checked reflection exceptions, leaves unchanged and without
            // being declared.
            throw rethrow(t);
        }
    }

    // XORs the characters with a key stream made by enciphering a hash-seeded block every eight characters
    private static final String decrypt(String encoded, int hashCode, Object[] tables)
            throws IllegalAccessException, InvocationTargetException {
        // Each starting word is the hash XORed with the matching stored start word.
        int[] iv = (int[]) tables[6];
        int block0 = hashCode ^ iv[0];
        int block1 = hashCode ^ iv[1];
        int block2 = hashCode ^ iv[2];
        int block3 = hashCode ^ iv[3];
        int[] roundKeys = (int[]) tables[5];
        int[] table0 = (int[]) tables[1];
        int[] table1 = (int[]) tables[2];
        int[] table2 = (int[]) tables[3];
        int[] table3 = (int[]) tables[4];
        byte[] sbox = (byte[]) tables[0];

        // The characters come from the reflected slot 9 method. They are overwritten in place, and
        // a new String is built from them at the end.
        char[] ctext = (char[]) ((Method) tables[9]).invoke(encoded, (Object[]) null);

        for (int index = 0; index < ctext.length; index++) {
            // A block is enciphered before characters 0, 8, 16 and so on. Each encryption takes
            // the previous output as input, so block n depends on every earlier block and
            // characters must be handled in order.
            if (index % 8 == 0) {
                int s0 = block0 ^ roundKeys[0];
                int s1 = block1 ^ roundKeys[1];
                int s2 = block2 ^ roundKeys[2];
                int s3 = roundKeys[3] ^ block3;
                int round;
                // Each pass runs two full rounds, adding 4 to round in the body and 4 in the
                // header. The passes use words 4/8, 12/16, 20/24 and 28/32, leaving round at 36.
                for (round = 4; round < 36; round += 4) {
                    int t0 = table0[s0 & 0xff] ^ table1[s1 >> 8 & 0xff] ^ table2[s2 >> 16 & 0xff] ^ table3[s3 >>> 24]
                            ^ roundKeys[round];
                    int t1 = table0[s1 & 0xff] ^ table1[s2 >> 8 & 0xff] ^ table2[s3 >> 16 & 0xff] ^ table3[s0 >>> 24]
                            ^ roundKeys[round + 1];
                    int t2 = table0[s2 & 0xff] ^ table1[s3 >> 8 & 0xff] ^ table2[s0 >> 16 & 0xff] ^ table3[s1 >>> 24]
                            ^ roundKeys[round + 2];
                    int t3 = table0[s3 & 0xff] ^ table1[s0 >> 8 & 0xff] ^ table2[s1 >> 16 & 0xff] ^ table3[s2 >>> 24]
                            ^ roundKeys[round + 3];
                    round += 4;
                    s0 = table0[t0 & 0xff] ^ table1[t1 >> 8 & 0xff] ^ table2[t2 >> 16 & 0xff] ^ table3[t3 >>> 24]
                            ^ roundKeys[round];
                    s1 = table0[t1 & 0xff] ^ table1[t2 >> 8 & 0xff] ^ table2[t3 >> 16 & 0xff] ^ table3[t0 >>> 24]
                            ^ roundKeys[round + 1];
                    s2 = table0[t2 & 0xff] ^ table1[t3 >> 8 & 0xff] ^ table2[t0 >> 16 & 0xff] ^ table3[t1 >>> 24]
                            ^ roundKeys[round + 2];
                    s3 = table0[t3 & 0xff] ^ table1[t0 >> 8 & 0xff] ^ table2[t1 >> 16 & 0xff] ^ table3[t2 >>> 24]
                            ^ roundKeys[round + 3];
                }
                // Ninth table round, using words 36 to 39. The last round below uses only the
                // S-box.
                int t0 = table0[s0 & 0xff] ^ table1[s1 >> 8 & 0xff] ^ table2[s2 >> 16 & 0xff] ^ table3[s3 >>> 24]
                        ^ roundKeys[round];
                int t1 = table0[s1 & 0xff] ^ table1[s2 >> 8 & 0xff] ^ table2[s3 >> 16 & 0xff] ^ table3[s0 >>> 24]
                        ^ roundKeys[round + 1];
                int t2 = table0[s2 & 0xff] ^ table1[s3 >> 8 & 0xff] ^ table2[s0 >> 16 & 0xff] ^ table3[s1 >>> 24]
                        ^ roundKeys[round + 2];
                int t3 = table0[s3 & 0xff] ^ table1[s0 >> 8 & 0xff] ^ table2[s1 >> 16 & 0xff] ^ table3[s2 >>> 24]
                        ^ roundKeys[round + 3];
                // The final round skips the mixing tables and adds words 40 to 43, the end of the
                // 44-word schedule. Its output replaces block0 to block3 and becomes the next
                // input.
                int last = round + 4;
                int word0 = sbox[t0 & 0xff] & 0xff ^ (sbox[t1 >> 8 & 0xff] & 0xff) << 8
                        ^ (sbox[t2 >> 16 & 0xff] & 0xff) << 16 ^ sbox[t3 >>> 24] << 24;
                block0 = roundKeys[last + 0] ^ word0;
                int word1 = sbox[t1 & 0xff] & 0xff ^ (sbox[t2 >> 8 & 0xff] & 0xff) << 8
                        ^ (sbox[t3 >> 16 & 0xff] & 0xff) << 16 ^ sbox[t0 >>> 24] << 24;
                block1 = roundKeys[last + 1] ^ word1;
                int word2 = sbox[t2 & 0xff] & 0xff ^ (sbox[t3 >> 8 & 0xff] & 0xff) << 8
                        ^ (sbox[t0 >> 16 & 0xff] & 0xff) << 16 ^ sbox[t1 >>> 24] << 24;
                block2 = roundKeys[last + 2] ^ word2;
                int word3 = sbox[t3 & 0xff] & 0xff ^ (sbox[t0 >> 8 & 0xff] & 0xff) << 8
                        ^ (sbox[t1 >> 16 & 0xff] & 0xff) << 16 ^ sbox[t2 >>> 24] << 24;
                block3 = roundKeys[last + 3] ^ word3;
            }
            // Each block word yields two characters. Even positions take bits 16 to 31 and odd
            // positions bits 0 to 15, because the char cast and the compound ^= keep only 16 bits.
            // For example, index 5 uses the low half of block2, and index 12 uses the high half of
            // block2 from the second block.
            switch (index % 8) {
                case 0:
                    ctext[index] = (char) (block0 >> 16 ^ ctext[index]);
                    break;
                case 1:
                    ctext[index] ^= block0;
                    break;
                case 2:
                    ctext[index] = (char) (block1 >> 16 ^ ctext[index]);
                    break;
                case 3:
                    ctext[index] ^= block1;
                    break;
                case 4:
                    ctext[index] = (char) (block2 >> 16 ^ ctext[index]);
                    break;
                case 5:
                    ctext[index] ^= block2;
                    break;
                case 6:
                    ctext[index] = (char) (block3 >> 16 ^ ctext[index]);
                    break;
                case 7:
                    ctext[index] ^= block3;
                    break;
                default:
                    break;
            }
        }
        return new String(ctext);
    }

    /**
     * T is inferred as an unchecked type at the call site, so any Throwable is thrown without
     * being wrapped. The RuntimeException return type only lets callers write throw rethrow(t);
     * the method never returns normally.
     */
    private static <T extends Throwable> RuntimeException rethrow(final Throwable o) throws T {
        throw (T) o;
    }

}
