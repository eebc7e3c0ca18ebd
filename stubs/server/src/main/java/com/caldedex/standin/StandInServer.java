/*
 * The stand-in server: stands in for the rider app's backend (the REST API under /api/v1/ and the
 * socket.io "req"/"res" events) and for the Google Maps web calls (under /maps/api/), on
 * 127.0.0.1 only. REST, Google web paths and socket.io all share one port: the socket.io server
 * (netty-socketio, Engine.IO 3) passes every request outside /socket.io/ to the handler here.
 * Data lives in memory for one run.
 */
package com.caldedex.standin;

import com.caldedex.standin.Http.Reply;
import com.caldedex.standin.Http.Req;
import com.corundumstudio.socketio.Configuration;
import com.corundumstudio.socketio.SocketIOChannelInitializer;
import com.corundumstudio.socketio.SocketIOClient;
import com.corundumstudio.socketio.SocketIOServer;
import com.corundumstudio.socketio.Transport;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.ToNumberPolicy;
import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.channel.ChannelPipeline;
import io.netty.handler.codec.http.DefaultFullHttpResponse;
import io.netty.handler.codec.http.FullHttpRequest;
import io.netty.handler.codec.http.FullHttpResponse;
import io.netty.handler.codec.http.HttpHeaderNames;
import io.netty.handler.codec.http.HttpHeaderValues;
import io.netty.handler.codec.http.HttpResponseStatus;
import io.netty.handler.codec.http.HttpUtil;
import io.netty.handler.codec.http.HttpVersion;
import io.netty.handler.codec.http.QueryStringDecoder;

import javax.imageio.ImageIO;
import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

import static com.caldedex.standin.Http.fail;
import static com.caldedex.standin.Http.obj;
import static com.caldedex.standin.Http.ok;

public final class StandInServer {
    /** Rider paths that need no token. */
    private static final Set<String> PUBLIC = Set.of("register", "otpcreation", "otpverification", "login",
            "google", "facebook", "forgotpassword");
    /** Keeps whole numbers whole when a message goes out through the socket library's JSON writer. */
    private static final Gson MESSAGE = new GsonBuilder().setObjectToNumberStrategy(ToNumberPolicy.LONG_OR_DOUBLE).create();

    private final Object lock = new Object();
    private final ScheduledExecutorService driverClock = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "stand-in driver");
        t.setDaemon(true);
        return t;
    });
    private final SocketIOServer io;
    private final int port;
    private final Places places;
    private final Riders riders;
    private final Trips trips;
    private volatile boolean verbose;
    private volatile String appVersion = "1.0";
    private volatile boolean forceUpdate;
    private volatile String gatewayDownFor;

    private StandInServer(int wantedPort) {
        Configuration config = new Configuration();
        config.setHostname("127.0.0.1");
        config.setPort(wantedPort);
        config.setAllowCustomRequests(true);
        // Long polling only: when the NOOP that ends the open poll is answered by a new poll before the websocket
        // probe's reply arrives, the client waits on that poll to finish its upgrade and holds every message it sends.
        config.setTransports(Transport.POLLING);
        config.getSocketConfig().setReuseAddress(true);
        io = new SocketIOServer(config);
        io.setPipelineFactory(new SocketIOChannelInitializer() {
            @Override
            protected void addSocketioHandlers(ChannelPipeline pipeline) {
                super.addSocketioHandlers(pipeline);
                pipeline.addBefore(WRONG_URL_HANDLER, "standInHttp", new HttpHandler());
            }
        });
        io.addEventListener("req", Object.class, (client, data, ack) -> onSocket(client, data));
        ChannelFuture bound = (ChannelFuture) io.startAsync().syncUninterruptibly();
        port = ((InetSocketAddress) bound.channel().localAddress()).getPort();
        synchronized (lock) {
            places = new Places();
            riders = new Riders(baseUrl());
            trips = new Trips(riders, places, this::send, driverClock, lock, baseUrl());
        }
    }

    /** Starts the server on 127.0.0.1; port 0 takes any free port. */
    public static StandInServer start(int port) {
        return new StandInServer(port);
    }

    public int port() {
        return port;
    }

    /** "http://127.0.0.1:PORT": REST at baseUrl() + "/api/v1/", Google web at baseUrl() + "/maps/api/", socket.io at baseUrl(). */
    public String baseUrl() {
        return "http://127.0.0.1:" + port;
    }

    public void stop() {
        io.stop();
        driverClock.shutdownNow();
    }

    /** Time between two steps of the simulated driver (default 2000 ms). */
    public void setStepDelayMillis(long millis) {
        trips.stepDelay = millis;
    }

    /** How many simulated drivers are free to accept a ride (default 1); 0 makes every request end in driver-not-found. */
    public void setFreeDrivers(int count) {
        synchronized (lock) {
            trips.setFreeDrivers(count);
        }
    }

    /** The latest app version that app-version/get-detail reports, and whether it must be installed (default "1.0", false). */
    public void setAppVersion(String version, boolean force) {
        appVersion = version;
        forceUpdate = force;
    }

    /**
     * The gateway in front of the backend answers the next request whose path ends with {@code pathEnd} with its own
     * 502 page (HTML, not JSON), as when the backend behind it is down.
     */
    public void gatewayDownOnce(String pathEnd) {
        gatewayDownFor = pathEnd;
    }

    /** Whether the page asked for with gatewayDownOnce is still to be served. */
    public boolean gatewayDownPending() {
        return gatewayDownFor != null;
    }

    /** Prints one line per request and socket message. */
    public void setVerbose(boolean on) {
        verbose = on;
    }

    /** The stand-in SMS box: the last OTP sent to this mobile number and not yet used, or null. */
    public String sentOtp(String mobileNumber) {
        synchronized (lock) {
            return riders.otps.get(mobileNumber);
        }
    }

    /** Starts the server on the port given as the first argument (default 8080) until the process is stopped. */
    public static void main(String[] args) {
        StandInServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        server.setVerbose(true);
        Runtime.getRuntime().addShutdownHook(new Thread(server::stop));
        System.out.println("Stand-in server at " + server.baseUrl() + ": REST " + server.baseUrl() + "/api/v1/, Google web "
                + server.baseUrl() + "/maps/api/, socket.io on the same port");
    }

    private void onSocket(SocketIOClient client, Object data) {
        JsonElement msg = MESSAGE.toJsonTree(data);
        if (verbose) System.out.println("socket " + client.getSessionId() + " req " + msg);
        if (!msg.isJsonObject()) return;
        synchronized (lock) {
            trips.onSocket(client.getSessionId().toString(), msg.getAsJsonObject());
        }
    }

    private void send(String socketId, JsonObject message) {
        SocketIOClient client;
        try {
            client = io.getClient(UUID.fromString(socketId));
        } catch (IllegalArgumentException e) {
            return;
        }
        if (verbose) System.out.println("socket " + socketId + " res " + message + (client == null ? " (not connected)" : ""));
        if (client != null) client.sendEvent("res", MESSAGE.fromJson(message, Object.class));
    }

    /** Answers every HTTP request outside /socket.io/. */
    private final class HttpHandler extends ChannelInboundHandlerAdapter {
        @Override
        public void channelRead(ChannelHandlerContext ctx, Object msg) {
            if (!(msg instanceof FullHttpRequest)) {
                ctx.fireChannelRead(msg);
                return;
            }
            FullHttpRequest request = (FullHttpRequest) msg;
            QueryStringDecoder uri = new QueryStringDecoder(request.uri());
            if (uri.path().startsWith("/socket.io")) {
                ctx.fireChannelRead(msg);
                return;
            }
            boolean keepAlive = HttpUtil.isKeepAlive(request);
            FullHttpResponse response;
            try {
                response = serve(request, uri);
            } finally {
                request.release();
            }
            response.headers().setInt(HttpHeaderNames.CONTENT_LENGTH, response.content().readableBytes());
            if (keepAlive) response.headers().set(HttpHeaderNames.CONNECTION, HttpHeaderValues.KEEP_ALIVE);
            ChannelFuture written = ctx.writeAndFlush(response);
            if (!keepAlive) written.addListener(ChannelFutureListener.CLOSE);
        }
    }

    private FullHttpResponse serve(FullHttpRequest request, QueryStringDecoder uri) {
        String path = uri.path();
        String down = gatewayDownFor;
        if (down != null && path.endsWith(down)) {
            gatewayDownFor = null;
            FullHttpResponse page = new DefaultFullHttpResponse(HttpVersion.HTTP_1_1, HttpResponseStatus.BAD_GATEWAY,
                    Unpooled.copiedBuffer("<html><body><h1>502 Bad Gateway</h1></body></html>", StandardCharsets.UTF_8));
            page.headers().set(HttpHeaderNames.CONTENT_TYPE, "text/html");
            return page;
        }
        if (path.startsWith("/images/") && path.endsWith(".png")) return image(path);
        Map<String, String> query = new HashMap<>();
        uri.parameters().forEach((k, v) -> query.put(k, v.isEmpty() ? "" : v.get(0)));
        Map<String, String> headers = new HashMap<>();
        request.headers().forEach(h -> headers.put(h.getKey().toLowerCase(Locale.ROOT), h.getValue()));
        String text = request.content().toString(StandardCharsets.UTF_8);
        Reply reply;
        try {
            JsonObject body = new JsonObject();
            if (headers.getOrDefault("content-type", "").contains("application/x-www-form-urlencoded")) {
                new QueryStringDecoder(text, false).parameters().forEach((k, v) -> body.addProperty(k, v.isEmpty() ? "" : v.get(0)));
            } else if (!text.isBlank()) {
                JsonElement parsed = JsonParser.parseString(text);
                if (parsed.isJsonObject()) parsed.getAsJsonObject().entrySet().forEach(e -> body.add(e.getKey(), e.getValue()));
            }
            Req r = new Req(request.method().name(), path, query, headers, body);
            synchronized (lock) {
                reply = route(r);
            }
        } catch (com.google.gson.JsonParseException e) {
            reply = fail(400, "The body is not valid JSON");
        } catch (RuntimeException e) {
            e.printStackTrace();
            reply = fail(500, "Stand-in server error: " + e);
        }
        if (verbose) System.out.println(request.method() + " " + request.uri() + " -> " + reply.code + " " + reply.body);
        FullHttpResponse response = new DefaultFullHttpResponse(HttpVersion.HTTP_1_1, HttpResponseStatus.valueOf(reply.code),
                Unpooled.copiedBuffer(reply.body.toString(), StandardCharsets.UTF_8));
        response.headers().set(HttpHeaderNames.CONTENT_TYPE, "application/json; charset=UTF-8");
        return response;
    }

    private Reply route(Req r) {
        String p = r.path;
        if (p.startsWith("/maps/api/")) return places.handle(r, p.substring("/maps/api/".length()));
        if (p.startsWith("/api/payment/")) {
            return new Reply(200, obj("status", false, "msg", "Payment not completed: the stand-in billing takes no payments",
                    "data", obj("paid", false)));
        }
        if (p.startsWith("/invite/")) {
            String code = p.substring("/invite/".length());
            return ok("Use referral code " + code + " when you register", obj("referralCode", code));
        }
        if (p.equals("/api/v1/app-version/get-detail")) {
            return ok("App version", obj("appVersionData", obj("appName", r.str("appName"), "appType", r.str("appType"),
                    "version", appVersion, "forceUpdate", forceUpdate)));
        }
        if (!p.startsWith("/api/v1/rider/")) return fail(404, "Not found: " + p);
        String sub = p.substring("/api/v1/rider/".length());
        if (!PUBLIC.contains(sub) && !riders.authorize(r)) return fail(401, "Unauthorized: the token is missing or invalid");
        Reply reply = riders.handle(r, sub);
        if (reply == null) reply = trips.handle(r, sub, riders.get(r.riderId));
        return reply != null ? reply : fail(404, "Not found: " + p);
    }

    /** A plain square of one colour for any picture the replies link to. */
    private static FullHttpResponse image(String path) {
        BufferedImage img = new BufferedImage(48, 48, BufferedImage.TYPE_INT_RGB);
        Color color = Color.getHSBColor((path.hashCode() & 0xffff) / 65535f, 0.45f, 0.8f);
        for (int y = 0; y < 48; y++) for (int x = 0; x < 48; x++) img.setRGB(x, y, color.getRGB());
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(img, "png", out);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        FullHttpResponse response = new DefaultFullHttpResponse(HttpVersion.HTTP_1_1, HttpResponseStatus.OK,
                Unpooled.wrappedBuffer(out.toByteArray()));
        response.headers().set(HttpHeaderNames.CONTENT_TYPE, "image/png");
        return response;
    }
}
