/*
 * Robolectric tests that start MainActivity with no saved server, a saved one or no network, and
 * drive it by handing URLs to its WebViewClient the way a page link would. Each test checks what
 * the app leaves behind: the WebView's last load, toasts, started activities, the saved server
 * file and files on disk. iniciar and navegar are static so ImpresoraTest reuses them; responder
 * answers the permission requests the activity starts on launch.
 */
package com.example.testmyappv10;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import java.io.File;
import java.io.FileInputStream;
import java.security.Permission;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * Native graphics is needed for the receipt image test, which reads back real pixels.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainActivityTest
{
    /**
     * The local setup page loaded when no server is saved.
     */
    static final String SET = "file:///android_asset/set/Set.html";

    static MainActivity iniciar()
    {
        // setup runs the whole start-up lifecycle through resume.
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    static boolean navegar(MainActivity actividad, String url)
    {
        // Calls the client directly, as the WebView would for a link; true means the app took the
        // URL as a command.
        return shadowOf(actividad.web).getWebViewClient().shouldOverrideUrlLoading(actividad.web, url);
    }

    @Test
    public void inicioSinServidorCargaSetYPidePermisos()
    {
        MainActivity actividad = iniciar();
        assertFalse(actividad.getSupportActionBar().isShowing());
        assertEquals(SET, shadowOf(actividad.web).getLastLoadedUrl());
        assertTrue(ShadowToast.showedToast("Debe configurar un servidor"));
        // A fresh app has no saved server, and the first activity it starts is the permission
        // request.
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(actividad).getNextStartedActivity().getAction());
    }

    @Test
    public void inicioSinRedNoCargaNada()
    {
        ConnectivityManager red = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network is how the shadow reports no connection; the app then loads
        // nothing.
        shadowOf(red).setActiveNetworkInfo(null);
        MainActivity actividad = iniciar();
        assertNull(shadowOf(actividad.web).getLastLoadedUrl());
        assertEquals("No hay conexion a internet", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void saveServerGuardaYReiniciaConElServidor()
    {
        MainActivity actividad = iniciar();
        // reiniciarApp ends the process: keep the test JVM alive
        System.setSecurityManager(new SecurityManager()
        {
            @Override
            public void checkPermission(Permission permiso) { }

            @Override
            public void checkExit(int estado) { throw new SecurityException("exit " + estado); }
        });
        try
        {
            // The new server URL is the part after saveServer.
            navegar(actividad, SET + "?&Block&Set&saveServer&http://servidor.local/ventas");
        }
        finally
        {
            System.setSecurityManager(null);
        }
        assertEquals("http://servidor.local/ventas", FileHelper.leerURL(actividad));
        assertTrue(ShadowToast.showedToast("Server:http://servidor.local/ventas Guardado reiniciando app.."));
        assertEquals(MainActivity.class.getName(), shadowOf(actividad).getNextStartedActivity().getComponent().getClassName());
        assertTrue(actividad.isFinishing());

        // A second activity in the same test reads the file just written and loads that server.
        MainActivity nueva = iniciar();
        assertEquals("http://servidor.local/ventas", shadowOf(nueva.web).getLastLoadedUrl());
        assertEquals("Server:http://servidor.local/ventas", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void resetServerVuelveASet()
    {
        // A saved server makes the activity start on it; ResetServer then returns to SET.
        FileHelper.guardarURL(RuntimeEnvironment.getApplication(), "http://servidor.local/ventas");
        MainActivity actividad = iniciar();
        assertTrue(navegar(actividad, "http://servidor.local/ventas?&Block&X&ResetServer"));
        assertEquals(SET, shadowOf(actividad.web).getLastLoadedUrl());
        assertEquals("Poner un servidor nuevo", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void navegacionSinBlockQuedaParaLaWeb()
    {
        MainActivity actividad = iniciar();
        // Without Block the app leaves the link to the page, and nothing new is loaded.
        assertFalse(navegar(actividad, "http://servidor.local/ventas?&Otro&PrintRcv&Normal_x"));
        assertFalse(navegar(actividad, "http://servidor.local/ventas"));
        assertEquals(SET, shadowOf(actividad.web).getLastLoadedUrl());

        // the same link from a page of another site is no command
        actividad.web.loadUrl("http://otro.sitio/");
        assertFalse(navegar(actividad, "http://otro.sitio/?&Block&X&ResetServer"));
        assertEquals("http://otro.sitio/", shadowOf(actividad.web).getLastLoadedUrl());
    }

    @Test
    public void compartirRecibosDibujaCadaLineaYLoComparte() throws Exception
    {
        // The public folder is pointed at external storage so the image gets a real folder to be
        // written in.
        ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath());
        MainActivity actividad = iniciar();
        for (String comando : new String[] { "Compartirrcv", "EnviarSMS" })
        {
            // Both commands draw the receipt and open a chooser; ] separates lines, each a kind
            // and its text after an underscore, and %20 is a space.
            navegar(actividad, "http://servidor.local/v?&Block&" + comando + "&Titulo_Recibo]Normal_Linea%201]Line_");
            Intent selector = shadowOf(actividad).getNextStartedActivity();
            assertEquals(Intent.ACTION_CHOOSER, selector.getAction());
            Intent envio = selector.getParcelableExtra(Intent.EXTRA_INTENT);
            assertEquals("image/png", envio.getType());
            Uri uri = envio.getParcelableExtra(Intent.EXTRA_STREAM);
            // The file goes out through a content URI of the app's provider, with read permission
            // granted to the receiver.
            assertEquals("content://com.example.testmyappv10.provider/descargas/" + actividad.imgPath.getName(), uri.toString());
            assertTrue((envio.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
            // The image is written in the public Downloads folder.
            assertEquals(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), actividad.imgPath.getParentFile());
        }
        // the last line (the dashes) starts 80 px down
        Bitmap imagen = BitmapFactory.decodeStream(new FileInputStream(actividad.imgPath));
        assertEquals(100, imagen.getHeight());
        boolean dibujado = false;
        // Looks for a dark pixel in rows 80 to 99: & 0xff keeps the blue channel, so white (255)
        // never counts and black (0) does.
        for (int y = 80; y < imagen.getHeight(); y++)
            for (int x = 0; x < imagen.getWidth(); x++)
                dibujado |= (imagen.getPixel(x, y) & 0xff) < 128;
        assertTrue(dibujado);
    }

    @Test
    public void resetWebVaciaLaCacheYReinicia() throws Exception
    {
        MainActivity actividad = iniciar();
        // A nested file under the cache's web folder shows the delete goes down through
        // subfolders.
        File carpeta = new File(actividad.getCacheDir(), "web/js");
        carpeta.mkdirs();
        new File(carpeta, "app.js").createNewFile();
        FileHelper.guardarURL(actividad, "http://servidor.local/v");
        // After clearing, the app reloads the saved server and reports the update.
        assertTrue(navegar(actividad, "http://servidor.local/v?&Block&Reset_Web"));
        assertFalse(new File(actividad.getCacheDir(), "web").exists());
        assertEquals("http://servidor.local/v", shadowOf(actividad.web).getLastLoadedUrl());
        assertEquals("Sistema de archivo actualizado.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void deleteDirBorraCarpetasAnidadasYNoUnaQueFalta() throws Exception
    {
        File raiz = new File(RuntimeEnvironment.getApplication().getFilesDir(), "a");
        new File(raiz, "b/c").mkdirs();
        new File(raiz, "b/c/d.txt").createNewFile();
        // True once the tree is gone; false for a folder that no longer exists.
        assertTrue(MainActivity.deleteDir(raiz));
        assertFalse(raiz.exists());
        assertFalse(MainActivity.deleteDir(raiz));
    }

    @Test
    public void descargaAppAbreElNavegador()
    {
        MainActivity actividad = iniciar();
        // Descarga_app hands the URL to a browser through ACTION_VIEW instead of downloading it.
        navegar(actividad, "http://servidor.local/v?&Block&Descarga_app&http://servidor.local/app.apk");
        Intent ver = shadowOf(actividad).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, ver.getAction());
        assertEquals("http://servidor.local/app.apk", ver.getDataString());
        assertEquals("Abriendo navegador", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void descargaDeLaPaginaVaADownloads()
    {
        MainActivity actividad = iniciar();
        // The page's own download goes through DownloadManager, saved under the Download folder
        // with the name from the URL.
        shadowOf(actividad.web).getDownloadListener().onDownloadStart("http://servidor.local/cmapp.apk", "", "", "application/vnd.android.package-archive", 10);
        ShadowDownloadManager descargas = shadowOf((DownloadManager) actividad.getSystemService(Context.DOWNLOAD_SERVICE));
        assertEquals(1, descargas.getRequestCount());
        DownloadManager.Request pedido = descargas.getRequest(0);
        assertEquals("http://servidor.local/cmapp.apk", shadowOf(pedido).getUri().toString());
        assertTrue(shadowOf(pedido).getDestination().getPath().endsWith("/Download/cmapp.apk"));
    }

    @Test
    public void atrasMuestraElTituloYLaAyudaSinConexion()
    {
        MainActivity actividad = iniciar();
        // The shadow's pushed history entry is the title the back key reports; an ordinary title
        // loads no HTML.
        shadowOf(actividad.web).pushEntryToHistory("Ventas");
        actividad.onBackPressed();
        assertEquals("Back:Ventas", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(actividad.web).getLastLoadDataWithBaseURL());

        // With this title back also loads a help page saying the page could not be loaded.
        shadowOf(actividad.web).pushEntryToHistory("Página web no disponible");
        actividad.onBackPressed();
        assertEquals("Back:Página web no disponible", ShadowToast.getTextOfLatestToast());
        assertTrue(shadowOf(actividad.web).getLastLoadDataWithBaseURL().data.contains("No se pudo cargar la página"));
    }

    @Test
    public void paginaTerminadaPoneElTitulo()
    {
        MainActivity actividad = iniciar();
        // Makes the shadow call the page callbacks on load; idling the main looper runs them
        // before the checks.
        shadowOf(actividad.web).performSuccessfulPageLoadClientCallbacks();
        actividad.web.loadUrl("http://servidor.local/ventas");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("finished: http://servidor.local/ventas", ShadowToast.getTextOfLatestToast());
        assertEquals("http://servidor.local/ventas", actividad.getTitle().toString());
    }

    @Test
    public void videoAPantallaCompletaYDeVuelta()
    {
        MainActivity actividad = iniciar();
        ViewGroup decor = (ViewGroup) actividad.getWindow().getDecorView();
        int banderas = decor.getSystemUiVisibility();
        View video = new View(actividad);
        boolean[] oculto = { false };
        // Showing a custom view adds it to the decor view and sets full-screen flags, here 3846.
        shadowOf(actividad.web).getWebChromeClient().onShowCustomView(video, () -> oculto[0] = true);
        assertEquals(decor, video.getParent());
        assertEquals(3846, decor.getSystemUiVisibility());

        // Hiding removes the view, restores the flags saved before, and calls the callback given
        // when showing.
        shadowOf(actividad.web).getWebChromeClient().onHideCustomView();
        assertNull(video.getParent());
        assertEquals(banderas, decor.getSystemUiVisibility());
        assertTrue(oculto[0]);
    }

    // the system's answer to the pending request, delivered as Android does
    static void responder(MainActivity actividad, int resultado)
    {
        Intent pedido = shadowOf(actividad).getNextStartedActivityForResult().intent;
        shadowOf(actividad).receiveResult(pedido, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, pedido.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES))
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[] { resultado }));
    }

    @Test
    public void respuestasDePermisos()
    {
        // storage is asked first; its answer, either way, asks for SMS
        int[][] casos = { { PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED }, { PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED } };
        String[][] textos = { { "Storage Permission Granted", "SMS Permission Denied" }, { "Storage Permission Denied", "SMS Permission Granted" } };
        for (int i = 0; i < casos.length; i++)
        {
            // A new activity per case, so each starts with its own storage request.
            MainActivity actividad = iniciar();
            for (int j = 0; j < 2; j++)
            {
                // Each answer leaves a toast naming the permission and the result.
                responder(actividad, casos[i][j]);
                assertEquals(textos[i][j], ShadowToast.getTextOfLatestToast());
            }
        }
    }
}
