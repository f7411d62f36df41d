// Stand-in of the outside ad network SDK that BMobNativeAdAdapter calls (kept in package unnamed under the names the adapter uses), not the real SDK: only the members the app calls.
package unnamed;

public class NativeAdRequest {

    private NativeAdRequest() {
    }

    public static class Builder {

        public NativeAdRequest build() {
            return new NativeAdRequest();
        }
    }
}
