// Stand-in for the Facebook Audience Network SDK, not the SDK itself.
package com.facebook.ads;

public interface Ad {
}
