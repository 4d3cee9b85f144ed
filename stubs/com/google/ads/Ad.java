// Stand-in for the ad service's Ad type (com.google.ads), which can't be had here: a marker for
// what the listener is told about.
package com.google.ads;

public interface Ad {
}
