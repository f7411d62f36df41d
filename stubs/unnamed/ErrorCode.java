// Stand-in of the outside ad network SDK that BMobNativeAdAdapter calls (kept in package unnamed under the names the adapter uses), not the real SDK: only the members the app calls.
package unnamed;

public enum ErrorCode {
    NETWORK_ERROR, NO_FILL, INTERNAL_ERROR
}
