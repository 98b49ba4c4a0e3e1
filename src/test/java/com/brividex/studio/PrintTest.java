/*
 * Checks that a second document.print is refused while the first print dialog is open, and is
 * accepted again once the app has sent print.finished.
 */
package com.brividex.studio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/** J8: one print at a time through the system's print dialog. */
public class PrintTest extends AppHarness {
  @Test
  public void printsOneAtATime() throws Exception {
    start();
    connect();
    assertNull(error(call("document.print", args("name", "book.pdf"))));
    assertEquals("Сначала закройте текущее окно печати.",
      error(call("document.print", args("name", "book.pdf"))));
    assertNotNull(await(type("print.finished")));
    assertNull(error(call("document.print", args("name", "book.pdf"))));
  }
}
