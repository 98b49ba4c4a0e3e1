/*
 * Checks FilePolicy's static rules directly, without Robolectric: which addresses count as the
 * app's own origin or page, which may open outside the app, how file names are cleaned and which
 * types may be read.
 */
package com.brividex.studio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The rules that the page, links and files rest on. */
public class FilePolicyTest {
  @Test
  public void trustedAppPageAndExternalAddresses() {
    // trusted needs https, the default port (given explicitly as 443 or left out), no user info
    // and the exact host; a longer host with the same prefix fails.
    assertTrue(FilePolicy.trusted("https://apps-vendor.example/pdf369/web/a.js"));
    assertTrue(FilePolicy.trusted("https://apps-vendor.example:443/x"));
    assertFalse(FilePolicy.trusted("http://apps-vendor.example/x"));
    assertFalse(FilePolicy.trusted("https://apps-vendor.example:8443/x"));
    assertFalse(FilePolicy.trusted("https://user@apps-vendor.example/x"));
    assertFalse(FilePolicy.trusted("https://apps-vendor.example.evil/x"));
    assertFalse(FilePolicy.trusted(null));

    // appPage accepts the path exactly or followed by a slash, a query or a fragment, but not a
    // longer path segment.
    assertTrue(FilePolicy.appPage("https://apps-vendor.example/pdf369/app"));
    assertTrue(FilePolicy.appPage("https://apps-vendor.example/pdf369/app/?open=1#top"));
    assertFalse(FilePolicy.appPage("https://apps-vendor.example/pdf369/application"));
    assertFalse(FilePolicy.appPage("http://apps-vendor.example/pdf369/app"));

    // external accepts only https without user info; an intent: address is refused.
    assertTrue(FilePolicy.external("https://example.org/a"));
    assertFalse(FilePolicy.external("http://example.org/a"));
    assertFalse(FilePolicy.external("https://me@example.org/a"));
    assertFalse(FilePolicy.external("intent://scan#Intent;end"));
  }

  @Test
  public void filenamesAreMadeSafe() {
    assertEquals("a_b_c.pdf", FilePolicy.filename("a/b\\c.pdf"));
    // Leading dots are dropped, and the slashes above become underscores.
    assertEquals("hidden.txt", FilePolicy.filename("..hidden.txt"));
    // Blank and null names both fall back to the same default name.
    assertEquals("PDF369-document.pdf", FilePolicy.filename("  "));
    assertEquals("PDF369-document.pdf", FilePolicy.filename(null));
    String cut = FilePolicy.filename("x".repeat(200) + ".pdf");
    // 200 x characters plus ".pdf" is 204 characters. The cut to 160 keeps the extension, so 156 x
    // characters remain.
    assertEquals(160, cut.length());
    assertTrue(cut.endsWith("x.pdf"));
  }

  @Test
  public void readableIsNarrowerThanMime() {
    // Extensions match case-insensitively.
    assertTrue(FilePolicy.readable("Book.EPUB"));
    assertEquals("application/epub+zip", FilePolicy.mime("Book.EPUB"));
    // mime knows more types than readable lets in, and a name with no extension gets
    // application/octet-stream.
    assertFalse(FilePolicy.readable("table.xlsx"));
    assertEquals("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet", FilePolicy.mime("table.xlsx"));
    assertFalse(FilePolicy.readable("notes"));
    assertEquals("application/octet-stream", FilePolicy.mime("notes"));
  }
}
