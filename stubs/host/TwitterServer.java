// Stand-in for the Twitter API (its servers are out of reach): an HTTP server on loopback serving
// what twitter4j asks for when signing in and tweeting: request token, a sign-in page that takes
// the account's screen name and redirects to the app's callback with a verifier, access token,
// verify credentials, and status updates with and without media, which it keeps in tweets.
// start() points twitter4j at it through twitter4j's own settings.
package host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.json.JSONObject;

public class TwitterServer {
  public record Tweet(String status, byte[] media) {}

  // twitter4j reads its settings once, so every start after the first takes the same port.
  private static int port;
  public final List<Tweet> tweets = new CopyOnWriteArrayList<>();
  private final Map<String, String> callbacks = new ConcurrentHashMap<>(); // request token: callback
  private final Map<String, String> signedIn = new ConcurrentHashMap<>(); // "token verifier": name
  private final Map<String, String> accessTokens = new ConcurrentHashMap<>(); // access token: name
  private final HttpServer server;

  private TwitterServer() throws IOException {
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
    server.createContext("/", this::handle);
    server.start();
    port = server.getAddress().getPort();
  }

  public static TwitterServer start() throws IOException {
    TwitterServer twitter = new TwitterServer();
    String base = "http://127.0.0.1:" + port + "/";
    System.setProperty("twitter4j.restBaseURL", base + "1.1/");
    System.setProperty("twitter4j.uploadBaseURL", base + "1.1/");
    System.setProperty("twitter4j.oauth.requestTokenURL", base + "oauth/request_token");
    System.setProperty("twitter4j.oauth.accessTokenURL", base + "oauth/access_token");
    System.setProperty("twitter4j.oauth.authenticationURL", base + "oauth/authenticate");
    return twitter;
  }

  public void stop() {
    server.stop(0);
  }

  private static Map<String, String> parse(String pairs, String separator) {
    Map<String, String> map = new HashMap<>();
    Matcher m = Pattern.compile("(\\w+)=\"?([^\"" + separator + "]*)").matcher(pairs == null ? "" : pairs);
    while (m.find()) map.put(m.group(1), URLDecoder.decode(m.group(2), StandardCharsets.UTF_8));
    return map;
  }

  private static String user(String name) {
    // A user has only an id and a screen name, while Twitter's user object carries many more
    // fields.
    return "{\"id\":" + (name.hashCode() & 0x7fffffff) + ",\"screen_name\":" + JSONObject.quote(name) + "}";
  }

  private void handle(HttpExchange ex) throws IOException {
    String path = ex.getRequestURI().getPath();
    // No OAuth signature, consumer key or token secret is checked, unlike Twitter; a request
    // counts as signed in whenever its oauth_token is a known access token.
    Map<String, String> auth = parse(ex.getRequestHeaders().getFirst("Authorization"), ",");
    String name = accessTokens.get(String.valueOf(auth.get("oauth_token")));
    String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
    String token = UUID.randomUUID().toString();
    int code = 200;
    String answer;
    if (path.endsWith("/oauth/request_token")) {
      callbacks.put(token, parse(body, "&").get("oauth_callback"));
      answer = "oauth_token=" + token + "&oauth_token_secret=s" + token + "&oauth_callback_confirmed=true";
    } else if (path.endsWith("/oauth/authenticate")) {
      Map<String, String> query = parse(ex.getRequestURI().getRawQuery(), "&");
      String requestToken = String.valueOf(query.get("oauth_token"));
      String callback = callbacks.get(requestToken);
      answer = "";
      if (callback == null) {
        code = 404;
      } else if (query.get("screen_name") == null) {
        // The sign-in page asks only for a screen name, with no password, and any name is
        // accepted.
        answer = "<form><input type=hidden name=oauth_token value=" + requestToken + ">"
            + "Screen name <input name=screen_name><input type=submit value='Sign in'></form>";
      } else {
        callbacks.remove(requestToken);
        signedIn.put(requestToken + " " + token, query.get("screen_name"));
        ex.getResponseHeaders().set("Location", callback + "?oauth_token=" + requestToken + "&oauth_verifier=" + token);
        code = 302;
      }
    } else if (path.endsWith("/oauth/access_token")) {
      name = signedIn.remove(auth.get("oauth_token") + " " + parse(body, "&").get("oauth_verifier"));
      if (name != null) accessTokens.put(token, name);
      code = name == null ? 401 : 200;
      answer = name == null ? "" : "oauth_token=" + token + "&oauth_token_secret=s" + token
          + "&user_id=" + (name.hashCode() & 0x7fffffff) + "&screen_name=" + name;
    } else if (name == null) {
      code = 401;
      answer = "{\"errors\":[{\"code\":89,\"message\":\"Invalid or expired token.\"}]}";
    } else if (path.endsWith("/account/verify_credentials.json")) {
      answer = user(name);
    } else if (path.endsWith("/statuses/update.json") || path.endsWith("/statuses/update_with_media.json")) {
      Tweet tweet = path.endsWith("update.json") ? new Tweet(parse(body, "&").get("status"), null) : multipart(ex, body);
      // Every status is kept, with no length limit and no refusal of duplicates, both of which
      // Twitter enforces.
      tweets.add(tweet);
      // Tweet ids count up from 1 in the order kept, unlike Twitter's large ids.
      answer = "{\"id\":" + tweets.size() + ",\"text\":" + JSONObject.quote(tweet.status()) + ",\"user\":" + user(name) + "}";
    } else {
      code = 404;
      answer = "";
    }
    byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
    ex.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
    ex.getResponseBody().write(bytes);
    ex.close();
  }

  // The parts of a multipart/form-data body, read byte for byte (ISO-8859-1).
  private static Tweet multipart(HttpExchange ex, String body) {
    String boundary = ex.getRequestHeaders().getFirst("Content-Type").replaceAll(".*boundary=", "");
    String status = null;
    byte[] media = null;
    for (String part : body.split("--" + Pattern.quote(boundary))) {
      if (!part.contains("name=")) continue;
      byte[] content = part.substring(part.indexOf("\r\n\r\n") + 4, part.length() - 2).getBytes(StandardCharsets.ISO_8859_1);
      if (part.contains("name=\"status\"")) status = new String(content, StandardCharsets.UTF_8);
      else if (part.contains("name=\"media[]\"")) media = content;
    }
    return new Tweet(status, media);
  }
}
