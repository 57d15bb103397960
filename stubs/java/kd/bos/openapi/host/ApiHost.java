/*
 * Stand-in for the platform's API gateway, the host program that loads this plug-in. It serves
 * every @ApiController class of package kd.mmc.mds.webapi found on the class path as
 * POST /<controller value>/<mapping value> on 127.0.0.1 (port: system property mds.port, default
 * 8080). The body is a JSON object whose keys are bound to the method's parameters by name: a
 * missing key gives null, a non-string value is handed over as its JSON text. The caller's user
 * id comes from the X-User-Id header (0 without it). The answer is the CustomApiResult as JSON.
 */
package kd.bos.openapi.host;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.lang.reflect.Parameter;
import java.net.InetSocketAddress;
import java.net.JarURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import kd.bos.context.RequestContext;
import kd.bos.openapi.common.custom.annotation.ApiController;
import kd.bos.openapi.common.custom.annotation.ApiPostMapping;

public final class ApiHost {

    private static final String PACKAGE = "kd.mmc.mds.webapi";
    private static final ObjectMapper MAPPER = new ObjectMapper();

    private final Map<String, Object[]> routes = new HashMap<>();

    public static void main(String[] args) throws Exception {
        int port = Integer.parseInt(System.getProperty("mds.port", "8080"));
        ApiHost host = new ApiHost();
        host.register();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", host::handle);
        server.start();
        System.out.println("mds api host on http://127.0.0.1:" + port + " serving " + host.routes.keySet());
    }

    private void register() throws Exception {
        for (String className : classNames()) {
            Class<?> type = Class.forName(className);
            ApiController controller = type.getAnnotation(ApiController.class);
            if (controller == null) {
                continue;
            }
            Object instance = type.getDeclaredConstructor().newInstance();
            for (Method m : type.getMethods()) {
                ApiPostMapping mapping = m.getAnnotation(ApiPostMapping.class);
                if (mapping != null) {
                    routes.put("/" + controller.value() + "/" + mapping.value(), new Object[]{instance, m});
                }
            }
        }
    }

    private static List<String> classNames() throws IOException {
        List<String> names = new ArrayList<>();
        String dir = PACKAGE.replace('.', '/');
        Enumeration<URL> urls = ApiHost.class.getClassLoader().getResources(dir);
        for (URL url : Collections.list(urls)) {
            if ("jar".equals(url.getProtocol())) {
                try (JarFile jar = ((JarURLConnection) url.openConnection()).getJarFile()) {
                    for (JarEntry e : Collections.list(jar.entries())) {
                        String n = e.getName();
                        if (n.startsWith(dir + "/") && n.endsWith(".class") && n.indexOf('/', dir.length() + 1) < 0) {
                            names.add(n.substring(0, n.length() - 6).replace('/', '.'));
                        }
                    }
                }
            } else {
                File[] files = new File(url.getPath()).listFiles();
                for (File f : files == null ? new File[0] : files) {
                    if (f.getName().endsWith(".class")) {
                        names.add(PACKAGE + "." + f.getName().substring(0, f.getName().length() - 6));
                    }
                }
            }
        }
        return names;
    }

    private void handle(HttpExchange exchange) throws IOException {
        Object[] route = routes.get(exchange.getRequestURI().getPath());
        if (route == null || !"POST".equalsIgnoreCase(exchange.getRequestMethod())) {
            send(exchange, 404, "{\"message\":\"not found\"}");
            return;
        }
        Map<?, ?> body;
        long userId;
        try (InputStream in = exchange.getRequestBody()) {
            byte[] bytes = in.readAllBytes();
            body = bytes.length == 0 ? new HashMap<>() : MAPPER.readValue(bytes, Map.class);
            String user = exchange.getRequestHeaders().getFirst("X-User-Id");
            userId = user == null || user.trim().isEmpty() ? 0L : Long.parseLong(user.trim());
        } catch (Exception e) {
            send(exchange, 400, MAPPER.writeValueAsString(Collections.singletonMap("message", e.getMessage())));
            return;
        }
        Method method = (Method) route[1];
        Parameter[] params = method.getParameters();
        Object[] args = new Object[params.length];
        for (int i = 0; i < params.length; i++) {
            Object v = body.get(params[i].getName());
            args[i] = v == null || v instanceof String ? v : MAPPER.writeValueAsString(v);
        }
        RequestContext.get().setCurrUserId(userId);
        try {
            send(exchange, 200, MAPPER.writeValueAsString(method.invoke(route[0], args)));
        } catch (Exception e) {
            Throwable cause = e.getCause() != null ? e.getCause() : e;
            send(exchange, 500, MAPPER.writeValueAsString(Collections.singletonMap("message", String.valueOf(cause))));
        } finally {
            RequestContext.get().setCurrUserId(0L);
        }
    }

    private static void send(HttpExchange exchange, int status, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
