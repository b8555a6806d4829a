/*
 * Wraps java.security.MessageDigest and keeps the last digest so that toString can print it.
 */
package ice.net;

import java.security.MessageDigest;

/**
 * The MyDigest implementation, over java.security.MessageDigest.
 */
class a extends MyDigest {
  private MessageDigest md;
  private byte[] result;

  /**
   * Acts as a factory: it returns a fresh instance and leaves this one unchanged.
   */
  MyDigest getInstance(String algorithm) throws Exception {
    a d = new a();
    d.md = MessageDigest.getInstance(algorithm);
    return d;
  }

  void update(byte[] input) {
    md.update(input);
  }

  byte[] digest() {
    result = md.digest();
    return result;
  }

  public String toString() {
    StringBuffer sb = new StringBuffer("<");
    for (int i = 0; result != null && i < result.length; i++) {
      // Two lowercase hex digits per byte, so 0xAB prints "ab"; before digest() the text is "<>".
      sb.append(Character.forDigit((result[i] >> 4) & 15, 16)).append(Character.forDigit(result[i] & 15, 16));
    }
    return sb.append(">").toString();
  }
}
