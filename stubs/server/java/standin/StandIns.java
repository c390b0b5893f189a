// Starts the stand-ins for the app's backend (Backend: https://api.app.example/gateway/ on 127.0.0.1:443) and for its
// Aliyun OSS storage (OssServer: the buckets' hosts on 127.0.0.1:80), written for this app's tests and start command.
// Once per JVM. The key store is <System property standin.net>/server.p12 (password changeit), made by tools/net-setup.sh,
// which also writes the hosts file and trust store that point the app's host names here.
package standin;

import java.io.File;

public final class StandIns {
    private static Backend backend;
    private static OssServer oss;

    private StandIns() {}

    /** Starts both stand-ins if they are not running yet (idempotent). */
    public static synchronized void start() {
        if (backend != null) return;
        String dir = System.getProperty("standin.net");
        if (dir == null) throw new IllegalStateException("System property standin.net (the directory made by tools/net-setup.sh) is not set");
        try {
            Backend b = new Backend();
            b.start(new File(dir, "server.p12"), Integer.getInteger("standin.apiPort", 443));
            OssServer o = new OssServer();
            o.requireCredentials(b::stsValid);
            o.start(Integer.getInteger("standin.ossPort", 80));
            backend = b;
            oss = o;
        } catch (Exception e) {
            throw new IllegalStateException("could not start the stand-ins (ports 443/80 on 127.0.0.1, key store " + dir + "/server.p12);"
                    + " if a port is in use, another class loader (e.g. a second Robolectric sandbox) may have started them already", e);
        }
    }

    public static Backend backend() { start(); return backend; }

    public static OssServer oss() { start(); return oss; }

    /** Clears the state of both stand-ins (users, tokens, orders, stored objects). */
    public static synchronized void reset() { backend().reset(); oss().reset(); }

    /** For the start command: java -Dstandin.net=<dir> -cp ... standin.StandIns ; runs until killed. */
    public static void main(String[] args) throws InterruptedException {
        start();
        System.out.println("[standin] backend on https://127.0.0.1:" + Integer.getInteger("standin.apiPort", 443)
                + "/gateway/, OSS on http://127.0.0.1:" + Integer.getInteger("standin.ossPort", 80) + "/");
        Thread.currentThread().join();
    }
}
