// Stand-in of the outside ad network SDK that the Du* adapters call (kept in package unnamed under the names the code uses), not the real SDK: only the members the app calls.
package unnamed;

/**
 * A load error of the network (the stand-in's loads never fail).
 */
public class AdFailure {

    public int getErrorCode() {
        return 0;
    }
}
