/*
 * Splits primitive values into their bytes, rebuilds values from those bytes, and isolates single
 * bytes, half-words or nibbles with bit masks. The constants feed the *Mask methods. The first to
 * eighth, top and bottom extractors shift a value down and mask it. split fills a big-endian array
 * from those extractors, and the pair2, quad2 and octet2 methods rebuild values from such arrays;
 * octet2long combines two quad2int results, and the float and double methods pass raw bit patterns
 * through the integer ones. The byte overloads treat a byte as two 4-bit nibbles. The print
 * methods format values as binary strings.
 */
package edu.nornedor.cit.cuwebauth2;

/**
 * Routine methods for bitwise conversions between primitive values and their
 * component bytes.
 */
public final class BitUtils
{
   /**
    * 0xF0 does not fit a signed byte literal, so last() narrows it. The stored value is -16, bit
    * pattern 1111 0000.
    */
   private final static byte      BYTE_FIRST  = last( 0xF0 );   /*  1111 0000 */
   /**
    * Low nibble mask, 0x0F; with BYTE_FIRST it splits a byte into its two 4-bit halves.
    */
   private final static byte      BYTE_SECOND = 15;             /*  0000 1111 */
   /**
    * 0xFF00 exceeds the short range, so bottom(int) narrows it to -256. In int arithmetic it
    * sign-extends to 0xFFFFFF00, and once the result is truncated to 16 bits only the low byte has
    * been cleared.
    */
   private final static short     PAIR_FIRST  = bottom( 0xFF00 ); /*  1111 1111 0000 0000 */
   private final static short     PAIR_SECOND = 0xFF;           /*  0000 0000 1111 1111 */
   /**
    * Each QUAD mask keeps one byte of an int in place, QUAD_FIRST the most significant; QUAD_TOP
    * and QUAD_BOTTOM keep the upper and lower 16 bits.
    */
   private final static int       QUAD_FIRST  = 0xFF000000;
   private final static int       QUAD_SECOND = 0x00FF0000;
   private final static int       QUAD_THIRD  = 0x0000FF00;
   private final static int       QUAD_FOURTH = 0x000000FF;
   private final static int       QUAD_TOP    = 0xFFFF0000;
   private final static int       QUAD_BOTTOM = 0x0000FFFF;
   private final static long      OCTET_FIRST   = 0xFF00000000000000L;
   private final static long      OCTET_SECOND  = 0x00FF000000000000L;
   private final static long      OCTET_THIRD   = 0x0000FF0000000000L;
   private final static long      OCTET_FOURTH  = 0x000000FF00000000L;
   private final static long      OCTET_FIFTH   = 0x00000000FF000000L;
   private final static long      OCTET_SIXTH   = 0x0000000000FF0000L;
   private final static long      OCTET_SEVENTH = 0x000000000000FF00L;
   private final static long      OCTET_EIGHTH  = 0x00000000000000FFL;
   private final static long      OCTET_FIRST_PAIR  = 0xFFFF000000000000L; /*    1st and 2nd octets    */
   private final static long      OCTET_SECOND_PAIR = 0x0000FFFF00000000L; /*    3rd and 4th octets    */
   private final static long      OCTET_THIRD_PAIR  = 0x00000000FFFF0000L; /*    5th and 6th octets    */
   private final static long      OCTET_FOURTH_PAIR = 0x000000000000FFFFL; /*    7th and 8th octets    */
   private final static long      OCTET_TOP         = 0xFFFFFFFF00000000L;
   private final static long      OCTET_BOTTOM      = 0x00000000FFFFFFFFL;

   /**
    * Every method except swap is static, so this instance is needed only to call swap.
    */
   private final static BitUtils              singleton   = new BitUtils();

   private BitUtils()
   {
   }

   public static BitUtils getInstance()
   {
      return( singleton );
   }

   /**
    * Each xMask(long) keeps one octet at its position and zeroes the rest without shifting, e.g.
    * secondMask(0x1122334455667788L) gives 0x0022000000000000L.
    */
   public static long firstMask( final long a )
   {
      return( OCTET_FIRST & a );
   }
   public static long secondMask( final long a )
   {
      return( OCTET_SECOND & a );
   }
   public static long thirdMask( final long a )
   {
      return( OCTET_THIRD & a );
   }
   public static long fourthMask( final long a )
   {
      return( OCTET_FOURTH & a );
   }
   public static long fifthMask( final long a )
   {
      return( OCTET_FIFTH & a );
   }
   public static long sixthMask( final long a )
   {
      return( OCTET_SIXTH & a );
   }
   public static long seventhMask( final long a )
   {
      return( OCTET_SEVENTH & a );
   }
   public static long eighthMask( final long a )
   {
      return( OCTET_EIGHTH & a );
   }
   public static long topMask( final long a )
   {
      return( OCTET_TOP & a );
   }
   public static long bottomMask( final long a )
   {
      return( OCTET_BOTTOM & a );
   }
   /**
    * lastMask means the least significant unit of the type: the eighth octet of a long, the fourth
    * byte of an int, the low byte of a short or char, and the low nibble of a byte.
    */
   public static long lastMask( final long a )
   {
      return( eighthMask( a ) );
   }
   public static int firstMask( final int a )
   {
      return( QUAD_FIRST & a );
   }
   public static int secondMask( final int a )
   {
      return( QUAD_SECOND & a );
   }
   public static int thirdMask( final int a )
   {
      return( QUAD_THIRD & a );
   }
   public static int fourthMask( final int a )
   {
      return( QUAD_FOURTH & a );
   }
   public static int topMask( final int a )
   {
      return( QUAD_TOP & a );
   }
   public static int bottomMask( final int a )
   {
      return( QUAD_BOTTOM & a );
   }
   public static int lastMask( final int a )
   {
      return( fourthMask( a ) );
   }
   /**
    * The short is promoted to int before masking, and bottom truncates the result back to 16 bits,
    * so (short)0x8034 gives (short)0x8000 here and 0x0034 from secondMask.
    */
   public static short firstMask( final short a )
   {
      return( bottom( PAIR_FIRST & a ) );
   }
   public static short secondMask( final short a )
   {
      return( bottom( PAIR_SECOND & a ) );
   }
   public static short topMask( final short a )
   {
      return( firstMask( a ) );
   }
   public static short bottomMask( final short a )
   {
      return( secondMask( a ) );
   }
   public static short lastMask( final short a )
   {
      return( secondMask( a ) );
   }
   public static char firstMask( final char a )
   {
      return( (char) bottom( PAIR_FIRST & a ) );
   }
   public static char secondMask( final char a )
   {
      return( (char) bottom( PAIR_SECOND & a ) );
   }
   public static char topMask( final char a )
   {
      return( firstMask( a ) );
   }
   public static char bottomMask( final char a )
   {
      return( secondMask( a ) );
   }
   public static char lastMask( final char a )
   {
      return( secondMask( a ) );
   }
   /**
    * Byte masks work on nibbles, so (byte)0xA5 gives (byte)0xA0 here and 0x05 from secondMask;
    * last(int) narrows the promoted result back to a byte.
    */
   public static byte firstMask( final byte a )
   {
      return( last( BYTE_FIRST & a ) );
   }
   public static byte secondMask( final byte a )
   {
      return( last( BYTE_SECOND & a ) );
   }
   public static byte topMask( final byte a )
   {
      return( firstMask( a ) );
   }
   public static byte bottomMask( final byte a )
   {
      return( secondMask( a ) );
   }
   public static byte lastMask( final byte a )
   {
      return( secondMask( a ) );
   }
   /**
    * The unsigned shift by 56 leaves only the top octet. The other extractors shift their octet to
    * the bottom and keep 8 bits, e.g. third(0x1122334455667788L) gives 0x33.
    */
   public static byte first( final long a )
   {
      return( (byte) ( a >>> 56) );
   }
   public static byte second( final long a )
   {
      return( (byte) ( lastMask( a >>> 48) ) );
   }
   public static byte third( final long a )
   {
      return( (byte) ( lastMask( a >>> 40) ) );
   }
   public static byte fourth( final long a )
   {
      return( (byte) ( lastMask( a >>> 32) ) );
   }
   public static byte fifth( final long a )
   {
      return( (byte) ( lastMask( a >>> 24) ) );
   }
   public static byte sixth( final long a )
   {
      return( (byte) ( lastMask( a >>> 16) ) );
   }
   public static byte seventh( final long a )
   {
      return( (byte) ( lastMask( a >>> 8) ) );
   }
   public static byte eighth( final long a )
   {
      return( (byte) ( lastMask( a ) ) );
   }
   /**
    * The arithmetic shift fills the upper half with sign bits, but bottomMask drops them, so
    * top(0x8000000100000002L) gives 0x80000001, a negative int.
    */
   public static int top( final long a )
   {
      return( (int) bottomMask( a >> 32 ) );
   }
   public static int bottom( final long a )
   {
      return( (int) bottomMask( a ) );
   }
   public static byte last( final long a )
   {
      return( eighth( a ) );
   }
   public static byte first( final int a )
   {
      return( (byte) ( a >>> 24) );
   }
   public static byte second( final int a )
   {
      return( (byte) ( lastMask( a >>> 16) ) );
   }
   public static byte third( final int a )
   {
      return( (byte) ( lastMask( a >>> 8) ) );
   }
   public static byte fourth( final int a )
   {
      return( (byte) (  lastMask( a ) ) );
   }
   public static short top( final int a )
   {
      return( (short) bottomMask( a >> 16 ) );
   }
   public static short bottom( final int a )
   {
      return( (short) bottomMask( a ) );
   }
   public static byte last( final int a )
   {
      return( fourth( a ) );
   }
   /**
    * The short is sign-extended before the unsigned shift, but the byte cast keeps only bits 8 to
    * 15, so (short)0x8034 gives (byte)0x80, -128.
    */
   public static byte first( final short a )
   {
      return( (byte) ( a >>> Byte.SIZE ) );
   }
   public static byte second( final short a )
   {
      return( (byte) ( lastMask( a ) ) );
   }
   public static byte top( final short a )
   {
      return( first( a ) );
   }
   public static byte bottom( final short a )
   {
      return( second( a ) );
   }
   public static byte last( final short a )
   {
      return( second( a ) );
   }
   public static byte first( final char a )
   {
      return( (byte) ( a >>> Byte.SIZE ) );
   }
   public static byte second( final char a )
   {
      return( (byte) ( lastMask( a ) ) );
   }
   public static byte top( final char a )
   {
      return( first( a ) );
   }
   public static byte bottom( final char a )
   {
      return( second( a ) );
   }
   public static byte last( final char a )
   {
      return( second( a ) );
   }
   /**
    * Returns the high nibble shifted down to 0..15; second and bottom return the low nibble.
    */
   public static byte first( final byte a )
   {
      // Masked to the byte's own 8 bits first, so no sign bits shift down: (byte)0x80 gives 8.
      return( (byte) ( ( 0xFF & a ) >>> 4 ) );
   }
   public static byte second( final byte a )
   {
      return( lastMask( a ) );
   }
   public static byte top( final byte a )
   {
      return( first( a ) );
   }
   public static byte bottom( final byte a )
   {
      return( second( a ) );
   }
   public static byte last( final byte a )
   {
      return( second( a ) );
   }
   /**
    * Each narrow keeps the lower half of its argument's bits. For a byte that is only the low
    * nibble, because bottomMask(byte) is a nibble mask.
    */
   public static int narrow( final long a )
   {
      return( (int) bottomMask( a ) );
   }
   public static short narrow( final int a )
   {
      return( (short) bottomMask( a ) );
   }
   public static byte narrow( final short a )
   {
      return( (byte) bottomMask( a ) );
   }
   public static byte narrow( final byte a )
   {
      return( bottomMask( a ) );
   }
   /**
    * Each widen zero-extends, giving the unsigned value: widen((byte)-1) is 255, and widen(-1) is
    * 4294967295L.
    */
   public static short widen( final byte a )
   {
      return( bottomMask( (short) a ) );
   }
   public static int widen( final short a )
   {
      return( bottomMask( (int) a ) );
   }
   public static long widen( final int a )
   {
      return( bottomMask( (long) a ) );
   }
   /**
    * Index 0 holds the most significant byte, so octet2long(split(x)) returns x.
    */
   public static byte[] split( final long a )
   {
      byte[]        t = new byte[Long.SIZE / Byte.SIZE];

      t[ 0 ] = first( a );
      t[ 1 ] = second( a );
      t[ 2 ] = third( a );
      t[ 3 ] = fourth( a );
      t[ 4 ] = fifth( a );
      t[ 5 ] = sixth( a );
      t[ 6 ] = seventh( a );
      t[ 7 ] = eighth( a );
      return( t );
   }
   public static byte[] split( final int a )
   {
      byte[]        t = new byte[Integer.SIZE / Byte.SIZE];

      t[ 0 ] = first( a );
      t[ 1 ] = second( a );
      t[ 2 ] = third( a );
      t[ 3 ] = fourth( a );
      return( t );
   }
   public static byte[] split( final short a )
   {
      byte[]        t = new byte[Short.SIZE / Byte.SIZE];

      t[ 0 ] = first( a );
      t[ 1 ] = second( a );
      return( t );
   }
   public static byte[] split( final char a )
   {
      byte[]        t = new byte[Character.SIZE / Byte.SIZE];

      t[ 0 ] = first( a );
      t[ 1 ] = second( a );
      return( t );
   }
   /**
    * For (byte)0xA5 the result is {10, 5}, high nibble first.
    */
   public static byte[] split( final byte a )
   {
      // one entry per nibble
      byte[]        t = new byte[2];

      t[ 0 ] = first( a );
      t[ 1 ] = second( a );
      return( t );
   }
   public static byte[] short2pair( final short p )
   {
      return( split( p ) );
   }
   /**
    * The array forms read two bytes at the offset, most significant first; p must have index i +
    * 1, or ArrayIndexOutOfBoundsException is thrown.
    */
   public static short pair2short( final byte p[] )
   {
      return( pair2short( p, 0 ) );
   }
   public static short pair2short( final byte[] p, final int i )
   {
      return( pair2short( p[ i ], p[ i + 1 ] ) );
   }
   /**
    * a becomes the high byte and b the low byte. Promotion sign-extends b, so (byte)0x80 becomes
    * 0xFFFFFF80, and the & 0xFF cuts it to 0x80 before it is ORed in. The compound assignment
    * narrows the int back to short.
    */
   public static short pair2short( final byte a, final byte b )
   {
      short         the = 0;

      the |= ( (0 | a) << Byte.SIZE) & 0xFF00;
      the |= ( (0 | b) << 0) & PAIR_SECOND;
      return( the );
   }
   public static short pair2shortLE( final byte[] p )
   {
      return( pair2shortLE( p, 0 ) );
   }
   /**
    * The bytes are passed in reverse order, so {0x34, 0x12} gives 0x1234 here but 0x3412 through
    * pair2short. The two-byte form below still treats a as the high byte.
    */
   public static short pair2shortLE( final byte p[], final int i )
   {
      return( pair2shortLE( p[ i + 1 ], p[ i ] ) );
   }
   public static short pair2shortLE( final byte a, final byte b )
   {
      short         the = 0;

      the |= ( (0 | a) << Byte.SIZE) & 0xFF00;
      the |= ( (0 | b) << 0) & PAIR_SECOND;
      return( the );
   }
   public static byte[] char2pair( final char a )
   {
      return( split( a ) );
   }
   public static char pair2char( final byte p[] )
   {
      return( pair2char( p, 0 ) );
   }
   public static char pair2char( final byte p[], final int i )
   {
      return( pair2char( p[ i ], p[ i + 1 ] ) );
   }
   /**
    * Same assembly with a char result, so the value is unsigned, 0 to 65535.
    */
   public static char pair2char( final byte a, final byte b )
   {
      char          the = 0;

      the |= ( (0 | a) << Byte.SIZE) & 0xFF00;
      the |= ( (0 | b) << 0) & PAIR_SECOND;
      return( the );
   }
   public static byte[] int2quad( final int i )
   {
      byte[]        num = new byte[4];

      // high byte becomes first byte
      num[ 0 ] = (byte) ( (i >>> 24) & 0xFF);
      num[ 1 ] = (byte) ( (i >>> 16) & 0xFF);
      num[ 2 ] = (byte) ( (i >>> 8) & 0xFF);
      num[ 3 ] = (byte) ( (i >>> 0) & 0xFF);
      return( num );
   }
   public static int quad2int( final byte[] q )
   {
      return( quad2int( q, 0 ) );
   }
   public static int quad2int( final byte[] q, final int o )
   {
      return( quad2int( q[ o ], q[ o + 1 ], q[ o + 2 ], q[ o + 3 ] ) );
   }
   /**
    * Promotion sign-extends each byte, so each mask after a shift is required: (byte)0x80 shifted
    * by 16 is 0xFF800000, and QUAD_SECOND cuts it to 0x00800000 so that it sets no bits of a's
    * byte.
    */
   public static int quad2int( final byte a, final byte b, final byte c, final byte d )
   {
      int           the = 0;

      the |= ( (0 | a) << 24) & QUAD_FIRST;
      the |= ( (0 | b) << 16) & QUAD_SECOND;
      the |= ( (0 | c) << 8) & QUAD_THIRD;
      the |= ( (0 | d) << 0) & QUAD_FOURTH;
      return( the );
   }
   public static byte[] long2octet( final long a )
   {
      return( split( a ) );
   }
   public static long octet2long( final byte[] p )
   {
      return( octet2long( p, 0 ) );
   }
   public static long octet2long( final byte[] p, final int i )
   {
      return( octet2long( p[ i ], p[ i + 1 ], p[ i + 2 ], p[ i + 3 ], p[ i + 4 ], p[ i + 5 ], p[ i + 6 ], p[ i + 7 ] ) );
   }
   public static long octet2long( final byte b1, final byte b2, final byte b3, final byte b4, final byte b5, final byte b6, final byte b7, final byte b8 )
   {
      long          value = 0;

      // The cast comes before the shift because an int shifted by 32 is unchanged; int shift
      // distances are taken modulo 32.
      value |= ( (long) quad2int( b1, b2, b3, b4 ) << 32) & OCTET_TOP;
      // Widening the int to long sign-extends it, so a b5 with its top bit set would make the
      // upper 32 bits all 1; OCTET_BOTTOM clears them.
      value |= ( (0 | quad2int( b5, b6, b7, b8 ) ) << 0) & OCTET_BOTTOM;
      return( value );
   }
   /**
    * Float.floatToIntBits maps every NaN to one canonical pattern, so NaN payloads are not kept.
    */
   public static byte[] float2quad( final float f )
   {
      return( int2quad( Float.floatToIntBits( f ) ) );
   }
   public static float quad2float( final byte[] q )
   {
      return( quad2float( q, 0 ) );
   }
   public static float quad2float( final byte[] q, final int pos )
   {
      return( Float.intBitsToFloat( quad2int( q, pos ) ) );
   }
   public static byte[] double2octet( final double d )
   {
      return( long2octet( Double.doubleToLongBits( d ) ) );
   }
   public static double octet2double( final byte[] q )
   {
      return( octet2double( q, 0 ) );
   }
   public static double octet2double( final byte[] q, final int pos )
   {
      return( Double.longBitsToDouble( octet2long( q, pos ) ) );
   }
   public static byte boolean2single( final boolean b )
   {
      return( (byte) ( b ? 1 : 0 ) );
   }
   /**
    * Any non-zero byte reads as true, so only 0 and 1 survive a round trip through boolean2single.
    */
   public static boolean single2boolean( final byte b )
   {
      return( b != 0 );
   }
   /**
    * Reverses the two bytes, e.g. 0x1234 becomes 0x3412.
    */
   public short swap( final short a )
   {
      final byte[]  pair = short2pair( a );
      final byte    t = pair[ 0 ];

      pair[ 0 ] = pair[ 1 ];
      pair[ 1 ] = t;
      return( pair2short( pair ) );
   }
   // left-pads a to size with p, keeping only the rightmost size characters
   public static String pad(final String a, final int size, final char p)
   {
      final StringBuffer        sb = new StringBuffer();
      String                    s = a;
      int                       i;

      // A longer string keeps only its rightmost size characters, so pad("12345", 3, '0') gives
      // "345". A negative size sends substring past the end, and it throws.
      if ( s.length() > size) s = s.substring(s.length() - size);
      for ( i = (size - s.length()); i > 0; --i) sb.append(p);
      sb.append(s);
      return( sb.toString() );
   }
   /**
    * The label is padded with spaces to 40 columns. A label over 40 characters makes the pad size
    * negative, so pad throws.
    */
   public static String print( final String a, final int i)
   {
      return( a + pad("", 40 - a.length(), ' ') + print(i) );
   }
   public static String print( final int i)
   {
      return( i + "\t[" + pad( Integer.toBinaryString(i), Integer.SIZE, '0') + "]" );
   }
   public static String print( final String a, final short i)
   {
      return( a + pad("", 40 - a.length(), ' ') + print(i) );
   }
   /**
    * toBinaryString sees the short sign-extended, so a negative value gives 32 digits. The 16-wide
    * pad keeps its rightmost 16, and the space pad right-aligns them to 32 columns: (short)-1
    * shows 16 spaces, then 16 ones.
    */
   public static String print( final short i)
   {
      return( i + "\t[" + pad( pad( Integer.toBinaryString(i), Short.SIZE, '0'), Integer.SIZE, ' ') + "]" );
   }
   public static String print( final String a, final byte i)
   {
      return( a + pad("", 40 - a.length(), ' ') + print(i) );
   }
   public static String print( final byte i)
   {
      return( i + "\t[" + pad( pad( Integer.toBinaryString(i), Byte.SIZE, '0'), Integer.SIZE, ' ') + "]" );
   }
   /**
    * Prints signed decimals as [1,-2,3]. The last element is printed after the loop, so an empty
    * array throws ArrayIndexOutOfBoundsException.
    */
   public static final void printBytes(final byte b[])
   {
      int           i;

      System.out.print("[");
      for (i = 0; i < b.length - 1; i++) System.out.print(b[ i ] + ",");
      System.out.println(b[ b.length - 1 ] + "]");
   }
}
