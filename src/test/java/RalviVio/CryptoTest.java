/*
 * Tests the project's own cipher, MAC, digest, Huffman, zlib, random-access and buffer classes.
 * Most checks compare byte for byte with the JDK's Cipher, Mac, MessageDigest, Deflater or
 * InflaterInputStream; the rest use fixed hex vectors or bytes traced by hand. Inputs come from
 * java.util.Random with fixed seeds, so every run sees the same bytes. The jdk helper is the AES
 * reference. The gcm helper drives GcmMode in the order it needs: init, updateIv, updateAad,
 * processData, finish.
 */
package RalviVio;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.Random;
import java.util.zip.Deflater;
import java.util.zip.InflaterInputStream;
import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import org.junit.jupiter.api.Test;

/** The cipher, digest, compression and stream primitives, against the JDK and published vectors. */
class CryptoTest {
  static final HexFormat HEX = HexFormat.of();

  /**
   * The same n and seed always give the same bytes. Different seeds keep the key, IV and data of a
   * test apart.
   */
  static byte[] random(int n, int seed) {
    byte[] b = new byte[n];
    new Random(seed).nextBytes(b);
    return b;
  }

  static byte[] jdk(String transformation, int mode, byte[] key, byte[] iv, byte[] data) throws Exception {
    Cipher c = Cipher.getInstance(transformation);
    // A null IV selects the init without parameters, which the ECB reference needs.
    if (iv == null) {
      c.init(mode, new SecretKeySpec(key, "AES"));
    } else {
      c.init(mode, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
    }
    return c.doFinal(data);
  }

  @Test
  void poly1305GivesTheTagOfRfc8439() {
    Poly1305 mac = new Poly1305();
    mac.setKey(HEX.parseHex("85d6be7857556d337f4452fe42d506a80103808afb0db2fd4abff6af4149f51b"));
    byte[] message = "Cryptographic Forum Research Group".getBytes(StandardCharsets.US_ASCII);
    // The message goes in as 10 bytes and then the rest, so the expected tag also shows that
    // update carries a partial block across calls.
    mac.update(message, 0, 10);
    mac.update(message, 10, message.length - 10);
    mac.finish();
    assertEquals("a8061dc1305136c6c22b8baf0c0127a9", HEX.formatHex(mac.getMac()));
  }

  /** AES-GCM through GcmMode: the IV goes in by updateIv, the additional data by updateAad. */
  static byte[][] gcm(byte[] key, byte[] iv, byte[] aad, byte[] in, byte[] out, boolean encrypt) throws Exception {
    // The state is set up by hand: expandKey fills roundKeys and returns the round count that
    // GcmMode reads from state.rounds.
    GcmState state = new GcmState();
    state.roundKeys = new int[64];
    state.rounds = AesKeySchedule.expandKey(key, state.roundKeys, new int[64]);
    GcmMode.init(state);
    GcmMode.updateIv(state, iv);
    GcmMode.updateAad(state, aad);
    GcmMode.processData(state, in, out, encrypt);
    byte[] tag = new byte[16];
    GcmMode.finish(state, tag);
    return new byte[][] { out, tag };
  }

  @Test
  void aesGcmEqualsTheJdks() throws Exception {
    // The lengths 0, 16 and 37 cover an empty message, exactly one block and a partial last block.
    // The key seed follows the length, so each case gets its own key.
    for (int length : new int[] { 0, 16, 37 }) {
      byte[] key = random(32, length);
      byte[] iv = random(12, 1);
      byte[] aad = random(20, 2);
      byte[] plain = random(length, 3);
      byte[][] sealed = gcm(key, iv, aad, plain, new byte[length], true);
      Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
      c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, iv));
      c.updateAAD(aad);
      byte[] expected = c.doFinal(plain);
      // The JDK appends the 16-byte tag to its ciphertext, so the helper's two outputs are joined
      // before comparing.
      assertArrayEquals(expected, concat(sealed[0], sealed[1]));
      byte[] opened = new byte[length];
      // With encrypt false, the ciphertext goes in the out slot and the plaintext is written into
      // opened, as the next assertion shows. The clone leaves sealed[0] untouched whatever
      // processData does to that array. The decrypt tag must equal the encrypt tag.
      assertArrayEquals(sealed[1], gcm(key, iv, aad, opened, sealed[0].clone(), false)[1]);
      assertArrayEquals(plain, opened);
    }
    GcmState state = new GcmState();
    state.roundKeys = new int[64];
    state.rounds = AesKeySchedule.expandKey(new byte[16], state.roundKeys, new int[64]);
    GcmMode.init(state);
    // processData straight after init, before any IV, is refused with InvalidCipherException.
    assertThrows(InvalidCipherException.class, () -> GcmMode.processData(state, new byte[1], new byte[1], true));

    // The same state seals a second message after finish as it sealed the first.
    byte[][] tags = new byte[2][16];
    // Each pass uses the same IV and data and a null AAD, which counts as no additional data.
    for (byte[] tag : tags) {
      GcmMode.updateIv(state, random(12, 1));
      GcmMode.updateAad(state, null);
      GcmMode.processData(state, random(37, 3), new byte[37], true);
      GcmMode.finish(state, tag);
    }
    assertArrayEquals(tags[0], tags[1]);
  }

  static byte[] concat(byte[] a, byte[] b) {
    // copyOf pads a with zeros up to the combined length, and b is then copied over that padding.
    byte[] both = Arrays.copyOf(a, a.length + b.length);
    System.arraycopy(b, 0, both, a.length, b.length);
    return both;
  }

  @Test
  void ideaAndTeaBlocksGiveTheirPublishedVectors() {
    byte[] key = HEX.parseHex("00010002000300040005000600070008");
    byte[] block = HEX.parseHex("0000000100020003");
    short[] keys = new short[52];
    IdeaCipher.expandKey(key, keys);
    // The block is encrypted in place with the 52-entry schedule. computeDecryptKey then
    // overwrites the same array, and a second pass restores the original block.
    IdeaCipher.cipherBlock(block, keys);
    assertEquals("11fbed2b01986de5", HEX.formatHex(block));
    IdeaCipher.computeDecryptKey(key, keys);
    IdeaCipher.cipherBlock(block, keys);
    assertEquals("0000000100020003", HEX.formatHex(block));

    int[] k = new int[4];
    Tea.loadKey(new byte[16], k);
    byte[] v = new byte[8];
    Tea.encipher(v, k, 32);
    assertEquals("41ea3a0a94baa940", HEX.formatHex(v));
    // decipher with the same key and 32 rounds undoes encipher in place.
    Tea.decipher(v, k, 32);
    assertArrayEquals(new byte[8], v);
  }

  @Test
  void theAesAlgorithmObjectRoundTripsAsTheJdksCbc() throws Exception {
    AesCipherFactory aes = new AesCipherFactory();
    // generateKey picks a 256-bit key by default. The factory's key and iv fields are read
    // directly to feed the JDK reference.
    aes.generateKey();
    aes.generateIv();
    assertEquals(256, aes.getKeySize());
    byte[] data = random(100, 4);
    CryptoTransform encryptor = aes.createEncryptor();
    byte[] sealed = encryptor.transform(data);
    assertArrayEquals(jdk("AES/CBC/PKCS5Padding", Cipher.ENCRYPT_MODE, aes.key, aes.iv, data), sealed);
    assertArrayEquals(data, aes.createDecryptor().transform(sealed));
    // 17 bytes is not a whole number of 16-byte blocks, so decrypting the cut ciphertext throws
    // CryptoException.
    assertThrows(CryptoException.class, () -> aes.createDecryptor(aes.key, aes.iv).transform(Arrays.copyOf(sealed, 17)));
  }

  @Test
  void theSymmetricAlgorithmChecksSizesAndMakesWhatIsMissing() throws Exception {
    AesCipherFactory aes = new AesCipherFactory();
    aes.setKeySize(192);
    // Key size 192 is accepted and 100 refused; the block size takes only 128.
    assertThrows(CryptoException.class, () -> aes.setKeySize(100));
    assertThrows(CryptoException.class, () -> aes.setBlockSize(64));
    aes.setBlockSize(128);
    // A 16-byte key sets the key size to 128, and setting an IV afterwards leaves it there.
    aes.setKey(new byte[16]);
    assertEquals(128, aes.getKeySize());
    aes.setIv(new byte[16]);
    assertEquals(128, aes.getKeySize());
    // An 8-byte IV is refused because it does not match the 16-byte block.
    assertThrows(CryptoException.class, () -> aes.setIv(new byte[8]));

    AesCipherFactory noIv = new AesCipherFactory();
    byte[] key = random(32, 5);
    noIv.setKey(key);
    // With a key but no IV, the encryptor creates a 16-byte IV and keeps the key unchanged. The
    // decryptor then reuses that IV, so the round trip works.
    byte[] sealed = noIv.createEncryptor().transform(new byte[5]);
    assertArrayEquals(key, noIv.key);
    assertEquals(16, noIv.iv.length);
    assertArrayEquals(new byte[5], noIv.createDecryptor().transform(sealed));
  }

  @Test
  void theBlockEnginesChainTheModesOverWholeData() throws Exception {
    byte[] key = random(16, 6);
    byte[] iv = random(16, 7);
    byte[] data = random(45, 8);
    // Each entry pairs the mode number given to AesBlockCipher with the JDK transformation its
    // output must match.
    String[][] forward = { { "5", "AES/CFB/NoPadding" }, { "7", "AES/OFB/NoPadding" }, { "8", "AES/CTR/NoPadding" } };
    for (String[] m : forward) {
      byte[] sealed = new AesBlockCipher(key, iv, Integer.parseInt(m[0]), 0).process(data);
      assertArrayEquals(jdk(m[1], Cipher.ENCRYPT_MODE, key, iv, data), sealed, m[1]);
      // CFB decrypts under its own number, 6. OFB and CTR do the same operation in both
      // directions, so their number is reused.
      int back = m[0].equals("5") ? 6 : Integer.parseInt(m[0]);
      assertArrayEquals(data, new AesBlockCipher(key, iv, back, 0).process(sealed), m[1]);
    }
    assertArrayEquals(jdk("AES/CBC/PKCS5Padding", Cipher.ENCRYPT_MODE, key, iv, data),
        new AesBlockCipher(key, iv, 2, 1).process(data));
    // Unpadded ECB takes only whole blocks: the first 32 bytes match the JDK, while all 45 bytes
    // throw on the next line.
    assertArrayEquals(jdk("AES/ECB/NoPadding", Cipher.ENCRYPT_MODE, key, null, Arrays.copyOf(data, 32)),
        new AesBlockCipher(key, iv, 1, 0).process(Arrays.copyOf(data, 32)));
    assertThrows(CryptoException.class, () -> new AesBlockCipher(key, iv, 1, 0).process(data));

    byte[] teaIv = random(8, 9);
    byte[] cbc = new TeaDataCipher(key, teaIv, 2, 1).process(data);
    // CBC with padding over the 8-byte TEA block rounds 45 bytes up to 48.
    assertEquals(48, cbc.length);
    // The first ciphertext block is rebuilt by hand as CBC defines it: the IV is XORed into the
    // first 8 plaintext bytes, then enciphered with 32 rounds.
    byte[] first = Arrays.copyOf(data, 8);
    for (int i = 0; i < 8; i++) {
      first[i] ^= teaIv[i];
    }
    int[] k = new int[4];
    Tea.loadKey(key, k);
    Tea.encipher(first, k, 32);
    assertArrayEquals(first, Arrays.copyOf(cbc, 8));
    assertArrayEquals(data, new TeaDataCipher(key, teaIv, 4, 1).process(cbc));
    byte[] tampered = cbc.clone();
    // Flipping one bit of the last block spoils the decrypted padding, and the decryptor rejects
    // it.
    tampered[47] ^= 1;
    assertThrows(CryptoException.class, () -> new TeaDataCipher(key, teaIv, 4, 1).process(tampered));

    byte[] stream = new TeaBlockCipher(key, teaIv, 5, 0, 32).process(data);
    // The stream modes keep the length: 45 bytes in, 45 out, and 6 reverses 5.
    assertEquals(45, stream.length);
    assertArrayEquals(data, new TeaBlockCipher(key, teaIv, 6, 0, 32).process(stream));
  }

  @Test
  void digestsByNameEqualTheJdksAndAKeyGivesHmac() throws Exception {
    // 70000 bytes spans many hash blocks.
    byte[] data = random(70000, 10);
    // Each pair holds a name forName accepts and the JDK name for the same digest; case and
    // hyphens vary between them.
    String[][] names = { { "SHA1", "SHA-1" }, { "md5", "MD5" }, { "SHA-256", "SHA-256" }, { "SHA256", "SHA-256" },
        { "SHA-384", "SHA-384" }, { "SHA384", "SHA-384" }, { "SHA-512", "SHA-512" }, { "sha512", "SHA-512" } };
    for (String[] n : names) {
      byte[] expected = MessageDigest.getInstance(n[1]).digest(data);
      HashBase hash = HashBase.forName(n[0]);
      assertArrayEquals(expected, hash.digest(data), n[0]);
      assertArrayEquals(expected, hash.digestStream(new ByteArrayInputStream(data)), n[0]);
      // reset starts the piecewise run from an empty state after the whole-buffer digests.
      hash.reset();
      byte[] copy = new byte[10];
      // updateAndCopy hashes the first 10 bytes and copies them out unchanged. updateAndDigest
      // adds the rest and finishes, so getDigest covers all the data.
      hash.updateAndCopy(data, 0, 10, copy, 0);
      assertArrayEquals(Arrays.copyOf(data, 10), copy);
      hash.updateAndDigest(data, 10, data.length - 10);
      assertArrayEquals(expected, hash.getDigest(), n[0]);
    }
    // SHA-1 with a hyphen and the empty name are refused, even though SHA1 and SHA-256 are
    // accepted.
    assertThrows(CryptoException.class, () -> HashBase.forName("SHA-1"));
    assertThrows(CryptoException.class, () -> HashBase.forName(""));

    byte[] key = random(32, 11);
    Mac hmac = Mac.getInstance("HmacSHA256");
    hmac.init(new SecretKeySpec(key, "HmacSHA256"));
    // Given a key, Sha256Digest computes HMAC-SHA256; without one it computes plain SHA-256.
    assertArrayEquals(hmac.doFinal(data), new Sha256Digest(key).digest(data));
    assertArrayEquals(MessageDigest.getInstance("SHA-256").digest(data), new Sha256Digest().digest(data));
  }

  @Test
  void theDynamicBlockHeaderIsReadAcrossSplitInput() throws Exception {
    byte[] text = ("the quick brown fox jumps over the lazy dog; " + "pack my box with five dozen liquor jugs. ")
        .repeat(20).getBytes(StandardCharsets.US_ASCII);
    // The Deflater writes raw deflate without a zlib header, so the stream begins directly with
    // the block header.
    Deflater deflater = new Deflater(Deflater.BEST_COMPRESSION, true);
    deflater.setInput(text);
    deflater.finish();
    byte[] deflated = new byte[4096];
    int length = deflater.deflate(deflated);

    BitInputStream bits = new BitInputStream();
    // Only the first byte is fed. The final-block bit reads 1 and the two-bit block type reads 2,
    // the dynamic Huffman kind.
    bits.setInput(deflated, 0, 1);
    assertEquals(1, bits.readBits(1));
    assertEquals(2, bits.readBits(2));
    DynamicHuffmanReader reader = new DynamicHuffmanReader();
    int fed = 1;
    int calls = 0;
    // decodeHeader returns false while it lacks input, and each retry feeds up to three more
    // bytes. More than five calls shows the header really was read across split input.
    while (!reader.decodeHeader(bits)) {
      bits.setInput(deflated, fed, Math.min(3, length - fed));
      fed += 3;
      calls++;
    }
    assertTrue(calls > 5);
    // The rest goes in at once. The first nine bytes of the text cannot be back-references, so
    // they decode as literals.
    bits.setInput(deflated, fed, length - fed);
    HuffmanTree literals = reader.getLiteralTree();
    for (int i = 0; i < 9; i++) {
      assertEquals(text[i], literals.decodeSymbol(bits));
    }
    assertNotNull(reader.getDistanceTree());

    BitInputStream broken = new BitInputStream();
    byte[] overSubscribed = HEX.parseHex("007c9224499224491200"); // 19 code length codes of 1 bit
    broken.setInput(overSubscribed, 0, overSubscribed.length);
    // An over-subscribed set of code lengths is refused with an ApiException whose code is 101.
    ApiException e = assertThrows(ApiException.class, () -> new DynamicHuffmanReader().decodeHeader(broken));
    assertEquals(101, e.getCode());
  }

  @Test
  void zlibOutputInflatesBack() throws Exception {
    byte[] data = "zlib zlib zlib zlib data".repeat(50).getBytes(StandardCharsets.US_ASCII);
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    try (ZlibOutputStream z = new ZlibOutputStream(out)) {
      // The data goes in two writes, and closing the stream ends it.
      z.write(data, 0, 100);
      z.write(data, 100, data.length - 100);
    }
    byte[] zlib = out.toByteArray();
    // The first two bytes are checked against the zlib header.
    assertEquals("789c", HEX.formatHex(zlib, 0, 2));
    assertTrue(zlib.length < data.length);
    assertArrayEquals(data, new InflaterInputStream(new ByteArrayInputStream(zlib)).readAllBytes());
    ByteArrayOutputStream empty = new ByteArrayOutputStream();
    // Closing without any write still yields a stream that inflates to nothing.
    new ZlibOutputStream(empty).close();
    assertEquals(0, new InflaterInputStream(new ByteArrayInputStream(empty.toByteArray())).readAllBytes().length);
  }

  @Test
  void aRandomAccessSourceReadsFilesBytesAndStreams() throws Exception {
    byte[] data = random(300, 12);
    Path file = Files.createTempFile("source", ".bin");
    Files.write(file, data);
    // The same 300 bytes are reached through a file opened rw, a byte array and an input stream,
    // and all three must behave alike.
    RandomAccessSource[] sources = { new RandomAccessSource(file.toString(), "rw"), new RandomAccessSource(data),
        new RandomAccessSource(new ByteArrayInputStream(data)) };
    for (RandomAccessSource s : sources) {
      assertEquals(300, s.length());
      byte[] b = new byte[4];
      assertEquals(4, s.read(b));
      assertArrayEquals(Arrays.copyOf(data, 4), b);
      assertEquals(10, s.skip(10));
      // After 4 bytes read and a skip of 10 the position is 14, and readByteValue returns that
      // byte as 0 to 255.
      assertEquals(data[14] & 255, s.readByteValue());
      s.seek(200);
      assertEquals(200, s.getPosition());
      assertEquals(data[200], s.readByte());
      s.seek(299);
      // At position 299 one byte is left, so read returns 1 and then -1.
      assertEquals(1, s.read(b, 0, 4));
      assertEquals(-1, s.read(b, 0, 4));
    }
    // Only the file source is written. Writing 2 bytes at the end grows it to 302, and setLength
    // cuts it to 10, as the file's size shows after close.
    sources[0].seek(300);
    sources[0].write(new byte[] { 1, 2 });
    assertEquals(302, sources[0].length());
    sources[0].setLength(10);
    sources[0].close();
    assertEquals(10, Files.size(file));
    // The byte-array source refuses writes with an IOException.
    assertThrows(IOException.class, () -> sources[1].write(new byte[1]));

    RandomAccessSource stream = new RandomAccessSource(new ByteArrayInputStream(data));
    stream.skip(10);
    // After a skip, cacheStreamLength finds the full length of 300 and keeps the position at 10,
    // so the next byte is data[10].
    stream.cacheStreamLength();
    assertEquals(300, stream.length());
    assertEquals(data[10], stream.readByte());
    // A skip past the end stops at 300: from position 11 that is 289 bytes.
    assertEquals(289, stream.skip(400));
    assertEquals(300, stream.getPosition());
    // Seeking beyond the end also stops at 300.
    stream.seek(400);
    assertEquals(300, stream.getPosition());
  }

  @Test
  void theSmallStreamsAndBuffersDoWhatTheirUsersAsk() throws Exception {
    ByteArrayOutputStream collected = new ByteArrayOutputStream();
    SinkOutputStream sink = new SinkOutputStream(new OutputSink() {
      public void write(int b) {
        collected.write(b);
      }

      public void write(byte[] b, int offset, int length) {
        collected.write(b, offset, length);
      }
    });
    sink.write('a');
    // Single bytes and slices are passed on to the sink: a, then bytes 1 to 2 of bcd, give acd.
    sink.write("bcd".getBytes(StandardCharsets.US_ASCII), 1, 2);
    assertEquals("acd", collected.toString(StandardCharsets.US_ASCII));

    ByteStream stream = new ByteStream();
    // The stream holds at most 6 bytes here. Writing 1, 2, 3 from two arrays, reading 2 bytes and
    // writing 5 more fills it with 3 to 8, so one more byte overflows.
    stream.setStream(6);
    stream.write(new byte[] { 1, 2 }, new byte[] { 3 });
    ByteStream copy = new ByteStream();
    // copy gets stream's stream at this point, and its bytes stay 1, 2, 3 whatever stream does
    // afterwards.
    copy.setStream(stream.stream);
    byte[] two = new byte[2];
    stream.read(two);
    assertArrayEquals(new byte[] { 1, 2 }, two);
    stream.write(new byte[] { 4, 5, 6, 7, 8 });
    assertArrayEquals(new byte[] { 3, 4, 5, 6, 7, 8 }, stream.bytes());
    assertThrows(BufferException.class, () -> stream.write(new byte[1]));
    assertArrayEquals(new byte[] { 1, 2, 3 }, copy.bytes());
    // nextCounter counts up from 0, and setResetFlag makes the next call return 0 again.
    assertEquals(0, stream.nextCounter());
    assertEquals(1, stream.nextCounter());
    stream.setResetFlag();
    assertEquals(0, stream.nextCounter());

    BitInputBuffer buffer = new BitInputBuffer();
    buffer.fillFrom(new ByteArrayInputStream(new byte[] { (byte) 0xb5, 0x3c, 0x01 }));
    assertEquals(24, buffer.getAvailableBits());
    // Bits come out low bit first: 0xb5 is 10110101, so the low 3 bits give 5 and the next 5 give
    // 10110, which is 0x16.
    assertEquals(5, buffer.readBits(3));
    assertEquals(0x16, buffer.readBits(5));
    // alignBits(2) drops 8 bits here, the whole of 0x3c, so the next 8 bits are the third byte, 1.
    buffer.alignBits(2);
    assertEquals(8, buffer.getAvailableBits());
    assertEquals(1, buffer.readBits(8));

    HashModel model = new HashModel(1 << 20);
    byte[] bytes = "abcdabcd".getBytes(StandardCharsets.US_ASCII);
    // reset(-1) makes -1 the state for unseen contexts, so the first update finds -1.
    model.reset(-1);
    model.update(bytes, 0);
    assertEquals(-1, model.getState3());
    model.setState(7);
    // setState(7) stores 7 for the context last updated, at offset 0. The bytes from offset 4
    // repeat those from offset 0, so they find 7, while offset 1 starts a new context and finds
    // -1.
    model.update(bytes, 4);
    assertEquals(7, model.getState1());
    assertEquals(7, model.getState3());
    model.update(bytes, 1);
    assertEquals(-1, model.getState3());
  }
}
