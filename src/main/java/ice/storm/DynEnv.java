package ice.storm;

import java.util.Hashtable;

public abstract class DynEnv {

  public static final long[] EMPTY_LONG_ARRAY = new long[0];
  public static final int[] EMPTY_INT_ARRAY = new int[0];
  public static final char[] EMPTY_CHAR_ARRAY = new char[0];
  public static final Object[] EMPTY_OBJECT_ARRAY = new Object[0];
  public static final String EMPTY_STRING = "";

  public static final Long LONG_0 = new Long(0);

  public static final Integer INT_0 = new Integer(0), INT_1 = new Integer(1),
    INT_2 = new Integer(2), INT_3 = new Integer(3), INT_4 = new Integer(4);

  public static final Object NULL_VALUE = new Object();

  public static final String NOT_IMPL = "[NOT_IMPLEMENTED]";

  /**
   * Maps each Thread to its own Hashtable of fields; a thread's entry exists only while it has at
   * least one field set.
   */
  private static final Hashtable contextFields = new Hashtable();

  public static Object getContextFieldOrNull(Object key) {
    Thread thisThread = Thread.currentThread();
    Hashtable contextFields2 = (Hashtable)contextFields.get(thisThread);
    if (contextFields2 == null) return null;
    return contextFields2.get(key);
  }
  /**
   * A null value removes the key, since a Hashtable cannot hold null, and drops the thread's table
   * once it empties. Returns the previous value, or null.
   */
  public static Object setContextField(Object key, Object value) {
    Thread thisThread = Thread.currentThread();
    Hashtable contextFields2 = (Hashtable)contextFields.get(thisThread);
    Object old;
    if (value == null) {
      if (contextFields2 == null) return null;
      old = contextFields2.remove(key);
      if (contextFields2.isEmpty()) contextFields.remove(thisThread);
    } else {
      if (contextFields2 == null) {
        contextFields2 = new Hashtable();
        contextFields.put(thisThread, contextFields2);
      }
      old = contextFields2.put(key, value);
    }
    return old;
  }

  /**
   * Yields an index candidate or -1. An integral number keeps its int bits read as unsigned, so
   * 3.0 gives 3 and -1.0 gives 4294967295. 2.5, NaN and 2147483648.0 give -1 because the int cast
   * does not round-trip. Anything else is parsed as text.
   */
  public long toPossibleIndex(Object val) {
    long idx;
    if (val instanceof Number) {
      double x = ((Number)val).doubleValue();
      int i = (int)x;
      idx = (i == x) ? i & 0xFFFFFFFFL : -1;
    } else if (val instanceof String) {
      idx = parseInt((String)val);
    } else {
      idx = parseInt(toStr(val));
    }
    return idx;
  }
  
  /**
   * Parses an optionally signed decimal int from <code>len</code> characters of the string
   * starting at <code>offset</code>. Returns <code>-1</code> if the text is not a valid int,
   * otherwise the int's bits as an unsigned long.
   *
   * @param str the string holding the number.
   * @param offset offset into the string 0 index based.
   * @param len the number of characters to parse.
   * @return the number.
   */
  public static long parseInt(final String str, final int offset, final int len) {
    if (len == 0)
      return -1;
    int i;
    int limit;
    final int d;
    int multmin;
    final int lim = offset + len;
    d = '0';
    // Digits accumulate as a negative number so Integer.MIN_VALUE fits. limit is -2147483647 for
    // unsigned or '+' input and MIN_VALUE after '-', and multmin is the bound below which
    // multiplying by 10 overflows.
    multmin = -214748364;
    limit = -2147483647;

    char c = str.charAt(offset);
    if (c == '-' || c == '+') {
      if (len == 1)
        return -1;
      if (c == '-') {
        multmin = -214748364;
        limit = Integer.MIN_VALUE;
      }
      c = str.charAt(i = offset + 1);
    } else
      i = offset;
    int x = c - d;
    if (x < 0 || x > 9)
      return -1;
    x = -x;
    while (++i != lim) {
      int y = str.charAt(i) - d;
      if (y < 0 || y > 9)
        return -1;
      final int r;
      // Overflow is rejected before it happens: x below multmin would overflow x*10, and r below
      // limit+y would pass limit once the digit is subtracted. For "123", x goes -1, -12, -123,
      // and the positive sign gives 123.
      if (x < multmin || (r = x * 10) < limit + y)
        return -1;
      x = r - y;
    }
    // The mask maps the signed result into 0..4294967295, so "-5" returns 4294967291 and the -1
    // failure mark never collides with a parsed value.
    return (limit == Integer.MIN_VALUE ? x : -x) & 0xFFFFFFFFL;
  }
  public static long parseInt(final String str) {
    return parseInt(str, 0, str.length());
  }

  public String fuseArgsToString(Object[] args) {
    String s;
    switch (args.length) {
      case 0:
        s = EMPTY_STRING;
        break;
      // A single argument converts directly; only two or more go through a buffer.
      case 1:
        s = toStr(args[0]);
        break;
      default:
        StringBuffer sb = new StringBuffer();
        synchronized (sb) {
          for (int i =0; i != args.length; ++i) {
            sb.append(toStr(args[i]));
          }
          s = sb.toString();
        }
    }
    return s;
  }
  public abstract String toStr(Object val);
  public abstract Object toNative(Object val);

  public long toPossibleInt(Object val) {
    return toPossibleInt(val, Integer.MIN_VALUE, Integer.MAX_VALUE);
  }
  public abstract long toPossibleInt(Object val, int min, int max);

  public long toLong(Object val) {
    return toInt(val);
  }

  public short toShort(Object val) {
    return (short)toInt(val, Short.MIN_VALUE, Short.MAX_VALUE);
  }

  public int toInt(Object val) {
    return toInt(val, Integer.MIN_VALUE, Integer.MAX_VALUE);
  }
  public abstract int toInt(Object val, int min, int max);

  public abstract double toDouble(Object val);

  public boolean toBoolean(Object[] args) {
    if (args.length == 0) return false;
    return toBoolean(args[0]);
  }
  public abstract boolean toBoolean(Object val);

  public static Boolean wrapBoolean(boolean val) {
    return val ? Boolean.TRUE : Boolean.FALSE;
  }

  public static Long wrapLong(long val) {
    if (val == 0) return LONG_0;
    return new Long(val);
  }

  /**
   * Values 0 through 4 reuse shared instances; any other value gets a new Integer.
   */
  public static Integer wrapInt(int val) {
    switch (val) {
      case 0: return INT_0;
      case 1: return INT_1;
      case 2: return INT_2;
      case 3: return INT_3;
      case 4: return INT_4;
    }
    return new Integer(val);
  }

  public static Object[] newObjectArray(int len) {
    return (len == 0) ? DynEnv.EMPTY_OBJECT_ARRAY : new Object[len];
  }



}
