// Plain stand-in for the game's server, which is not part of this project: serves the game folder's
// files, logs players in, and relays the state lines the clients push to the other players' pull streams.
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public class GameServer {

    private static final DateTimeFormatter HTTP_DATE = DateTimeFormatter
            .ofPattern("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US).withZone(ZoneOffset.UTC);

    // an open pull stream of one player
    private static class Stream {
        final String id;
        final HttpExchange exchange;

        Stream( String id, HttpExchange exchange ) {
            this.id = id;
            this.exchange = exchange;
        }
    }

    private final File folder;
    // player [id, type] by key
    private final Map<String, long[]> players = new LinkedHashMap<>();
    // latest state line by its first field (ship key)
    private final Map<String, String> lines = new LinkedHashMap<>();
    private final List<Stream> streams = new CopyOnWriteArrayList<>();
    private long lastId = 0;

    private GameServer( File folder ) {
        this.folder = folder;
        lines.put("-1", "-1 0.0 0.0 0.0 0 0.0 0.0 2000.0 0.0 0.0 0.0 1.0 60 0 0 0 3 0 0*0");
        float[][] boulders = {{300, 50, 600}, {-400, -100, 500}, {200, -250, -300}, {-150, 350, -500}};
        for ( int i = 0; i < boulders.length; i++ ) {
            String key = "" + (-2 - i);
            lines.put(key, key + " 0.0 0.0 0.0 0 " + boulders[i][0] + " " + boulders[i][1] + " "
                    + boulders[i][2] + " 0.0 0.0 0.0 1.0 60 0 0 0 5 0 0*0");
        }
    }

    public static void main( String[] args ) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        File folder = new File(args.length > 1 ? args[1] : "game");
        start(port, folder);
        System.out.println("GameServer on port " + port + ", serving " + folder.getAbsolutePath());
    }

    public static HttpServer start( int port, File folder ) throws IOException {
        GameServer game = new GameServer(folder);
        HttpServer server = HttpServer.create(new InetSocketAddress(port), 0);
        server.createContext("/", exchange -> {
            try {
                game.handle(exchange);
            } catch (Exception e) {
                e.printStackTrace();
                exchange.close();
            }
        });
        // daemon threads: open pull streams do not keep a stopped server's JVM alive
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r);
            t.setDaemon(true);
            return t;
        }));
        server.start();
        return server;
    }

    private void handle( HttpExchange ex ) throws Exception {
        String path = ex.getRequestURI().getPath();
        if ( path.equals("/user") ) {
            login(ex);
        } else if ( path.equals("/error") ) {
            System.out.println("Client error from " + ex.getRemoteAddress() + ":\n" + body(ex));
            reply(ex, 200, "text/plain", "");
        } else if ( path.equals("/push") ) {
            for ( String line : body(ex).split("\n") ) {
                line = line.trim();
                if ( line.length() > 0 ) {
                    String key = line.split(" ")[0];
                    synchronized ( this ) {
                        lines.put(key, line);
                    }
                    sendAll(line, key);
                }
            }
            reply(ex, 200, "text/plain", "");
        } else if ( path.equals("/pull") ) {
            pull(ex);
        } else if ( path.equals("/broadcast") ) {
            for ( String line : body(ex).split("\n") ) {
                if ( line.trim().length() > 0 ) {
                    sendAll(line.trim(), null);
                }
            }
            reply(ex, 200, "text/plain", "");
        } else if ( path.equals("/ip") ) {
            reply(ex, 200, "text/plain", ex.getRemoteAddress().getAddress().getHostAddress());
        } else if ( path.equals("/") ) {
            page(ex);
        } else {
            file(ex, path);
        }
    }

    private void login( HttpExchange ex ) throws IOException {
        String key = param(ex, "key");
        long[] player;
        List<String> field = new ArrayList<>();
        synchronized ( this ) {
            player = key == null ? null : players.get(key);
            if ( player == null ) {
                lastId++;
                player = new long[]{lastId, lastId % 2 == 1 ? 1 : 6};
                key = UUID.randomUUID().toString();
                players.put(key, player);
            }
            for ( Map.Entry<String, String> e : lines.entrySet() ) {
                if ( !e.getKey().equals("" + player[0]) ) {
                    field.add(e.getValue());
                }
            }
        }
        JSONObject json = new JSONObject().put("id", player[0]).put("type", (int) player[1]).put("key", key)
                .put("field", new JSONArray(field));
        ex.getResponseHeaders().add("Set-Cookie", "session=" + UUID.randomUUID() + "; Path=/");
        reply(ex, 200, "application/json", json.toString());
    }

    private void pull( HttpExchange ex ) throws IOException, InterruptedException {
        Stream stream = new Stream(param(ex, "id"), ex);
        ex.getResponseHeaders().add("Content-Type", "text/plain; charset=utf-8");
        ex.sendResponseHeaders(200, 0);
        streams.add(stream);
        // this thread keeps the stream alive until writing fails
        while ( send(stream, "noop") ) {
            Thread.sleep(5000);
        }
    }

    // sends the line to every stream except those of the given id
    private void sendAll( String line, String exceptId ) {
        for ( Stream stream : streams ) {
            if ( exceptId == null || !exceptId.equals(stream.id) ) {
                send(stream, line);
            }
        }
    }

    private boolean send( Stream stream, String line ) {
        synchronized ( stream ) {
            try {
                OutputStream out = stream.exchange.getResponseBody();
                out.write((line + "\n").getBytes(StandardCharsets.UTF_8));
                out.flush();
                return true;
            } catch (IOException e) {
                streams.remove(stream);
                stream.exchange.close();
                return false;
            }
        }
    }

    private void page( HttpExchange ex ) throws IOException {
        String key = param(ex, "key");
        StringBuilder html = new StringBuilder("<html><head><title>Aeon</title></head><body>\n");
        synchronized ( this ) {
            long[] player = key == null ? null : players.get(key);
            if ( player != null ) {
                html.append("<h1>Player ").append(player[0]).append(" (type ").append(player[1]).append(")</h1>\n");
            } else {
                html.append("<h1>Unknown player</h1>\n");
            }
            TreeSet<Long> ids = new TreeSet<>();
            for ( long[] p : players.values() ) {
                ids.add(p[0]);
            }
            for ( String k : lines.keySet() ) {
                if ( k.matches("[1-9][0-9]{0,17}") ) {
                    ids.add(Long.parseLong(k));
                }
            }
            html.append("<p>Players: ").append(ids.isEmpty() ? "none" : ids.toString()).append("</p>\n");
        }
        reply(ex, 200, "text/html; charset=utf-8", html.append("</body></html>\n").toString());
    }

    private void file( HttpExchange ex, String path ) throws IOException {
        File file = new File(folder, path);
        if ( path.contains("..") || !file.isFile() ) {
            reply(ex, 404, "text/plain", "Not found\n");
            return;
        }
        long modified = file.lastModified() / 1000;
        String since = ex.getRequestHeaders().getFirst("If-Modified-Since");
        if ( since != null ) {
            try {
                if ( ZonedDateTime.parse(since, DateTimeFormatter.RFC_1123_DATE_TIME).toEpochSecond() >= modified ) {
                    ex.sendResponseHeaders(304, -1);
                    ex.close();
                    return;
                }
            } catch (RuntimeException e) { /* bad date: send the file */ }
        }
        ex.getResponseHeaders().add("Last-Modified", HTTP_DATE.format(Instant.ofEpochSecond(modified)));
        byte[] bytes = Files.readAllBytes(file.toPath());
        ex.sendResponseHeaders(200, bytes.length == 0 ? -1 : bytes.length);
        ex.getResponseBody().write(bytes);
        ex.close();
    }

    private static String param( HttpExchange ex, String name ) {
        String query = ex.getRequestURI().getQuery();
        if ( query != null ) {
            for ( String pair : query.split("&") ) {
                if ( pair.startsWith(name + "=") ) {
                    return pair.substring(name.length() + 1);
                }
            }
        }
        return null;
    }

    private static String body( HttpExchange ex ) throws IOException {
        return new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    }

    private static void reply( HttpExchange ex, int code, String type, String text ) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().add("Content-Type", type);
        ex.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        ex.getResponseBody().write(bytes);
        ex.close();
    }
}
