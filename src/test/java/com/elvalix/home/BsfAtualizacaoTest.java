/*
 * Tests the update notice against HTML pages served by a local HttpServer and looked up by request
 * path. homeNotice writes the page URL to atualizacao_teste.url, clears the once-per-process flag,
 * opens the home screen and polls until the background "atualizacao" thread ends before looking
 * for the dialog. One test goes through the home screen with a page that uses breaks, one calls
 * BsfAtualizacao.ler directly on a page that uses paragraphs, and one checks that an older version
 * gives no notice, along with the version comparison rules.
 */
package com.elvalix.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.solsarex.port.Fixtures;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

/** The update notice: pages served on 127.0.0.1 and named in atualizacao_teste.url. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h360dp-land")
public class BsfAtualizacaoTest {

    private static final String LINK = "https://baixar.example/app.apk";
    /** Fields in <p> blocks, after a script holding a decoy block that must be ignored. */
    private static final String PARAGRAPHS = "<html><head><script>var s = 'XENOVERSE ATUALIZAÇÃO\\n"
            + "versão: 9.9\\nlink: https://x.example/\\nFIM';</script></head><body><h1>Notícias</h1>"
            + "<p>XENOVERSE ATUALIZAÇÃO</p><p>versão: 0.2.0</p><p>link: " + LINK + "</p>"
            + "<p>novidades: Som corrigido.</p><p>FIM</p><p>rodapé</p></body></html>";
    /** The same fields separated by <br> inside one block. */
    private static final String BREAKS = "<div>XENOVERSE ATUALIZAÇÃO<br>versão: v0.2.0<br/>link: " + LINK
            + "<br>novidades: Som corrigido.<BR>Menus novos.<br>FIM</div><div>rodapé</div>";

    private final Context ctx = RuntimeEnvironment.getApplication();
    private final Map<String, String> pages = new HashMap<>();
    /**
     * The server thread writes the last requested path and the test thread reads it, so it is held
     * in an AtomicReference.
     */
    private final AtomicReference<String> served = new AtomicReference<>();
    private HttpServer server;
    private String base;

    @Before
    public void serve() throws Exception {
        pages.put("/p", PARAGRAPHS);
        pages.put("/br", BREAKS);
        // This page offers 0.1.46, and the app reports 0.1.46-teste, which counts as the same
        // version once the suffix is dropped, so no notice should appear.
        pages.put("/velha", BREAKS.replace("0.2.0", "0.1.46"));
        // Port 0 lets the system pick a free port, and base is then built from the port actually
        // bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            served.set(ex.getRequestURI().getPath());
            String page = pages.get(served.get());
            byte[] body = page == null ? new byte[0] : page.getBytes(StandardCharsets.UTF_8);
            // A length of -1 tells HttpServer there is no body, which is used for the 404 on
            // unknown paths; 0 would mean a chunked body instead.
            ex.sendResponseHeaders(page == null ? 404 : 200, body.length == 0 ? -1 : body.length);
            try (OutputStream o = ex.getResponseBody()) {
                o.write(body);
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stop() {
        server.stop(0);
    }

    /** Opens the home screen with the test page named, waits for its check; the notice or null. */
    private Dialog homeNotice(String path) throws Exception {
        Fixtures.storage();
        Files.write(new File(ctx.getExternalFilesDir(null), "atualizacao_teste.url").toPath(),
                (base + path + "\n").getBytes(StandardCharsets.UTF_8));
        // The check runs once per process; earlier home screens in this JVM have used it up.
        Field once = BsfAtualizacao.class.getDeclaredField("conferido");
        once.setAccessible(true);
        // The field is static, so it is set with a null target.
        once.setBoolean(null, false);
        Robolectric.buildActivity(BsfHomeActivity.class).setup();
        long end = System.currentTimeMillis() + 10_000;
        // Each pass runs whatever the check posted to the main looper, then sleeps to give the
        // background thread time to work; the loop gives up after 10 seconds.
        while (System.currentTimeMillis() < end && checking()) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertFalse("update check still running", checking());
        // This confirms the check fetched the path written to the URL file rather than some other
        // address.
        assertEquals(path, served.get());
        // One more idle runs any dialog post that was queued just as the thread finished.
        shadowOf(Looper.getMainLooper()).idle();
        return BsfSystemTest.dialog(BsfIdioma.t("NOVA ATUALIZAÇÃO"));
    }

    private static boolean checking() {
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t.getName().equals("atualizacao") && t.isAlive()) return true;
        }
        return false;
    }

    @Test
    public void homeShowsTheNoticeOfAPageWithBreaks() throws Exception {
        Dialog notice = homeNotice("/br");
        assertNotNull(notice);
        String text = Fixtures.text(notice.getWindow().getDecorView());
        // The page writes "v0.2.0", but the notice shows "0.2.0", so the leading v is expected to
        // be stripped.
        assertTrue(text, text.contains(BsfIdioma.t("Nova versão disponível:") + " 0.2.0\n"));
        assertTrue(text, text.contains(BsfIdioma.t("Você tem a versão") + " 0.1.46-teste."));
        // The uppercase <BR> still has to split the novidades lines.
        assertTrue(text, text.contains("Som corrigido.\nMenus novos."));

        // Tapping BAIXAR should open the parsed link through an ACTION_VIEW intent.
        BsfSystemTest.tap(notice, BsfIdioma.t("BAIXAR"));
        Intent open = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals(LINK, open.getDataString());
    }

    @Test
    public void pageWithParagraphsGivesTheSameFields() throws Exception {
        BsfAtualizacao.Aviso aviso = BsfAtualizacao.ler(base + "/p");
        assertEquals("0.2.0", aviso.versao);
        assertEquals(LINK, aviso.link);
        assertEquals("Som corrigido.", aviso.novidades);
        // /nada is not in pages, so the server answers 404 and ler is expected to return null.
        assertNull(BsfAtualizacao.ler(base + "/nada"));
    }

    @Test
    public void versionNotNewerGivesNoNotice() throws Exception {
        assertNull(homeNotice("/velha"));
        assertEquals("0.1.46", BsfAtualizacao.ler(base + "/velha").versao);
        // Numeric parts compare as numbers, missing parts count as 0, suffixes after '-' are dropped.
        assertTrue(BsfAtualizacao.maior("1.10", "1.9"));
        assertFalse(BsfAtualizacao.maior("1.2", "1.2.0"));
        assertFalse(BsfAtualizacao.maior("0.1.46", "0.1.46-teste"));
        assertTrue(BsfAtualizacao.maior("0.1.47-beta", "0.1.46-teste"));
    }
}
