/*
 * Stand-in PTT server (not the product's server): HTTP web services, TCP signalling and the UDP
 * voice plane on this machine, for the clients to run against. Start it with
 *   java -cp 'target/classes:target/lib/*' standin.server.StandInServer [stubs/server/data.txt]
 * or in-process with StandInServer.start(dataFile) (close() stops it).
 */
package standin.server;

import java.io.Closeable;
import java.nio.file.Path;
import java.nio.file.Paths;

public final class StandInServer implements Closeable {
    final Store store;
    final Crypto crypto;
    final Path www;
    final Http http;
    final Signalling signalling;
    final Calls calls;
    final Messages messages;

    private StandInServer(Path dataFile) throws Exception {
        Path dir = dataFile.toAbsolutePath().getParent();
        store = new Store(dataFile);
        crypto = new Crypto(dir);
        www = dir.getParent().resolve("www");
        calls = new Calls(this);
        messages = new Messages(this);
        signalling = new Signalling(this);
        http = new Http(this);
    }

    public static StandInServer start(Path dataFile) throws Exception {
        StandInServer s = new StandInServer(dataFile);
        log("started: http " + s.store.host + ":" + s.store.httpPort + ", signalling " + s.store.sigPort);
        return s;
    }

    /** The activation URL clients are provisioned with (the config bundle's provisionUrl). */
    public String provisionUrl() {
        return "http://" + store.host + ":" + store.httpPort + "/provision/handset.php";
    }

    /** Tells the registered client of this user to fetch its configuration again (ConfigUpdate). */
    public void configUpdate(int uid) {
        signalling.configUpdate(store.users.get(uid));
    }

    @Override
    public void close() {
        http.close();
        signalling.close();
        calls.close();
    }

    static void log(String s) {
        System.out.println("[standin-server] " + s);
    }

    public static void main(String[] args) throws Exception {
        StandInServer s = start(Paths.get(args.length > 0 ? args[0] : "stubs/server/data.txt"));
        Runtime.getRuntime().addShutdownHook(new Thread(s::close));
        Thread.currentThread().join();
    }
}
