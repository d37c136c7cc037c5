/*
 * Runs the download screen against a local HTTP server that serves a generated game zip. The tests
 * cover a full download, a resume from a partial file, refusal of a wrong hash or a misplaced
 * resume, import of a picked zip, and reading the direct link from a file-host page. Before each
 * test the game folder and the partial file are removed and the server starts on a free port; a
 * properties file written by each test points the screen at it with the expected size and SHA-256.
 * The server records every Range header and can be told to answer a resume with a wrong start
 * offset.
 */
package com.elvalix.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.util.Base64;
import android.widget.TextView;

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
import org.robolectric.shadows.ShadowStatFs;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** The download screen: download, resume, check and extract; import of a zip; the MediaFire link. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h360dp-land")
public class BsfDownloadTest {

    /**
     * The five files the zip places for the game, each 40 000 random bytes, so the extraction
     * checks can compare exact sizes.
     */
    private static final String[] GAME = {"DBXV.exe", "data.cpk", "data2.cpk", "movie.cpk", "movie2.cpk"};

    private final Context ctx = RuntimeEnvironment.getApplication();
    private File sdcard;
    private HttpServer server;
    /** The Range header of each request, or "" when there was none. */
    private final List<String> ranges = Collections.synchronizedList(new ArrayList<>());
    /** Where a 206 says its bytes start; -1 for the true offset. */
    private volatile long rangeStart = -1;
    /**
     * Built in serveGameZip and served by the handler; its length is the size the properties
     * declare.
     */
    private byte[] zip;

    @Before
    public void serveGameZip() throws Exception {
        sdcard = Fixtures.storage();
        Fixtures.grantFileAccess();
        // Registers StatFs readings for the storage root with 4 000 000 blocks in total, free and
        // available, so free-space queries on it see room for the game.
        ShadowStatFs.registerStats(sdcard, 4_000_000, 4_000_000, 4_000_000);
        // Shared storage outlives a test in this JVM.
        delete(gameFolder());
        // Drops any partial file left behind, so a test starts without a resume unless it writes
        // one.
        part().delete();
        zip = zip("pacote/");
        // Port 0 lets the system choose a free port; properties reads it back from getAddress.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/jogo.zip", ex -> {
            String range = ex.getRequestHeaders().getFirst("Range");
            ranges.add(range == null ? "" : range);
            // The offset is the header's digits: "bytes=100000-" becomes 100000, and no header
            // means the whole body from 0.
            int from = range == null ? 0 : Integer.parseInt(range.replaceAll("\\D", ""));
            ex.getResponseHeaders().set("Content-Type", "application/zip");
            if (range != null) {
                // Content-Range normally repeats the asked offset, giving "bytes
                // 100000-(length-1)/length"; once rangeStart is set it names that offset instead,
                // while the body still starts at the asked one.
                ex.getResponseHeaders().set("Content-Range", "bytes " + (rangeStart < 0 ? from : rangeStart)
                        + "-" + (zip.length - 1) + "/" + zip.length);
            }
            // 206 for a ranged request and 200 otherwise, with the body being what is left after
            // the offset.
            ex.sendResponseHeaders(range == null ? 200 : 206, zip.length - from);
            try (OutputStream o = ex.getResponseBody()) {
                o.write(zip, from, zip.length - from);
            }
        });
        server.start();
    }

    @After
    public void stopServer() {
        server.stop(0);
        // Removes what the test wrote into the app's files folder, so each test writes its own
        // properties.
        new File(ctx.getExternalFilesDir(null), "download_teste.properties").delete();
        part().delete();
    }

    private static void delete(File f) {
        File[] in = f.listFiles();
        if (in != null) for (File c : in) delete(c);
        f.delete();
    }

    /** A game zip: the executable and the four data files (random, so they do not compress away). */
    private static byte[] zip(String folder) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // A fixed seed gives the same bytes on every call, so zip("") for the import test holds
        // the same file contents as the served zip.
        Random r = new Random(7);
        try (ZipOutputStream z = new ZipOutputStream(bytes)) {
            // Kept outside the folder prefix; the download test checks that it does not reach the
            // game folder.
            z.putNextEntry(new ZipEntry("leia-me.txt"));
            z.write("fora da pasta do jogo".getBytes());
            for (String n : GAME) {
                byte[] b = new byte[40_000];
                r.nextBytes(b);
                // With folder "pacote/" the files sit one level down, yet the tests find them
                // directly in the game folder.
                z.putNextEntry(new ZipEntry(folder + n));
                z.write(b);
            }
        }
        return bytes.toByteArray();
    }

    private static String sha256(byte[] b) throws Exception {
        StringBuilder hex = new StringBuilder();
        // Each digest byte becomes two lowercase hex digits, giving the 64-character string
        // written as sha256.
        for (byte x : MessageDigest.getInstance("SHA-256").digest(b)) hex.append(String.format("%02x", x));
        return hex.toString();
    }

    private void properties(String sha) throws IOException {
        // The tests expect the game under the storage root in the folder named here, and the url
        // carries the port the server was given.
        String p = "id=teste\nfolder=Jogo Teste\nsize=" + zip.length + "\nsha256=" + sha
                + "\nurl=http://127.0.0.1:" + server.getAddress().getPort() + "/jogo.zip\n";
        try (FileOutputStream o = new FileOutputStream(new File(ctx.getExternalFilesDir(null), "download_teste.properties"))) {
            o.write(p.getBytes(StandardCharsets.UTF_8));
        }
    }

    private File part() {
        // Uses the same "teste" as the id in the properties; a file here is what CONTINUAR
        // DOWNLOAD resumes from.
        return new File(ctx.getExternalFilesDir(null), "download/teste.zip.part");
    }

    private File gameFolder() {
        return new File(sdcard, "Jogo Teste");
    }

    private String gameDirectory() {
        return ctx.getSharedPreferences("naruto", Context.MODE_PRIVATE).getString("gameDirectory", null);
    }

    private static TextView button(Activity a, String pt) {
        return (TextView) Fixtures.find(a.getWindow().getDecorView(), BsfIdioma.t(pt));
    }

    /** Waits, up to 10 s, for the work the main button shows to end; returns the status line. */
    private static String waitForWork(BsfBaixarActivity a, TextView main) throws Exception {
        // Either label means the work ended, with success or failure; the status line tells which.
        List<String> done = Arrays.asList(BsfIdioma.t("CONCLUIR"), BsfIdioma.t("TENTAR DE NOVO"));
        // Polls every 20 ms for up to 10 s, idling the main looper on each pass so the screen's
        // posted updates reach the button before it is read.
        for (long end = System.currentTimeMillis() + 10_000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.contains(main.getText().toString())) return Fixtures.status(a);
        }
        // Reached only when the button never showed a finished label within the time.
        fail("the work did not end: " + Fixtures.status(a));
        return null;
    }

    /** Taps the main button and waits for its work to end. */
    private static String tapMain(BsfBaixarActivity a, String pt) throws Exception {
        TextView main = button(a, pt);
        main.performClick();
        return waitForWork(a, main);
    }

    @Test
    public void downloadChecksExtractsAndStoresTheGameFolder() throws Exception {
        // The hash of the served zip, so the check after the download passes.
        properties(sha256(zip));
        BsfBaixarActivity a = Robolectric.setupActivity(BsfBaixarActivity.class);
        assertEquals(BsfIdioma.t("Dragon Ball Xenoverse pronto para jogar."),
                tapMain(a, "BAIXAR E PREPARAR"));
        // One request with no Range header: a fresh download fetches the whole zip at once.
        assertEquals(Collections.singletonList(""), ranges);
        assertEquals(gameFolder().getAbsolutePath(), gameDirectory());
        for (String n : GAME) assertEquals(40_000, new File(gameFolder(), n).length());
        // The root entry outside the game folder was not extracted, and the partial file is gone
        // after a finished download.
        assertFalse(new File(gameFolder(), "leia-me.txt").exists());
        assertFalse(part().exists());

        button(a, "CONCLUIR").performClick();
        // CONCLUIR ends the screen with RESULT_OK.
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        assertTrue(a.isFinishing());
    }

    @Test
    public void interruptedDownloadResumesWithRange() throws Exception {
        properties(sha256(zip));
        part().getParentFile().mkdirs();
        try (FileOutputStream o = new FileOutputStream(part())) {
            // The first 100 000 bytes of the real zip, as an interrupted download would leave
            // them, so the screen offers CONTINUAR DOWNLOAD.
            o.write(zip, 0, 100_000);
        }
        BsfBaixarActivity a = Robolectric.setupActivity(BsfBaixarActivity.class);
        assertEquals(BsfIdioma.t("Dragon Ball Xenoverse pronto para jogar."),
                tapMain(a, "CONTINUAR DOWNLOAD"));
        // The screen asks only for the rest, starting at the partial file's length.
        assertEquals(Collections.singletonList("bytes=100000-"), ranges);
        assertEquals(gameFolder().getAbsolutePath(), gameDirectory());
    }

    @Test
    public void wrongHashOrMisplacedResumeIsRefused() throws Exception {
        // A hash of other bytes, so the downloaded zip fails the check.
        properties(sha256("outro pacote".getBytes()));
        BsfBaixarActivity a = Robolectric.setupActivity(BsfBaixarActivity.class);
        assertEquals(BsfIdioma.t("Download corrompido. Baixe novamente; o jogo já instalado foi preservado."),
                tapMain(a, "BAIXAR E PREPARAR"));
        // The refused download leaves no partial file, no game folder and no stored game
        // directory.
        assertFalse(part().exists());
        assertFalse(gameFolder().exists());
        assertNull(gameDirectory());

        // The server resumes from another offset than the one asked for.
        properties(sha256(zip));
        try (FileOutputStream o = new FileOutputStream(part())) {
            o.write(zip, 0, 100_000);
        }
        // The server now answers the ranged request with a Content-Range starting at 0 while it
        // sends bytes from 100 000.
        rangeStart = 0;
        a = Robolectric.setupActivity(BsfBaixarActivity.class);
        assertEquals(BsfIdioma.t("Resposta de retomada inválida."), tapMain(a, "CONTINUAR DOWNLOAD"));
        // The partial file keeps its 100 000 bytes, so nothing from the refused response was
        // appended.
        assertEquals(100_000, part().length());
        assertNull(gameDirectory());
    }

    @Test
    public void importedZipIsExtractedToTheGameFolder() throws Exception {
        properties("");
        File picked = new File(ctx.getCacheDir(), "jogo.zip");
        try (FileOutputStream o = new FileOutputStream(picked)) {
            // No folder prefix here: the game files sit at the zip's root next to leia-me.txt and
            // still land in the game folder.
            o.write(zip(""));
        }
        BsfBaixarActivity a = Robolectric.setupActivity(BsfBaixarActivity.class);
        // Captured before the import, so waitForWork can watch it once the picked file is
        // delivered.
        TextView main = button(a, "BAIXAR E PREPARAR");
        button(a, "IMPORTAR .ZIP").performClick();
        Intent chooser = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, chooser.getAction());
        // Delivers the picked file as the chooser's result, which starts the import.
        shadowOf(a).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        assertEquals(BsfIdioma.t("Dragon Ball Xenoverse pronto para jogar."), waitForWork(a, main));
        assertEquals(gameFolder().getAbsolutePath(), gameDirectory());
        for (String n : GAME) assertEquals(40_000, new File(gameFolder(), n).length());
    }

    @Test
    public void mediafireLinkIsReadFromEachFormOfThePage() throws Exception {
        String cdn = "https://download1.mediafire.com/abc/jogo.zip";
        // NO_WRAP keeps the Base64 on one line, as an attribute value needs.
        String scrambled = Base64.encodeToString(cdn.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
        // The decoded data-scrambled-url wins over the button's href.
        assertEquals(cdn, BsfDownload.linkDoMediafire("<p><a class=\"b\" id=\"downloadButton\" "
                + "href=\"https://www.mediafire.com/outro\" data-scrambled-url=\"" + scrambled + "\">Baixar</a>"));
        // Scrambled text that is not a link falls back to the button's href.
        String notALink = Base64.encodeToString("sem link".getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
        // The href is unescaped, so &amp; becomes &.
        assertEquals("https://download2.mediafire.com/x/jogo.zip?a=1&b=2",
                BsfDownload.linkDoMediafire("<a href='https://download2.mediafire.com/x/jogo.zip?a=1&amp;b=2' "
                        + "data-scrambled-url='" + notALink + "' id='downloadButton'>"));
        // Even with no button, a direct download link inside a script is found.
        assertEquals("https://download1234.mediafire.com/q/jogo.zip",
                BsfDownload.linkDoMediafire("<script>var u=\"https://download1234.mediafire.com/q/jogo.zip\";</script>"));
        try {
            // A page whose only href is relative, with no direct link anywhere, makes the parser
            // throw IOException.
            BsfDownload.linkDoMediafire("<a id=\"downloadButton\" href=\"/login\">");
            fail("a page without a link gave one");
        } catch (IOException expected) {
        }

        // On the release page, only the file's direct link is handed back for the download.
        Activity page = Robolectric.buildActivity(BsfMediaFireActivity.class, new Intent()
                .putExtra(BsfMediaFireActivity.EXTRA_PAGINA, "https://www.mediafire.com/file/abc123/jogo.zip"))
                .setup().get();
        android.webkit.DownloadListener download = shadowOf(
                Fixtures.find(page.getWindow().getDecorView(), android.webkit.WebView.class)).getDownloadListener();
        // A download from another host leaves the page open.
        download.onDownloadStart("https://outro.example/jogo.zip", "", "", "application/zip", 0);
        assertFalse(page.isFinishing());
        String direct = "https://download7.mediafire.com/k/abc123/jogo.zip";
        // The file's direct link ends the page with RESULT_OK and hands the URL back in EXTRA_URL.
        download.onDownloadStart(direct, "", "", "application/zip", 0);
        assertEquals(Activity.RESULT_OK, shadowOf(page).getResultCode());
        assertEquals(direct, shadowOf(page).getResultIntent().getStringExtra(BsfMediaFireActivity.EXTRA_URL));
    }
}
