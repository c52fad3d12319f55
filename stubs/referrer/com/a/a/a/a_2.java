// Stand-in for the Play install-referrer client, a store service that is not rebuilt here. It holds
// no referrer of its own: only a test's or a try's own call to setReferrer gives it one.
package com.a.a.a;

import android.content.Context;
import android.os.RemoteException;

/** The install-referrer client. */
public class a_2 {
    /** Response code of a connection that succeeded. */
    public static final int OK = 0;

    private static String referrer;

    public static void setReferrer(String installReferrer) {
        referrer = installReferrer;
    }

    public static Builder a(Context context) {
        return new Builder();
    }

    /** Connects and tells the listener the response code. */
    public void a(c_2 listener) {
        listener.a(OK);
    }

    public Details a() throws RemoteException {
        return new Details(referrer);
    }

    public static class Builder {
        public a_2 a() {
            return new a_2();
        }
    }

    public static class Details {
        private final String installReferrer;

        Details(String installReferrer) {
            this.installReferrer = installReferrer;
        }

        /** The referrer string, null when there is none. */
        public String a() throws RemoteException {
            return installReferrer;
        }
    }
}
