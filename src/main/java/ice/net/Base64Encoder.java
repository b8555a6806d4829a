package ice.net;

import java.util.Base64;

/**
 * Base64 for the credentials of Basic authentication.
 */
class Base64Encoder {

  /**
   * Encodes the bytes of s (ISO-8859-1) as Base64 text.
   */
  static String encode(String s) {
    // Characters above U+00FF cannot be encoded in ISO-8859-1 and become '?' bytes.
    return Base64.getEncoder().encodeToString(s.getBytes(java.nio.charset.StandardCharsets.ISO_8859_1));
  }
}
