package com.dorsatra.suixing;

import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECFieldFp;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.ECPublicKeySpec;
import java.util.Arrays;
import java.util.Base64;
import java.util.Locale;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;
import javax.crypto.Mac;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class Wire {
  private static final SecureRandom RANDOM = new SecureRandom();
  private static final Pattern ID = Pattern.compile("[0-9a-f]{32}");

  private Wire() {}

  static boolean isId(String value) {
    return value != null && ID.matcher(value).matches();
  }

  static String hex(byte[] bytes) {
    var hex = "0123456789abcdef";
    var out = new StringBuilder(bytes.length * 2);
    for (var b : bytes) {
      out.append(hex.charAt((b & 0xff) >>> 4));
      out.append(hex.charAt(b & 0x0f));
    }
    return out.toString();
  }

  public static String randomHex(int bytes) {
    var value = new byte[bytes];
    RANDOM.nextBytes(value);
    return hex(value);
  }

  public static String sha256Hex(String value) throws GeneralSecurityException {
    return hex(MessageDigest.getInstance("SHA-256").digest(value.getBytes(StandardCharsets.UTF_8)));
  }

  public static KeyPair generate() throws GeneralSecurityException {
    var generator = KeyPairGenerator.getInstance("EC");
    generator.initialize(new ECGenParameterSpec("secp256r1"), RANDOM);
    return generator.generateKeyPair();
  }

  private static void put32(byte[] out, int offset, BigInteger value) {
    var raw = value.toByteArray();
    var length = Math.min(32, raw.length);
    System.arraycopy(raw, raw.length - length, out, offset + 32 - length, length);
  }

  public static String publicKey(KeyPair pair) {
    var point = ((ECPublicKey) pair.getPublic()).getW();
    var raw = new byte[65];
    raw[0] = 0x04;
    put32(raw, 1, point.getAffineX());
    put32(raw, 33, point.getAffineY());
    return Base64.getEncoder().encodeToString(raw);
  }

  private static ECPoint decodePoint(ECParameterSpec parameters, String encoded)
      throws GeneralSecurityException {
    if (encoded == null || encoded.length() != 88) throw new GeneralSecurityException();
    var raw = Base64.getDecoder().decode(encoded);
    if (raw.length != 65 || raw[0] != 0x04) throw new GeneralSecurityException();
    var x = new BigInteger(1, Arrays.copyOfRange(raw, 1, 33));
    var y = new BigInteger(1, Arrays.copyOfRange(raw, 33, 65));
    var curve = parameters.getCurve();
    var field = (ECFieldFp) curve.getField();
    var prime = field.getP();
    if (x.compareTo(prime) >= 0
        || y.compareTo(prime) >= 0
        || !y.pow(2)
            .mod(prime)
            .equals(
                x.pow(3)
                    .add(curve.getA().multiply(x))
                    .add(curve.getB())
                    .mod(prime))) throw new GeneralSecurityException();
    return new ECPoint(x, y);
  }

  private static byte[] hmac(byte[] key, byte[] value) throws GeneralSecurityException {
    var mac = Mac.getInstance("HmacSHA256");
    mac.init(new SecretKeySpec(key, "HmacSHA256"));
    return mac.doFinal(value);
  }

  private static byte[] expand(byte[] secret, String label) throws GeneralSecurityException {
    return hmac(secret, (label + "\u0001").getBytes(StandardCharsets.UTF_8));
  }

  public static final class Pairing {
    public final String code;
    public final byte[] keys = new byte[64];

    private Pairing(byte[] secret) throws GeneralSecurityException {
      var bytes = ByteBuffer.wrap(keys);
      bytes.put(expand(secret, "up")).put(expand(secret, "down"));
      long raw = ByteBuffer.wrap(expand(secret, "check")).getInt() & 0xffff_ffffL;
      code = String.format(Locale.ROOT, "%06d", raw % 1_000_000L);
    }
  }

  public static Pairing derive(
      KeyPair pair, String peerPublicKey, String device, long owner)
      throws GeneralSecurityException {
    if (!isId(device) || owner <= 0) throw new GeneralSecurityException();
    var parameters = ((ECPublicKey) pair.getPublic()).getParams();
    var peer = KeyFactory.getInstance("EC")
        .generatePublic(new ECPublicKeySpec(decodePoint(parameters, peerPublicKey), parameters));
    var agreement = KeyAgreement.getInstance("ECDH");
    agreement.init(pair.getPrivate());
    agreement.doPhase(peer, true);
    var shared = agreement.generateSecret();
    byte[] keyMaterial = null;
    try {
      keyMaterial =
          hmac(
              ("mobile-v1|" + owner + "|" + device).getBytes(StandardCharsets.UTF_8),
              shared);
      return new Pairing(keyMaterial);
    } finally {
      Arrays.fill(shared, (byte) 0);
      if (keyMaterial != null) Arrays.fill(keyMaterial, (byte) 0);
    }
  }

  private static Cipher cipher(
      int mode,
      byte[] keys,
      String device,
      String session,
      String rid,
      long at,
      byte[] nonce)
      throws GeneralSecurityException {
    if (keys.length != 64
        || !isId(device)
        || !isId(session)
        || !isId(rid)
        || at <= 0) throw new GeneralSecurityException();
    var request = mode == Cipher.ENCRYPT_MODE;
    var aad =
        "v1|" + (request ? "request" : "response") + "|" + device + "|" + session + "|" + rid + "|" + at;
    var result = Cipher.getInstance("AES/GCM/NoPadding");
    result.init(
        mode,
        new SecretKeySpec(keys, request ? 0 : 32, 32, "AES"),
        new GCMParameterSpec(128, nonce));
    result.updateAAD(aad.getBytes(StandardCharsets.UTF_8));
    return result;
  }

  public static String seal(
      byte[] keys,
      String device,
      String session,
      String rid,
      long at,
      byte[] plaintext)
      throws GeneralSecurityException {
    if (plaintext.length > 47_000) throw new GeneralSecurityException();
    var nonce = new byte[12];
    RANDOM.nextBytes(nonce);
    var payload =
        cipher(Cipher.ENCRYPT_MODE, keys, device, session, rid, at, nonce)
            .doFinal(plaintext);
    var frame = ByteBuffer.allocate(nonce.length + payload.length).put(nonce).put(payload).array();
    return Base64.getEncoder().encodeToString(frame);
  }

  public static byte[] open(
      byte[] keys,
      String device,
      String session,
      String rid,
      long at,
      String packet)
      throws GeneralSecurityException {
    if (packet == null || packet.length() > 3_145_728) throw new GeneralSecurityException();
    var frame = Base64.getDecoder().decode(packet);
    if (frame.length < 28) throw new GeneralSecurityException();
    var nonce = Arrays.copyOf(frame, 12);
    return cipher(
            Cipher.DECRYPT_MODE, keys, device, session, rid, at, nonce)
        .doFinal(frame, 12, frame.length - 12);
  }
}
