package ice.storm;

/**
 * A class loader that tells the security manager where its code came from.
 */
public interface SecurityContextLoader {

    /**
     * The place the code was loaded from (a URL), or null.
     */
    Object getSecurityContext();
}
