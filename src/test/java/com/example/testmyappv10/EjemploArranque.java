/*
 * Ejemplo de arranque (stand-in, not part of the app): Robolectric plays Android, a paired device of
 * its Bluetooth shadow plays the printer, and this class plays the server's page. It launches
 * MainActivity and hands each argument to the WebView as the page's navigation, then prints what the
 * app did: toasts, the URL or javascript: call last loaded, activities started, printer bytes.
 * Besides navigations it takes the host's events: atras (back key), titulo=TEXT (the page's title),
 * descarga=URL (the page starts a download), video / fin-video (full screen), permiso=si|no (the
 * system's answer to the pending permission request).
 *   mvn -q test-compile exec:java -Dimpresoras="MTP-II" -Dexec.args="NAVEGACION ..."
 */
package com.example.testmyappv10;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DownloadManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

/**
 * A console runner around one Robolectric test; main hands its arguments over in a system
 * property, since JUnit builds the test class itself.
 */
public class EjemploArranque
{
    public static void main(String[] args)
    {
        System.setProperty("robolectric.usePreinstrumentedJars", "false");
        // a console stream of its own: the report printed while the app ends the process is not lost with Maven's
        System.setOut(new PrintStream(new FileOutputStream(FileDescriptor.out), true));
        // Joined with newlines and split again in ejecutar; with no arguments the value is an
        // empty string, whose single empty piece is skipped.
        System.setProperty("ejemplo.args", String.join("\n", args));
        // Failures are printed rather than thrown, so the run always reaches the exit below.
        JUnitCore.runClasses(Telefono.class).getFailures().forEach(f -> System.out.println(f.getTrace()));
        System.exit(0);
    }

    @RunWith(RobolectricTestRunner.class)
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public static class Telefono
    {
        MainActivity actividad;
        /**
         * How many toasts and download requests were already printed, so each report shows only
         * new ones.
         */
        int toastsVistos = 0, descargasVistas = 0;
        /**
         * Printer bytes, filled by the reader thread and emptied by informe; both lock on this
         * object.
         */
        final ByteArrayOutputStream recibido = new ByteArrayOutputStream();
        String ultimaUrl = null;
        File ultimaImagen = null;
        ShadowWebView.LoadDataWithBaseURL ultimoHtml = null;

        @Test
        public void ejecutar() throws Exception
        {
            // the phone's storage, kept in target/ so that the receipts can be looked at
            Path almacenamiento = Paths.get("target", "almacenamiento").toAbsolutePath();
            // External and public storage point to the same folder, so downloads and images land
            // there.
            ShadowEnvironment.setExternalStorageDirectory(almacenamiento);
            ShadowEnvironment.setExternalStoragePublicDirectory(almacenamiento);
            // Printers are paired before the activity is built, so they are already bonded when it
            // starts.
            emparejarImpresoras();
            actividad = Robolectric.buildActivity(MainActivity.class).setup().get();
            WebView web = actividad.web;
            // From here on each load through the shadow calls the app's page-start and page-finish
            // callbacks.
            shadowOf(web).performSuccessfulPageLoadClientCallbacks();
            // Prints a last report if the app ends the process mid-run; removed at the end
            // otherwise.
            Thread salida = new Thread(() -> { System.out.println("  (la app termino el proceso)"); informe(); });
            Runtime.getRuntime().addShutdownHook(salida);
            System.out.println("== inicio");
            informe();
            WebChromeClient.CustomViewCallback callback = () -> System.out.println("  video: onCustomViewHidden");
            View decor = actividad.getWindow().getDecorView();
            // The last real page; it goes back into history before each navigation so the app sees
            // the navigation coming from it.
            String pagina = shadowOf(web).getLastLoadedUrl();
            for (String arg : System.getProperty("ejemplo.args").split("\n"))
            {
                if (arg.isEmpty()) continue;
                System.out.println("== " + arg);
                if (arg.equals("atras")) actividad.onBackPressed();
                else if (arg.startsWith("titulo=")) shadowOf(web).pushEntryToHistory(arg.substring(7));
                else if (arg.startsWith("descarga=")) shadowOf(web).getDownloadListener().onDownloadStart(arg.substring(9), "", "", "application/vnd.android.package-archive", 0);
                else if (arg.equals("video")) shadowOf(web).getWebChromeClient().onShowCustomView(new View(actividad), callback);
                else if (arg.equals("fin-video")) shadowOf(web).getWebChromeClient().onHideCustomView();
                else if (arg.startsWith("permiso="))
                {
                    // the pending request among the activities started (a chooser is one too)
                    ShadowActivity.IntentForResult pedido;
                    // Other started activities are skipped until the permission request, or until
                    // none are left.
                    do pedido = shadowOf(actividad).getNextStartedActivityForResult();
                    while (pedido != null && !PackageManager.ACTION_REQUEST_PERMISSIONS.equals(pedido.intent.getAction()));
                    // The answer repeats the requested names with one result: granted only for
                    // permiso=si, so permiso=x counts as a denial.
                    if (pedido == null) System.out.println("  (no hay peticion de permisos pendiente)");
                    else shadowOf(actividad).receiveResult(pedido.intent, Activity.RESULT_OK, new Intent()
                            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, pedido.intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES))
                            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[] { arg.equals("permiso=si") ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED }));
                }
                else
                {
                    // a real WebView stays on its page through javascript: calls and title changes; the shadow does not
                    shadowOf(web).pushEntryToHistory(pagina);
                    // Offered to the app's client first, as a real WebView does; only a navigation
                    // it does not take is loaded.
                    if (!shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, arg)) web.loadUrl(arg);
                }
                if (arg.equals("video") || arg.equals("fin-video"))
                    System.out.println("  video: vistas en la decor view " + ((ViewGroup) decor).getChildCount() + ", flags " + decor.getSystemUiVisibility());
                // The pause lets background threads such as a printer connection work; idling then
                // runs what was posted to the main thread.
                Thread.sleep(300);
                ShadowLooper.idleMainLooper();
                informe();
                String cargada = shadowOf(web).getLastLoadedUrl();
                // javascript: calls leave pagina on the page that made them.
                if (cargada != null && !cargada.startsWith("javascript:")) pagina = cargada;
            }
            // Closes the printer connection when the app opened one, as shown by its print field.
            if (actividad.printer.print != null) actividad.printer.closeBT();
            Thread.sleep(300);
            Runtime.getRuntime().removeShutdownHook(salida);
        }

        /**
         * Bonds one shadow device per comma-separated name of the impresoras property and starts a
         * thread collecting what the app writes to them.
         */
        void emparejarImpresoras() throws Exception
        {
            Set<BluetoothDevice> emparejados = new HashSet<>();
            // Unset, the empty default splits into one skipped empty name: no printer, but the
            // adapter is still enabled.
            for (String nombre : System.getProperty("impresoras", "").split(","))
            {
                if (nombre.isEmpty()) continue;
                // Addresses follow the count so far: the third name gets 00:11:22:33:44:02.
                BluetoothDevice impresora = ShadowBluetoothDevice.newInstance("00:11:22:33:44:" + String.format("%02X", emparejados.size()));
                shadowOf(impresora).setName(nombre);
                emparejados.add(impresora);
            }
            shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
            shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(emparejados);
            if (emparejados.isEmpty()) return;
            // every device shares one socket in the shadow: what the app writes arrives here
            InputStream salida = shadowOf(emparejados.iterator().next()
                    .createRfcommSocketToServiceRecord(UUID.randomUUID())).getOutputStreamSink();
            // Polls every 20 ms and writes only the count read returns; any exception ends the
            // loop quietly.
            Thread lector = new Thread(() -> {
                try
                {
                    while (true)
                    {
                        byte[] bytes = new byte[salida.available()];
                        if (bytes.length == 0) Thread.sleep(20);
                        else synchronized (recibido) { recibido.write(bytes, 0, salida.read(bytes)); }
                    }
                }
                catch (Exception ex) { }
            });
            lector.setDaemon(true);
            lector.start();
        }

        /**
         * Prints only what changed since the last call. Synchronized because the shutdown hook may
         * call it while the test thread does.
         */
        synchronized void informe()
        {
            List<Toast> toasts = shadowOf(actividad.getApplication()).getShownToasts();
            for (; toastsVistos < toasts.size(); toastsVistos++)
                System.out.println("  toast: " + ReflectionHelpers.getField(shadowOf(toasts.get(toastsVistos)), "text"));
            String url = shadowOf(actividad.web).getLastLoadedUrl();
            if (url != null && !url.equals(ultimaUrl)) System.out.println("  url: " + url);
            ultimaUrl = url;
            ShadowWebView.LoadDataWithBaseURL html = shadowOf(actividad.web).getLastLoadDataWithBaseURL();
            // HTML loads are compared by identity, so a second load of the same data is printed
            // again.
            if (html != null && html != ultimoHtml) System.out.println("  html: " + (ultimoHtml = html).data);
            if (actividad.imgPath != null && !actividad.imgPath.equals(ultimaImagen))
                System.out.println("  imagen: " + (ultimaImagen = actividad.imgPath));
            // Drains the started activities; for a chooser the inner intent and its extras are
            // shown too.
            for (Intent i; (i = shadowOf(actividad).getNextStartedActivity()) != null; )
            {
                Intent dentro = i.getParcelableExtra(Intent.EXTRA_INTENT);
                System.out.println("  actividad: " + i + (dentro != null ? " con " + dentro + " " + dentro.getExtras() : ""));
            }
            ShadowDownloadManager descargas = shadowOf((DownloadManager) actividad.getSystemService(Context.DOWNLOAD_SERVICE));
            for (; descargasVistas < descargas.getRequestCount(); descargasVistas++)
            {
                DownloadManager.Request pedido = descargas.getRequest(descargasVistas);
                System.out.println("  descarga: " + shadowOf(pedido).getUri() + " -> " + shadowOf(pedido).getDestination());
            }
            StringBuilder impreso = new StringBuilder();
            byte[] bytes;
            synchronized (recibido)
            {
                // Copied and cleared in one locked step, so bytes arriving meanwhile go to the
                // next report.
                bytes = recibido.toByteArray();
                recibido.reset();
            }
            for (byte b : bytes)
                impreso.append(b == 27 ? "<ESC>" : b == 10 ? "<LF>\n  impresora: " : b < 32 || b > 126 ? String.format("<%02X>", b) : (char) b);
            // A trailing LF leaves an empty impresora prefix at the end, which the regex removes.
            if (impreso.length() > 0) System.out.println("  impresora: " + impreso.toString().replaceAll("\\s+impresora: $", ""));
            if (actividad.isFinishing()) System.out.println("  la actividad termino");
        }
    }
}
