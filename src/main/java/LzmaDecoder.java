/**
 * Decompresses an LZMA stream held in memory into the static outputBuffer. decompress splits off
 * the 13-byte header, reads the output size and the lc, lp and pb parameters, sizes the
 * probability table and calls decodeBlock. decodeBlock drives a range decoder (setInput,
 * decodeBit, decodeDirectBits) and the tree helpers to read literals, matches and repeated
 * matches, copying earlier output for each match. All state is static, so one decompression runs
 * at a time and its result stays in outputBuffer.
 */
public final class LzmaDecoder {
    public static byte[] inputBuffer;

    public static int inputPos;

    public static int inputLength;

    public static byte[] outputBuffer;

    private static short[] probs;

    public static long range;

    public static long code;

    private static int readByte() {
        // Reading past the end yields 0xFF rather than throwing, so renormalisation always gets a
        // byte.
        return inputPos == inputLength ? 0xFF : (inputBuffer[inputPos++] & 0xFF);
    }

    private static void setInput(byte[] data, int length) {
        inputBuffer = data;
        inputLength = length;
        inputPos = 0;
        code = 0L;
        // The range starts at 2^32-1 and the first five input bytes form the code, the usual LZMA
        // range-coder start.
        range = 4294967295L;
        for (int i = 0; i < 5; i++) {
            code = code << 8 | readByte();
        }
    }

    private static int decodeBit(int p) {
        // Probabilities are 11-bit (2048 is 1.0); the bound splits the range by the chance of a 0,
        // and each probability then moves 1/32 of the way toward the decoded bit.
        long bound = (range >> 11) * probs[p];
        if (code < bound) {
            range = bound;
            int delta = 2048 - probs[p];
            probs[p] += delta >> 5;
            // Renormalise: once range falls below 2^24 one more input byte is shifted in, keeping
            // the top byte of range non-zero.
            if (range < 16777216L) {
                code = code << 8 | readByte();
                range <<= 8;
            }
            return 0;
        }
        range -= bound;
        code -= bound;
        probs[p] -= probs[p] >> 5;
        if (range < 16777216L) {
            code = code << 8 | readByte();
            range <<= 8;
        }
        return 1;
    }

    private static int decodeMatchedLiteral(int base, byte match) {
        int symbol = 1;
        do {
            int matchBit = match >> 7 & 1;
            match <<= 1;
            // While decoded bits agree with the match byte, the probability set is chosen by that
            // match bit (offset 0x100 or 0x200); at the first mismatch the rest of the byte is
            // decoded as a plain tree.
            int bit = decodeBit(base + (1 + matchBit << 8) + symbol);
            symbol = symbol << 1 | bit;
            if (matchBit != bit) {
                while (symbol < 256) {
                    symbol = symbol << 1 | decodeBit(base + symbol);
                }
                break;
            }
        } while (symbol < 256);
        return symbol;
    }

    private static int decodeByteTree(int base) {
        int symbol = 1;
        while (symbol < 256) {
            // symbol starts at 1 and gains one bit per step, so after 8 bits it lies in 256..511
            // and the caller masks it to a byte.
            symbol = symbol << 1 | decodeBit(base + symbol);
        }
        return symbol;
    }

    private static int decodeBitTree(int base, int bits) {
        int symbol = 1;
        for (int i = bits; i > 0; i--) {
            symbol = (symbol << 1) + decodeBit(base + symbol);
        }
        // Drops the leading 1 bit, e.g. 3 bits read as 1,0,1 give symbol 0b1101 = 13 and return 5.
        return symbol - (1 << bits);
    }

    private static int decodeLength(int base, int posState) {
        // Choice bits pick the range: lengths 0-7 and 8-15 use 8-entry trees per posState, 16-271
        // use a shared 256-entry tree; decodeBlock then adds 2.
        if (decodeBit(base) == 0) {
            return decodeBitTree(base + 2 + (posState << 3), 3);
        }
        if (decodeBit(base + 1) == 0) {
            return 8 + decodeBitTree(base + 130 + (posState << 3), 3);
        }
        return 16 + decodeBitTree(base + 258, 8);
    }

    private static int decodeReverseBitTree(int base, int bits) {
        int symbol = 1;
        int result = 0;
        for (int i = 0; i < bits; i++) {
            int bit = decodeBit(base + symbol);
            symbol = (symbol << 1) + bit;
            // Bits arrive lowest first, e.g. 1 then 1 then 0 gives result 3.
            result |= bit << i;
        }
        return result;
    }

    private static int decodeDirectBits(int bits) {
        // Works on local copies of range and code and writes them back at the end; each bit has
        // probability one half and uses no table entry.
        long localRange = range;
        long localCode = code;
        int result = 0;
        for (int i = bits; i > 0; i--) {
            localRange >>= 1;
            result <<= 1;
            if (localCode >= localRange) {
                localCode -= localRange;
                result |= 1;
            }
            if (localRange < 16777216L) {
                localRange <<= 8;
                localCode = localCode << 8 | readByte();
            }
        }
        range = localRange;
        code = localCode;
        return result;
    }

    private static void decodeBlock(int probsBytes, int lc, int lp, int pb, byte[] buffer, int outputSize) {
        int dictSize = buffer.length;
        // Table layout: isMatch at 0, isRep 192, isRepG0 204, isRepG1 216, isRepG2 228, isRep0Long
        // 240, posSlot 432, special distances 688, align 802, match lengths 818, rep lengths 1332,
        // literals from 1846 with 768 entries per context; e.g. lc=3, lp=0 gives 1846+6144 = 7990
        // entries.
        int numProbs = 1846 + (768 << lc + lp);
        short[] p = probs;
        int state = 0;
        int isRep0Long = 0;
        int prevByte = 0;
        int rep0 = 1;
        int rep1 = 1;
        int rep2 = 1;
        int rep3 = 1;
        int len = 0;
        int outPos = 0;
        int posMask = (1 << pb) - 1;
        int literalPosMask = (1 << lp) - 1;
        // Returns without output when the caller's table budget is too small.
        if (probsBytes < numProbs * 2) {
            return;
        }
        int i = 0;
        while (i < numProbs) {
            // 1024 is probability one half for every context.
            p[i] = 1024;
            i++;
        }
        setInput(buffer, dictSize);
        while (outPos < outputSize) {
            int posState = outPos & posMask;
            if (decodeBit((state << 4) + posState) == 0) {
                // Literal context combines the low lp bits of the position with the top lc bits of
                // the previous byte, e.g. lc=3, lp=0, prevByte 200 gives 200>>5 = 6 and base
                // 1846+768*6 = 6454.
                int base = 1846 + 768 * (((outPos & literalPosMask) << lc) + ((prevByte & 255) >> 8 - lc));
                if (state < 4) {
                    state = 0;
                } else if (state < 10) {
                    state -= 3;
                } else {
                    state -= 6;
                }
                // After any match or repeat this flag is set, so the next literal is decoded
                // against the byte at distance rep0.
                if (isRep0Long != 0) {
                    prevByte = decodeMatchedLiteral(base, outputBuffer[outPos - rep0]) & 255;
                    isRep0Long = 0;
                } else {
                    prevByte = decodeByteTree(base) & 255;
                }
                outputBuffer[outPos++] = (byte) prevByte;
            } else {
                isRep0Long = 1;
                if (decodeBit(192 + state) == 1) {
                    if (decodeBit(204 + state) == 0) {
                        if (decodeBit(240 + (state << 4) + posState) == 0) {
                            // Short repeat: a single byte copied from distance rep0; continue
                            // skips the length copy below.
                            state = state < 7 ? 9 : 11;
                            prevByte = outputBuffer[outPos - rep0] & 255;
                            outputBuffer[outPos++] = (byte) prevByte;
                            continue;
                        }
                    } else {
                        int distance;
                        // Using rep1, rep2 or rep3 moves it to the front and shifts the skipped
                        // ones back, so the distance just used is always rep0.
                        if (decodeBit(216 + state) == 0) {
                            distance = rep1;
                        } else {
                            if (decodeBit(228 + state) == 0) {
                                distance = rep2;
                            } else {
                                distance = rep3;
                                rep3 = rep2;
                            }
                            rep2 = rep1;
                        }
                        rep1 = rep0;
                        rep0 = distance;
                    }
                    len = decodeLength(1332, posState);
                    state = state < 7 ? 8 : 11;
                } else {
                    // A new match pushes the old distances back one place, dropping rep3.
                    rep3 = rep2;
                    rep2 = rep1;
                    rep1 = rep0;
                    state = state < 7 ? 7 : 10;
                    len = decodeLength(818, posState);
                    // The distance slot tree depends on the length, capped at 3, with 64 entries
                    // for each.
                    int posSlot = decodeBitTree(432 + ((len < 4 ? len : 3) << 6), 6);
                    if (posSlot >= 4) {
                        // Slots 4 and up encode a base plus extra bits, e.g. slot 9 gives 3 extra
                        // bits, base 24, a reverse tree at 688+24-9-1 = 702, distances 24..31 and,
                        // after the +1 below, 25..32.
                        int numDirectBits = (posSlot >> 1) - 1;
                        int v = (2 | posSlot & 1) << numDirectBits;
                        if (posSlot < 14) {
                            rep0 = v + decodeReverseBitTree(688 + v - posSlot - 1, numDirectBits);
                        } else {
                            // Slots 14 and up take the high extra bits as direct bits and the low
                            // 4 from the align tree at 802.
                            rep0 = v + (decodeDirectBits(numDirectBits - 4) << 4);
                            rep0 += decodeReverseBitTree(802, 4);
                        }
                    } else {
                        rep0 = posSlot;
                    }
                    // Stored distances are zero-based, so one is added before copying from outPos
                    // - rep0.
                    rep0++;
                }
                // Minimum match length is 2; the do-while copies at least one byte and stops at
                // outputSize even if the match runs longer.
                len += 2;
                do {
                    prevByte = outputBuffer[outPos - rep0] & 255;
                    outputBuffer[outPos++] = (byte) prevByte;
                } while (--len > 0 && outPos < outputSize);
            }
        }
    }

    public static void decompress(byte[] buffer) throws Exception {
        // The header is 13 bytes: one property byte, four dictionary-size bytes and eight size
        // bytes, of which only the low four are read.
        byte[] properties = new byte[13];
        byte[] data = new byte[buffer.length - 13];
        System.arraycopy(buffer, 0, properties, 0, 13);
        System.arraycopy(buffer, 13, data, 0, data.length);
        int[] propertyBytes = new int[5];
        for (int i = 0; i < 5; i++) {
            propertyBytes[i] = properties[i] & 255;
        }
        // Header bytes 5-8 hold the uncompressed size
        int outputSize = 0;
        for (int i = 0; i < 4; i++) {
            outputSize += (properties[i + 5] & 255) << (i << 3);
        }
        // Split the properties byte into pb, lp and lc
        int val = propertyBytes[0];
        int pb = 0;
        // The property byte is (pb*5+lp)*9+lc, e.g. 93 gives pb=2, then the remaining 3 gives lp=0
        // and lc=3.
        for (; val >= 45; val -= 45) {
            pb++;
        }
        int lp = 0;
        for (; val >= 9; val -= 9) {
            lp++;
        }
        int lc = val;
        int numProbs = 1846 + (768 << lc + lp);
        outputBuffer = new byte[outputSize];
        probs = new short[numProbs];
        decodeBlock(numProbs * 2, lc, lp, pb, data, outputSize);
        // Only outputBuffer is kept after decoding.
        probs = null;
        inputBuffer = null;
    }
}
