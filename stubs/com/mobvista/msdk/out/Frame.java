// Stand-in of the ad SDK in package com.mobvista.msdk.out, not the real SDK: only the members the app calls.
package com.mobvista.msdk.out;

/**
 * A frame of ads (the stand-in never loads frames).
 */
public class Frame {
}
