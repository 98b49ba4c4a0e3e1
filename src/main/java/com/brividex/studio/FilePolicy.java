/*
 * Checks URLs against one fixed https host and cleans suggested file names for storage and typing.
 * URL checks parse with java.net.URI and answer false instead of throwing on malformed input.
 * appPage adds a path test on top of trusted. Name handling first sanitizes and shortens a name,
 * then derives a lowercase extension that drives both the readable-type list and the MIME lookup.
 */
package com.brividex.studio;

import java.net.URI;
import java.util.Arrays;
import java.util.Locale;

final class FilePolicy {
    static final String ORIGIN = "https://apps-vendor.example";
    static final String HOME = ORIGIN + "/pdf369/app";
    static final long MAX_BYTES = 64L * 1024L * 1024L;

    /**
     * A string that URI cannot parse lands in the catch and yields false; the port test accepts no
     * explicit port (-1) or 443, so ":443" passes while ":8443" fails.
     */
    static boolean trusted(String raw) {
        try {
            URI uri = new URI(raw);
            return "https".equals(uri.getScheme())
                    && "apps-vendor.example".equals(uri.getHost())
                    && uri.getUserInfo() == null
                    && (uri.getPort() == -1 || uri.getPort() == 443);
        } catch (Exception ignored) {
            return false;
        }
    }

    static boolean appPage(String raw) {
        if (!trusted(raw)) return false;
        // URI.create cannot throw here because trusted already parsed the same string; only the
        // path is compared, so a query or fragment does not affect the result.
        String path = URI.create(raw).getPath();
        return "/pdf369/app".equals(path) || "/pdf369/app/".equals(path);
    }

    static boolean external(String raw) {
        try {
            URI uri = new URI(raw);
            // Unlike trusted, any host is accepted, but a URI with no host or with user info is
            // rejected.
            return "https".equals(uri.getScheme()) && uri.getHost() != null && uri.getUserInfo() == null;
        } catch (Exception ignored) {
            return false;
        }
    }

    static String filename(String value) {
        // Null becomes empty; control characters, DEL and the characters / \ : * ? " < > | each
        // become an underscore, so "a/b:c.pdf" becomes "a_b_c.pdf".
        String name = value == null ? "" : value.replaceAll("[\\x00-\\x1f\\x7f/\\\\:*?\"<>|]", "_").trim();
        while (name.startsWith(".")) name = name.substring(1);
        // Stripping leading dots can leave nothing (for example ".." or "..."), so the default
        // name applies after it.
        if (name.isEmpty()) name = "PDF369-document.pdf";
        if (name.length() > 160) {
            int dot = name.lastIndexOf('.');
            // An extension is kept only if its dot is not first and dot plus extension is under 12
            // characters; a 200-character name ending ".pdf" keeps its first 156 characters plus
            // ".pdf".
            String extension = dot > 0 && name.length() - dot < 12 ? name.substring(dot) : "";
            name = name.substring(0, 160 - extension.length()) + extension;
        }
        return name;
    }

    static String extension(String filename) {
        int dot = filename.lastIndexOf('.');
        // ROOT locale keeps the lowercasing independent of the device language; a name with no dot
        // gives an empty extension.
        return dot < 0 ? "" : filename.substring(dot + 1).toLowerCase(Locale.ROOT);
    }

    static boolean readable(String filename) {
        return Arrays.asList("pdf", "epub", "fb2", "txt", "html", "htm", "docx", "png", "jpg", "jpeg", "bmp", "webp").contains(extension(filename));
    }

    static String mime(String filename) {
        // mime knows more types than readable accepts, such as xlsx and zip; unknown or empty
        // extensions fall back to the generic binary type.
        switch (extension(filename)) {
            case "pdf":  return "application/pdf";
            case "epub": return "application/epub+zip";
            case "fb2":  return "application/x-fictionbook+xml";
            case "docx": return "application/vnd.openxmlformats-officedocument.wordprocessingml.document";
            case "xlsx": return "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet";
            case "pptx": return "application/vnd.openxmlformats-officedocument.presentationml.presentation";
            case "rtf":  return "application/rtf";
            case "txt":  return "text/plain";
            case "html":
            case "htm":  return "text/html";
            case "png":  return "image/png";
            case "jpg":
            case "jpeg": return "image/jpeg";
            case "webp": return "image/webp";
            case "bmp":  return "image/bmp";
            case "zip":  return "application/zip";
            default:     return "application/octet-stream";
        }
    }
}
