// Stand-in for the app's backend: serves only the two calls OfferActionReceiver makes.
// Run: java stubs/TripBackend.java PORT TOKEN TRIP_ID...
import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TripBackend {
  public static void main(String[] args) throws Exception {
    Map<String, String> trips = new ConcurrentHashMap<>();
    for (int i = 2; i < args.length; i++) trips.put(args[i], "offered");
    Pattern route = Pattern.compile("/sayarataxi/api/driver/trips/(\\d+)/(accept|reject)");
    HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
    server.createContext("/", exchange -> {
      String path = exchange.getRequestURI().getPath();
      Matcher m = route.matcher(path);
      int status = 200;
      String body = "{\"ok\":true}";
      if (!("Bearer " + args[1]).equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
        status = 401;
        body = "{\"ok\":false}";
      } else if (!exchange.getRequestMethod().equals("POST") || !m.matches() || !trips.containsKey(m.group(1))) {
        status = 404;
        body = "{\"ok\":false}";
      } else if (!trips.replace(m.group(1), "offered", m.group(2) + "ed")) {
        body = "{\"ok\":false,\"state\":\"" + trips.get(m.group(1)) + "\"}";
      }
      System.out.println(exchange.getRequestMethod() + " " + path + " " + status + " " + body);
      byte[] bytes = body.getBytes();
      exchange.sendResponseHeaders(status, bytes.length);
      exchange.getResponseBody().write(bytes);
      exchange.close();
    });
    server.start();
  }
}
