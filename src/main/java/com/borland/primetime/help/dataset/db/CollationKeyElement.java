package com.borland.primetime.help.dataset.db;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Arrays;

/**
 * The bytes of a CollationKey. They sort unsigned, byte by byte, a shorter prefix first, which is
 * the order of CollationKey.toByteArray(). As text each byte reads as one char (0-255), and a
 * String set on this element is turned back into those bytes.
 */
public class CollationKeyElement extends KeyElement {

  int getType() {
    return 4;
  }

  int compare(Object a, Object b) {
    // Bytes compare as 0 to 255, and a shorter key that is a prefix of a longer one sorts first.
    return Arrays.compareUnsigned((byte[])a, (byte[])b);
  }

  void write(DataOutput out, Object value) throws IOException {
    byte[] bytes = (byte[])value;
    // The length is written before the bytes, which is the 4 counted in getSize.
    out.writeInt(bytes.length);
    out.write(bytes);
  }

  Object read(DataInput in) throws IOException {
    byte[] bytes = new byte[in.readInt()];
    in.readFully(bytes);
    return bytes;
  }

  int getSize(Object value) {
    return 4 + ((byte[])value).length;
  }

  Object empty() {
    // With no row loaded the element reads null. An unset search value is an empty array instead,
    // which sorts before every key.
    return null;
  }

  Object initial() {
    return new byte[0];
  }

  Object fromString(String value) {
    if (value == null)
      return new byte[0];
    byte[] bytes = new byte[value.length()];
    for (int i = 0; i < bytes.length; i++) {
      // Only the low 8 bits of each char are kept, so text round-trips through asString only for
      // chars 0 to 255.
      bytes[i] = (byte)value.charAt(i);
    }
    return bytes;
  }

  String asString(Object value) {
    if (value == null)
      return null;
    byte[] bytes = (byte[])value;
    char[] chars = new char[bytes.length];
    for (int i = 0; i < bytes.length; i++) {
      // The mask keeps byte -1 reading as char 255 rather than sign-extending.
      chars[i] = (char)(bytes[i] & 0xFF);
    }
    return new String(chars);
  }
}
