// Stand-in of the ad SDK in package com.facebook.ads, not the real SDK: only the members the app calls.
package com.facebook.ads;

/**
 * An ad of the network.
 */
public interface Ad {
}
