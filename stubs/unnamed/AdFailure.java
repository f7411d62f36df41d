// Stand-in of the DU ad network SDK (kept in package unnamed under the names the adapters use), not the real SDK: only the members the app calls.
package unnamed;

/**
 * A load error of the network.
 */
public class AdFailure {

    private final int errorCode;
    private final String errorMessage;

    public AdFailure(int errorCode, String errorMessage) {
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
    }

    public int getErrorCode() {
        return errorCode;
    }

    @Override
    public String toString() {
        return "AdFailure{" + errorCode + ", " + errorMessage + "}";
    }
}
