/*
 * Answers S3-style requests from two shared maps, one of whole objects by bucket/key and one of
 * open multipart uploads by id, whose parts become an object on completion.
 */
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for Amazon S3: a small path-style object store under /s3/, enough for the AWS SDK's
 * TransferUtility. PUT /s3/&lt;bucket&gt;/&lt;key&gt; stores the body (with its Content-Type) and
 * answers its MD5 as ETag; GET (or HEAD) returns it, else the seeded file
 * &lt;data folder&gt;/s3/&lt;bucket&gt;/&lt;key&gt;, else 404. Signed streaming (aws-chunked) bodies
 * are unwrapped. Multipart uploads (files over 5 MB): POST ?uploads starts one, PUT
 * ?partNumber&amp;uploadId stores a part, POST ?uploadId joins the parts in order. Signatures are
 * not checked. Objects live in memory for the server's life.
 */
final class S3Store implements HttpHandler {
    private record Blob(byte[] data, String type) {
    }

    private final Map<String, Blob> objects = new ConcurrentHashMap<>();
    private final Map<String, TreeMap<Integer, byte[]>> uploads = new ConcurrentHashMap<>();
    private final Path seeds = Path.of(System.getProperty("backend.data", "stubs/server/data"), "s3");

    @Override
    public void handle(HttpExchange ex) throws IOException {
        String key = ex.getRequestURI().getPath().substring("/s3/".length());
        Map<String, String> q = new TreeMap<>();
        String raw = ex.getRequestURI().getRawQuery();
        for (String p : raw == null ? new String[0] : raw.split("&")) q.put(p.split("=", 2)[0], p.contains("=") ? p.split("=", 2)[1] : "");
        byte[] body = ex.getRequestBody().readAllBytes();
        if ("STREAMING-AWS4-HMAC-SHA256-PAYLOAD".equals(ex.getRequestHeaders().getFirst("x-amz-content-sha256"))) body = unchunk(body);
        String method = ex.getRequestMethod();
        if (method.equals("PUT") && q.containsKey("uploadId")) {
            TreeMap<Integer, byte[]> parts = uploads.get(q.get("uploadId"));
            if (parts == null) {
                send(ex, 404, new byte[0], null, null);
                return;
            }
            parts.put(Integer.parseInt(q.get("partNumber")), body);
            send(ex, 200, new byte[0], null, md5(body));
        } else if (method.equals("PUT")) {
            objects.put(key, new Blob(body, ex.getRequestHeaders().getFirst("Content-Type")));
            send(ex, 200, new byte[0], null, md5(body));
        } else if (method.equals("POST") && q.containsKey("uploads")) {
            String id = UUID.randomUUID().toString();
            uploads.put(id, new TreeMap<>());
            String[] bk = key.split("/", 2);
            send(ex, 200, xml("InitiateMultipartUploadResult", "<Bucket>" + bk[0] + "</Bucket><Key>" + bk[1] + "</Key><UploadId>" + id + "</UploadId>"),
                    "application/xml", null);
        } else if (method.equals("POST") && q.containsKey("uploadId")) {
            // Unlike S3, the completion request's list of parts and their ETags is ignored: every
            // stored part is joined in part-number order, and the ETag is the MD5 of the whole
            // object, not S3's multipart ETag with its part count.
            TreeMap<Integer, byte[]> parts = uploads.remove(q.get("uploadId"));
            if (parts == null) {
                send(ex, 404, new byte[0], null, null);
                return;
            }
            ByteArrayOutputStream all = new ByteArrayOutputStream();
            for (byte[] part : parts.values()) all.write(part);
            // The content type is guessed from the key's name, where S3 keeps the type given when
            // the upload was started.
            objects.put(key, new Blob(all.toByteArray(), URLConnection.guessContentTypeFromName(key)));
            String[] bk = key.split("/", 2);
            send(ex, 200, xml("CompleteMultipartUploadResult", "<Bucket>" + bk[0] + "</Bucket><Key>" + bk[1] + "</Key><ETag>"
                    + md5(all.toByteArray()) + "</ETag>"), "application/xml", null);
        } else if (method.equals("GET") || method.equals("HEAD")) {
            Blob blob = objects.get(key);
            Path seed = seeds.resolve(key).normalize();
            if (blob == null && seed.startsWith(seeds) && Files.isRegularFile(seed)) {
                blob = new Blob(Files.readAllBytes(seed), URLConnection.guessContentTypeFromName(key));
            }
            if (blob == null) {
                send(ex, 404, xml("Error", "<Code>NoSuchKey</Code><Key>" + key + "</Key>"), "application/xml", null);
            } else {
                send(ex, 200, method.equals("HEAD") ? null : blob.data, blob.type, md5(blob.data));
            }
        } else {
            // DELETE also gets 405 here, where S3 would delete the object.
            send(ex, 405, new byte[0], null, null);
        }
    }

    /** The payload of an aws-chunked body: "hex-size;chunk-signature=..\r\n" + data + "\r\n", up to size 0. */
    private static byte[] unchunk(byte[] in) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int pos = 0;
        while (pos < in.length) {
            int eol = pos;
            while (eol < in.length - 1 && !(in[eol] == '\r' && in[eol + 1] == '\n')) eol++;
            int size = Integer.parseInt(new String(in, pos, eol - pos, StandardCharsets.US_ASCII).split(";")[0].trim(), 16);
            if (size == 0) break;
            out.write(in, eol + 2, size);
            pos = eol + 2 + size + 2;
        }
        return out.toByteArray();
    }

    private static byte[] xml(String root, String inner) {
        return ("<?xml version=\"1.0\" encoding=\"UTF-8\"?><" + root + " xmlns=\"http://s3.amazonaws.com/doc/2006-03-01/\">" + inner
                + "</" + root + ">").getBytes(StandardCharsets.UTF_8);
    }

    private static String md5(byte[] data) {
        try {
            return "\"" + HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(data)) + "\"";
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Sends the status with the body (none for null, e.g. HEAD), its type and the ETag when given. */
    private static void send(HttpExchange ex, int status, byte[] body, String type, String etag) throws IOException {
        if (type != null) ex.getResponseHeaders().set("Content-Type", type);
        if (etag != null) ex.getResponseHeaders().set("ETag", etag);
        ex.sendResponseHeaders(status, body == null || body.length == 0 ? -1 : body.length);
        try (OutputStream os = ex.getResponseBody()) {
            if (body != null) os.write(body);
        }
    }
}
