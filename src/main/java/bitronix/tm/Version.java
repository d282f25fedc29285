package bitronix.tm;

/**
 * This class contains version information of this Bitronix Transaction Manager.
 */
public final class Version
{
   /**
    * This method returns the exact version number.
    *
    * @return the version number.
    */
   public static String getVersion() {
      // The version is a fixed literal and changes only when this source is edited.
      return "2.1.2";
   }
}
