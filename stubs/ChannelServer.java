/*
 * Stand-in for the SMS billing channel server that com.garsario.channel.ChannelInfo asks for the
 * payment channel (GET /wlist.php, straight or through the operator proxy the code names). It runs
 * as the JVM's HTTP proxy (-Dhttp.proxyHost/-Dhttp.proxyPort), so it receives the absolute URL and
 * no request leaves the machine. It only offers a channel, in the library's reply format
 * "status|sms|prefix|flag|price|text"; it never confirms a payment. Not part of the MIDlet.
 * Usage: java ChannelServer <port>
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;

public final class ChannelServer implements HttpHandler {
    /** status 1: channel open; number and prefix of the (never sent) SMS; flag 1: the ids follow the
     *  prefix; price per SMS, in the unit of the game's fees; the offer text under the item text */
    static final String OFFER = "1|00000000|TEST|1|2|按“确定”键发送短信购买，按“返回”键取消。";

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        server.createContext("/", new ChannelServer());
        server.start();
        System.out.println("channel stand-in on 127.0.0.1:" + port);
    }

    public void handle(HttpExchange exchange) throws IOException {
        System.out.println("channel stand-in: " + exchange.getRequestMethod() + " " + exchange.getRequestURI()
                + " supcpid=" + exchange.getRequestHeaders().getFirst("supcpid")
                + " gameid=" + exchange.getRequestHeaders().getFirst("gameid")
                + " channelid=" + exchange.getRequestHeaders().getFirst("channelid"));
        boolean channel = exchange.getRequestURI().getPath().endsWith("/wlist.php");
        byte[] body = (channel ? OFFER : "not found").getBytes("UTF-8");
        exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
        exchange.sendResponseHeaders(channel ? 200 : 404, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }
}
