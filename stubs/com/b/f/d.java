// Stand-in (image downloader library, not served): the download listener.
package com.b.f;

public interface d {
    void a();

    void a(com.b.d.a_2 error);
}
