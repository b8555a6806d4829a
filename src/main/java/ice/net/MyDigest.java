package ice.net;

/**
 * A message digest for Digest authentication. Authentication and AuthenticationManager load the
 * implementation by name and read the result from toString(), where the digest appears in
 * lower-case hex between '<' and '>'.
 */
abstract class MyDigest {

  /**
   * Returns a digest of the given algorithm ("MD5"); throws if the algorithm is not available.
   */
  abstract MyDigest getInstance(String algorithm) throws Exception;

  /**
   * Adds input to the running digest; may be called any number of times before digest().
   */
  abstract void update(byte[] input);

  /**
   * Completes the digest, which toString() then shows.
   */
  abstract byte[] digest();
}
