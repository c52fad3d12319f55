// Stand-in for the Play install-referrer client, a store service that is not rebuilt here. It holds
// no referrer of its own: only a test's or a try's own call to setReferrer gives it one.
package com.a.a.a;

/** Hears the install-referrer client's connection: a(responseCode), n_() when it is lost. */
public interface c_2 {
    void a(int responseCode);

    void n_();
}
