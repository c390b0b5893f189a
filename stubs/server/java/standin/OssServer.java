// Stand-in for the app's Aliyun OSS storage (http://<bucket>.oss-cn-beijing.aliyuncs.com), written for this app's tests
// and start command. It speaks the part of the OSS protocol that the real OSS SDK's asyncResumableUpload uses (multipart
// initiate / upload part / complete / list parts / abort) plus plain PUT, GET, HEAD and DELETE of an object. Objects live
// in memory; GET at the returned Location URL serves them back. MockWebServer is used because the SDK reads response
// headers case-sensitively (Content-Type, ETag, x-oss-request-id, x-oss-hash-crc64ecma).
package standin;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.*;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.function.BiPredicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Imitates Aliyun OSS in memory behind MockWebServer. One dispatcher turns each request's host and
 * path into a bucket and a key, checks credentials for writes, then handles either a multipart
 * initiate, part upload, part listing, complete or abort, or a plain object PUT, GET, HEAD or
 * DELETE. Completing an upload joins its stored parts into one object, and tests read the
 * resulting state back through object, keys and openUploads.
 */
public final class OssServer {

    static final class Obj {
        final byte[] data; final String type; final long modified = System.currentTimeMillis();
        Obj(byte[] data, String type) { this.data = data; this.type = type == null ? "application/octet-stream" : type; }
    }

    static final class Upload {
        final String bucket, key, type;
        final ConcurrentSkipListMap<Integer, byte[]> parts = new ConcurrentSkipListMap<>();
        Upload(String bucket, String key, String type) { this.bucket = bucket; this.key = key; this.type = type; }
    }

    // MockWebServer logs every request at INFO; keep the logger referenced so the level sticks.
    private static final java.util.logging.Logger MWS_LOG = java.util.logging.Logger.getLogger(MockWebServer.class.getName());
    static { MWS_LOG.setLevel(java.util.logging.Level.WARNING); }
    private static final Pattern PART = Pattern.compile("<Part>(.*?)</Part>", Pattern.DOTALL);
    private final MockWebServer server = new MockWebServer();
    private final Map<String, Obj> objects = new ConcurrentHashMap<>();   // bucket + "/" + key
    private final Map<String, Upload> uploads = new ConcurrentHashMap<>();
    private volatile BiPredicate<String, String> credentials;             // (AccessKeyId, SecurityToken) -> valid
    private boolean started;

    /** Starts on 127.0.0.1:port (80 for the app's endpoint). */
    public synchronized void start(int port) throws IOException {
        if (started) return;
        server.setDispatcher(new Dispatcher() {
            @Override public MockResponse dispatch(RecordedRequest r) {
                try { return handle(r); }
                catch (RuntimeException e) { e.printStackTrace(); return error(500, "InternalError", String.valueOf(e), r); }
            }
        });
        server.start(InetAddress.getByName("127.0.0.1"), port);
        started = true;
    }

    public synchronized void shutdown() throws IOException { if (started) { server.shutdown(); started = false; } }

    /** Writes (and part listings) then need "Authorization: OSS <AccessKeyId>:..." and x-oss-security-token that this accepts. */
    public void requireCredentials(BiPredicate<String, String> check) { credentials = check; }

    /** The stored bytes of bucket/key (key without a leading '/'), or null. */
    public byte[] object(String bucket, String key) { Obj o = objects.get(bucket + "/" + key); return o == null ? null : o.data.clone(); }

    /** Keys stored in this bucket. */
    public SortedSet<String> keys(String bucket) {
        SortedSet<String> s = new TreeSet<>();
        for (String k : objects.keySet()) if (k.startsWith(bucket + "/")) s.add(k.substring(bucket.length() + 1));
        return s;
    }

    /** Number of multipart uploads initiated and neither completed nor aborted. */
    public int openUploads() { return uploads.size(); }

    public void reset() { objects.clear(); uploads.clear(); }

    // ---------------------------------------------------------------- protocol

    private MockResponse handle(RecordedRequest r) {
        String host = r.getHeader("Host") == null ? "127.0.0.1" : r.getHeader("Host");
        String full = r.getPath(), rawPath = full, rawQuery = "";
        int qi = full.indexOf('?');
        if (qi >= 0) { rawPath = full.substring(0, qi); rawQuery = full.substring(qi + 1); }
        Map<String, String> q = new HashMap<>();
        for (String p : rawQuery.split("&")) if (!p.isEmpty()) {
            int i = p.indexOf('=');
            q.put(decode(i < 0 ? p : p.substring(0, i)), i < 0 ? "" : decode(p.substring(i + 1)));
        }
        String path = decode(rawPath.substring(1)), hostName = host.split(":")[0], bucket, key;
        String label = hostName.split("\\.")[0];
        if (label.startsWith("oss-") || hostName.equals("localhost") || hostName.matches("[\\d.]+")) { // path style
            int s = path.indexOf('/');
            bucket = s < 0 ? path : path.substring(0, s); key = s < 0 ? "" : path.substring(s + 1);
        } else { bucket = label; key = path; }
        if (bucket.isEmpty() || key.isEmpty()) return error(400, "InvalidObjectName", "no bucket or object key", r);
        String method = r.getMethod(), id = bucket + "/" + key;
        boolean read = method.equals("GET") || method.equals("HEAD");
        if (!(read && !q.containsKey("uploadId")) && !authorized(r)) return error(403, "AccessDenied", "invalid STS credentials", r);

        if (method.equals("POST") && q.containsKey("uploads")) {
            String uploadId = UUID.randomUUID().toString().replace("-", "").toUpperCase(Locale.ROOT);
            uploads.put(uploadId, new Upload(bucket, key, r.getHeader("Content-Type")));
            return xml("<InitiateMultipartUploadResult><Bucket>" + esc(bucket) + "</Bucket><Key>" + esc(key) + "</Key><UploadId>"
                    + uploadId + "</UploadId></InitiateMultipartUploadResult>", r);
        }
        if (q.containsKey("uploadId")) {
            Upload u = uploads.get(q.get("uploadId"));
            if (u == null || !u.bucket.equals(bucket) || !u.key.equals(key))
                return error(404, "NoSuchUpload", "The specified upload does not exist.", r);
            switch (method) {
                case "PUT": {
                    int n = Integer.parseInt(q.getOrDefault("partNumber", "0"));
                    if (n < 1 || n > 10000) return error(400, "InvalidArgument", "partNumber must be 1..10000", r);
                    byte[] part = body(r);
                    u.parts.put(n, part);
                    return base(200, r).setHeader("ETag", "\"" + md5Hex(part) + "\"")
                            .setHeader("x-oss-hash-crc64ecma", Long.toUnsignedString(crc64(part)));
                }
                case "POST": return complete(u, q.get("uploadId"), new String(body(r), StandardCharsets.UTF_8), host, r);
                case "GET": {
                    // IsTruncated is always false and any max-parts or part-number-marker query is
                    // ignored. Each part's LastModified is also the time of listing, whereas OSS
                    // pages long listings and reports when each part was uploaded.
                    StringBuilder x = new StringBuilder("<ListPartsResult><Bucket>" + esc(bucket) + "</Bucket><Key>" + esc(key)
                            + "</Key><UploadId>" + q.get("uploadId") + "</UploadId><PartNumberMarker>0</PartNumberMarker><NextPartNumberMarker>"
                            + (u.parts.isEmpty() ? 0 : u.parts.lastKey()) + "</NextPartNumberMarker><MaxParts>1000</MaxParts>"
                            + "<IsTruncated>false</IsTruncated>");
                    for (Map.Entry<Integer, byte[]> e : u.parts.entrySet())
                        x.append("<Part><PartNumber>").append(e.getKey()).append("</PartNumber><LastModified>").append(iso(System.currentTimeMillis()))
                                .append("</LastModified><ETag>\"").append(md5Hex(e.getValue())).append("\"</ETag><Size>")
                                .append(e.getValue().length).append("</Size></Part>");
                    return xml(x.append("</ListPartsResult>").toString(), r);
                }
                case "DELETE": uploads.remove(q.get("uploadId")); return base(204, r);
                default: return error(405, "MethodNotAllowed", method, r);
            }
        }
        switch (method) {
            case "PUT": {
                // Any Content-MD5 and x-oss-meta-* request headers are ignored here, whereas OSS
                // checks the former against the body and stores the latter with the object.
                byte[] data = body(r);
                objects.put(id, new Obj(data, r.getHeader("Content-Type")));
                System.out.println("[standin-oss] stored " + id + " (" + data.length + " bytes)");
                return base(200, r).setHeader("ETag", "\"" + md5Hex(data) + "\"").setHeader("x-oss-hash-crc64ecma", Long.toUnsignedString(crc64(data)));
            }
            case "GET": case "HEAD": {
                Obj o = objects.get(id);
                if (o == null) return error(404, "NoSuchKey", "The specified key does not exist.", r);
                MockResponse m = base(200, r).setHeader("ETag", "\"" + md5Hex(o.data) + "\"").setHeader("x-oss-hash-crc64ecma",
                        Long.toUnsignedString(crc64(o.data))).setHeader("Last-Modified", http(o.modified));
                // The whole object is always sent with status 200 and any Range header is ignored,
                // unlike OSS, which answers a byte range with 206 and only that slice.
                if (method.equals("GET")) m.setBody(new Buffer().write(o.data));
                else m.setHeader("Content-Length", o.data.length);
                return m.setHeader("Content-Type", o.type);
            }
            case "DELETE": objects.remove(id); return base(204, r);
            default: return error(405, "MethodNotAllowed", method, r);
        }
    }

    private MockResponse complete(Upload u, String uploadId, String body, String host, RecordedRequest r) {
        ByteArrayOutputStream all = new ByteArrayOutputStream(), md5s = new ByteArrayOutputStream();
        Matcher m = PART.matcher(body);
        int count = 0;
        while (m.find()) {
            int n = Integer.parseInt(tag(m.group(1), "PartNumber").trim());
            byte[] part = u.parts.get(n);
            String etag = tag(m.group(1), "ETag").replace("&quot;", "").replace("\"", "").trim();
            if (part == null || !etag.equalsIgnoreCase(md5Hex(part))) return error(400, "InvalidPart", "part " + n + " missing or ETag mismatch", r);
            all.writeBytes(part);
            md5s.writeBytes(md5(part));
            count++;
        }
        if (count == 0) return error(400, "MalformedXML", "no parts listed", r);
        byte[] data = all.toByteArray();
        objects.put(u.bucket + "/" + u.key, new Obj(data, u.type));
        uploads.remove(uploadId);
        String etag = md5Hex(md5s.toByteArray()) + "-" + count;
        String location = "http://" + host + "/" + encodeKey(u.key);
        System.out.println("[standin-oss] stored " + u.bucket + "/" + u.key + " (" + data.length + " bytes, " + count + " parts) at " + location);
        return xml("<CompleteMultipartUploadResult><Location>" + esc(location) + "</Location><Bucket>" + esc(u.bucket) + "</Bucket><Key>"
                + esc(u.key) + "</Key><ETag>\"" + etag + "\"</ETag></CompleteMultipartUploadResult>", r)
                .setHeader("ETag", "\"" + etag + "\"").setHeader("x-oss-hash-crc64ecma", Long.toUnsignedString(crc64(data)));
    }

    private boolean authorized(RecordedRequest r) {
        BiPredicate<String, String> c = credentials;
        if (c == null) return true;
        String a = r.getHeader("Authorization");
        if (a == null || !a.startsWith("OSS ") || a.lastIndexOf(':') < 4) return false;
        // Only the AccessKeyId and the security token are checked, and the signature after the
        // last ':' is never verified, unlike OSS, which rejects a request whose signature does not
        // match.
        return c.test(a.substring(4, a.lastIndexOf(':')), r.getHeader("x-oss-security-token"));
    }

    private static MockResponse base(int code, RecordedRequest r) {
        return new MockResponse().setResponseCode(code).setHeader("x-oss-request-id", UUID.randomUUID().toString().replace("-", "").toUpperCase(Locale.ROOT))
                .setHeader("Server", "AliyunOSS").setHeader("Date", http(System.currentTimeMillis()));
    }

    private static MockResponse xml(String x, RecordedRequest r) {
        return base(200, r).setHeader("Content-Type", "application/xml").setBody("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" + x);
    }

    private static MockResponse error(int code, String err, String msg, RecordedRequest r) {
        MockResponse m = base(code, r);
        return m.setHeader("Content-Type", "application/xml").setBody("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Error><Code>" + err
                + "</Code><Message>" + esc(msg) + "</Message><RequestId>standin</RequestId><HostId>" + esc(String.valueOf(r.getHeader("Host")))
                + "</HostId></Error>");
    }

    // ---------------------------------------------------------------- helpers

    private static byte[] body(RecordedRequest r) { return r.getBody().readByteArray(); }

    private static String tag(String xml, String name) {
        Matcher m = Pattern.compile("<" + name + ">(.*?)</" + name + ">", Pattern.DOTALL).matcher(xml);
        return m.find() ? m.group(1) : "";
    }

    private static String esc(String s) { return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;"); }

    /** Percent-decoding as in a URL path: '+' stays '+'. */
    static String decode(String s) {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        byte[] in = s.getBytes(StandardCharsets.UTF_8);
        for (int i = 0; i < in.length; i++) {
            if (in[i] == '%' && i + 2 < in.length) { b.write(Integer.parseInt(new String(in, i + 1, 2, StandardCharsets.US_ASCII), 16)); i += 2; }
            else b.write(in[i]);
        }
        return new String(b.toByteArray(), StandardCharsets.UTF_8);
    }

    /** Percent-encodes a key for a URL path, keeping '/' and the unreserved characters. */
    static String encodeKey(String key) {
        StringBuilder s = new StringBuilder();
        for (byte c : key.getBytes(StandardCharsets.UTF_8)) {
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || "-_.~/".indexOf(c) >= 0) s.append((char) c);
            else s.append('%').append(String.format("%02X", c & 0xff));
        }
        return s.toString();
    }

    static byte[] md5(byte[] b) {
        try { return MessageDigest.getInstance("MD5").digest(b); } catch (Exception e) { throw new IllegalStateException(e); }
    }

    static String md5Hex(byte[] b) {
        StringBuilder s = new StringBuilder();
        for (byte x : md5(b)) s.append(String.format("%02X", x));
        return s.toString();
    }

    /** CRC-64/XZ (ECMA-182 reflected), the value OSS sends in x-oss-hash-crc64ecma. */
    static long crc64(byte[] b) {
        long c = -1L;
        for (byte d : b) { c ^= (d & 0xff); for (int k = 0; k < 8; k++) c = (c >>> 1) ^ (0xC96C5795D7870F42L & -(c & 1)); }
        return ~c;
    }

    private static String http(long t) {
        SimpleDateFormat f = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("GMT"));
        return f.format(new Date(t));
    }

    private static String iso(long t) {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new Date(t));
    }
}
