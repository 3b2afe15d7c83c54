// Stand-in (image downloader library, not served): the error handed to the listener.
package com.b.d;

public final class a_2 {
}
