/* Stand-in for the Facebook SDK's Sharer: only its Result type, which carries nothing here. */
package com.facebook.share;

public interface Sharer {
    final class Result {
    }
}
