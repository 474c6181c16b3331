/*
 * Hosts a web app in a WebView and carries out commands that the page sends as specially formed
 * links. These commands print receipts on a Bluetooth printer through Cl_Imprimir, render receipts
 * to PNG images and share them, save the server address through FileHelper, and clear the cache or
 * restart the app. onCreate asks for storage and then SMS permission and calls star_web, which
 * loads the saved server (or the bundled setup page when none is saved) and installs a client
 * whose shouldOverrideUrlLoading passes qualifying links to tomarDesiciones. tomarDesiciones
 * splits each message on '&' and dispatches on one field. Printer state lives in printerSta,
 * bloth_sta, fromP and dtTik, so a print request can wait for a connection and be printed once it
 * succeeds. Receipt text uses ']' between rows and '_' between a row's style and its text, in both
 * the image path and the printer path.
 */
package com.example.testmyappv10;

import android.Manifest;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.Log;
import android.view.View;
import android.webkit.DownloadListener;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class MainActivity extends AppCompatActivity
{
    /**
     * The single WebView hosting the page; results go back to the page by loading javascript: URLs
     * that call show_dis and show_ventana inside it.
     */
    WebView web;
    /**
     * Bluetooth printer helper; its ConectTo and DtDiveces fields are set here before each findBT
     * and openBT pair.
     */
    Cl_Imprimir printer;
    int iover = 0;
    /**
     * Connection flag held as the text "Si" or "No". Only "No" lets AutoConnectPrinter and
     * conectAutoPrinter try to connect, and only "Si" lets PrintRcv print at once.
     */
    String printerSta = "No";
    /**
     * dtTik holds a receipt from PrintRcv while a connection is being made, so AutoConnectPrinter
     * can print it when fromP is 1.
     */
    String TamLetra = "M",dtTik="";
    /**
     * bloth_sta stores the last openBT result, and 1 is treated as connected, which ImprimirG
     * checks; fromP is 1 while a PrintRcv ticket waits in dtTik.
     */
    int bloth_sta = 0,fromP=0;
    /**
     * Set in star_web and read by Enviar_recibo to choose between a file URI and a FileProvider
     * URI.
     */
    int androidVersion = 0;
    /**
     * yD is the vertical step in pixels between receipt rows in the image; crear_imagen_texto
     * resets it to 20.
     */
    int imgheight = 275, yD = 10;
    /**
     * The file written by the last crear_imagen_texto call; Enviar_recibo shares this file.
     */
    File imgPath;

    /**
     * The layout must be set before findViewById, and the printer is created before star_web
     * because commands can arrive as soon as the page loads.
     */
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        web = findViewById(R.id.Webview);
        printer = new Cl_Imprimir();

        //this code hide the actionbar
        try{getSupportActionBar().hide();}catch (NullPointerException e){}

        //granted permission
        getAppPerition();

        //start web
        star_web();

    }//Fin del evento

    /**
     * The two request codes tell the answers apart in onRequestPermissionsResult.
     */
    int SMS_PERMISSION_CODE=10;
    int STORAGE_PERMISSION_CODE =20;
    public void getAppPerition()
    {
        iover = android.os.Build.VERSION.SDK_INT;
        checkPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE,STORAGE_PERMISSION_CODE);
        //Android atiende una peticion a la vez: con almacenamiento pendiente, SMS se pide al responderla
        if (ContextCompat.checkSelfPermission(MainActivity.this,Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)
        {
            checkPermission(Manifest.permission.SEND_SMS, SMS_PERMISSION_CODE);
        }
    }

    public void checkPermission(String permission, int requestCode)
    {
        // A request is made only while the permission is denied, so calling this after a grant
        // does nothing.
        if (ContextCompat.checkSelfPermission(MainActivity.this,permission) == PackageManager.PERMISSION_DENIED)
        {
            // Requesting the permission
            ActivityCompat.requestPermissions(MainActivity.this,new String[] { permission },requestCode);
        }
    }

    public void star_web()
    {
        // Can run more than once, since Reset_Web calls it again. Each run reapplies the settings,
        // reloads the saved address and replaces the clients and the download listener.
        WebSettings webseting = web.getSettings();
        webseting.setJavaScriptEnabled(true);

        androidVersion = android.os.Build.VERSION.SDK_INT;
        webseting.setGeolocationEnabled(true);
        webseting.setJavaScriptCanOpenWindowsAutomatically(true);
        webseting.setDomStorageEnabled(true);

        // This client is replaced further down by an anonymous subclass of Browser_home, which
        // keeps its page-finished handling and adds link interception.
        web.setWebViewClient(new Browser_home());
        web.setWebChromeClient(new MyChromeCliente());

        // With no connection nothing is loaded, but the handlers below are still installed.
        if (isNetDisponible())
        {
            // leerURL returns null when no server is saved. The bundled setup page is then shown,
            // so that an address can be entered and sent back with saveServer.
            String urlGuardada = FileHelper.leerURL(MainActivity.this);
            if(urlGuardada != null)
            {
                Toast.makeText(getApplicationContext(), "Server:"+urlGuardada, Toast.LENGTH_SHORT).show();
                web.loadUrl(urlGuardada);
            }

            if(urlGuardada == null)
            {
                Toast.makeText(getApplicationContext(), "Debe configurar un servidor", Toast.LENGTH_SHORT).show();
                web.loadUrl("file:///android_asset/set/Set.html");
            }
        }
        else
        {
            Toast.makeText(getApplicationContext(), "No hay conexion a internet", Toast.LENGTH_SHORT).show();
        }

        web.setWebViewClient(new Browser_home()
        {
            // Returning true stops the WebView from loading the link and treats it as a command
            // instead. A link qualifies when its second '&'-separated field is exactly "Block" and
            // the page showing it passes esPaginaPropia. A link with no '&' throws on the index,
            // and so does a command that fails inside tomarDesiciones; both reach the catch, and
            // false lets the WebView load the link normally.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url)
            {
                boolean estado = false;
                try
                {
                    if (url.split("&")[1].equals("Block") && esPaginaPropia(view.getUrl()))
                    {
                        estado = true;
                        //%20 y las letras codificadas (á, ñ...) vuelven a ser texto; & ] _ y un % suelto quedan como vienen
                        String Cadena = Uri.decode(url.replaceAll("%(?![0-9a-fA-F]{2})|%(?=26|5[dDfF])", "%25"));
                        // Example: a link ending in &Compartirrcv&Titulo_A%20B%26C reaches here as
                        // &Compartirrcv&Titulo_A B%26C, so the encoded '&' stays inside the row
                        // text instead of splitting the command.
                        tomarDesiciones(Cadena);
                    }
                }
                catch (Exception ex){ estado = false; }
                return estado;
            }
        });

        //Evento descargar archivo
        web.setDownloadListener(new DownloadListener()
        {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength)
            {
                //descarga de datos apk
                DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
                // Every download is queued with DownloadManager, which shows a notification when
                // it completes and saves it under the fixed name below in the public Downloads
                // folder, whatever the file's type.
                request.allowScanningByMediaScanner();
                request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);

                //sets destination of downloaded apk
                request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, "cmapp.apk");
                DownloadManager dm = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);

                //queues download request and saves download id
                Long downloadReference = dm.enqueue(request);
                if(downloadReference == null)
                {
                    try
                    {
                        Toast.makeText(getApplicationContext(),"Descarga no se ha realiazdo", Toast.LENGTH_SHORT).show();
                    }
                    catch (Exception ex)
                    {
                        String res = ex.toString();
                        web.loadUrl("javascript:show_ventana(1,\"Error:\",\"" + res + "\");");
                    }
                }
            }
        });
    }

    //solo las paginas de la app y las del servidor guardado dan ordenes
    private boolean esPaginaPropia(String pagina)
    {
        // Pages from the app's assets always qualify. Otherwise the page's host must equal the
        // saved server's host, whatever the scheme or path, so with no saved server only asset
        // pages qualify. A null page URL never qualifies.
        String servidor = FileHelper.leerURL(MainActivity.this);
        return pagina != null && (pagina.startsWith("file:///android_asset/")
                || (servidor != null && Uri.parse(pagina).getHost() != null && Uri.parse(pagina).getHost().equals(Uri.parse(servidor).getHost())));
    }

    private void PrintStart()
    {
        Toast.makeText(getApplicationContext(),"Testig printer direcitl", Toast.LENGTH_SHORT).show();
        Toast.makeText(getApplicationContext(),"Listo enviado", Toast.LENGTH_SHORT).show();
    }

    //restart app
    public void reiniciarApp(Context contexto)
    {
        // Starts the app's launch activity in a fresh task, finishes the caller and then ends the
        // process, so no code after a call to this method runs. If the package has no launch
        // intent, nothing happens.
        Intent intent = contexto.getPackageManager().getLaunchIntentForPackage(contexto.getPackageName());
        if(intent!=null)
        {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            contexto.startActivity(intent);

            if(contexto instanceof Activity)
            {
                ((Activity)contexto).finish();
            }
            Runtime.getRuntime().exit(0);
        }
    }
    /**
     * After splitting on '&', index 1 is "Block", index 2 names the command, index 3 carries its
     * data, and for PrintRcv index 5 may carry a printer name. saveServer and ResetServer are
     * matched at index 3 instead, with the address at index 4. The checks run one after another
     * rather than as else-if, and parts[2] is read without a length check.
     */
    private void tomarDesiciones(String Cadena)
    {
        String CadenaRecivo = "";
        String[] parts = Cadena.split("&");

        // saveServer ends the process through reiniciarApp, so none of the checks after it run for
        // that message.
        if(parts.length > 3 && parts[3].equals("saveServer"))
        {
            FileHelper.guardarURL(MainActivity.this, ""+parts[4]);
            Toast.makeText(getApplicationContext(),"Server:"+parts[4]+" Guardado reiniciando app..", Toast.LENGTH_SHORT).show();
            reiniciarApp(MainActivity.this);
        }


        if(parts.length > 3 && parts[3].equals("ResetServer"))
        {
            Toast.makeText(getApplicationContext(),"Poner un servidor nuevo", Toast.LENGTH_SHORT).show();
            web.loadUrl("file:///android_asset/set/Set.html");
        }

        if(parts[2].equals("PrintRcv"))
        {
            // fromP marks that the ticket placed in dtTik should be printed once
            // AutoConnectPrinter connects.
            fromP=1;
            String printerName = "Null";
            try
            {
                // parts[5] is optional. When it is missing the name stays "Null", and a
                // disconnected printer gets no connection attempt, so nothing is printed.
                printerName = parts[5];
            }
            catch (Exception ex){}

            if(printerSta.equals("Si"))
            {
                Toast.makeText(getApplicationContext(),"Printing.. "+printerName, Toast.LENGTH_SHORT).show();
                CadenaRecivo = parts[3];
                ImprimirG(CadenaRecivo);
            }
            else if(printerName.equals("Null") == false)//si no esta conectado y envia un nombre conecta
            {
                Toast.makeText(getApplicationContext(),"Conecting and Printing.. "+printerName, Toast.LENGTH_SHORT).show();
                dtTik = parts[3];
                AutoConnectPrinter(printerName);
            }
        }

        if(parts[2].equals("Compartirrcv"))
        {
            CompartirRcv(parts[3]);
        }


        if(parts[2].equals("EnviarSMS"))
        {
            CompartirRcv(parts[3]);
        }
        // Unlike ConectarPrinter, SavePrinter tries to connect even when printerSta is already
        // "Si", and prints a confirmation line on success.
        if(parts[2].equals("SavePrinter"))
        {
            try
            {
                printer.DtDiveces = "";
                printer.ConectTo=parts[3];
                Toast.makeText(getApplicationContext(),"Vinculando con "+parts[3], Toast.LENGTH_SHORT).show();

                printer.findBT(getApplicationContext());
                bloth_sta = printer.openBT(getApplicationContext());
                if(bloth_sta==1)
                {
                    printerSta = "Si";
                    Toast.makeText(getApplicationContext(),"Conectado exitosamente", Toast.LENGTH_SHORT).show();
                    printer.texto_norm("Conectado con Impresora");
                    printer.Salto();
                }
                else
                {
                    Toast.makeText(getApplicationContext(),"No se pudo conectar, elegir un dispositivo", Toast.LENGTH_SHORT).show();
                }
            }
            catch (Exception ex)
            {
                Toast.makeText(getApplicationContext(),"err"+ex.toString(), Toast.LENGTH_SHORT).show();
            }
        }

        // Connects with whatever ConectTo already holds. It sends DtDiveces to the page's show_dis
        // before checking the result, so the list appears whether or not the connection worked.
        if(parts[2].equals("MostrarLista"))
        {
            try
            {
                printer.DtDiveces = "";
                printer.findBT(getApplicationContext());
                bloth_sta = printer.openBT(getApplicationContext());
                web.loadUrl("javascript:show_dis(\"" + printer.DtDiveces + "\")");
                if(bloth_sta==1)
                {
                    Toast.makeText(getApplicationContext(),"Conectado exitosamente", Toast.LENGTH_SHORT).show();
                    printer.texto_norm("Conectado con Impresora");
                    printer.Salto();
                }
                else
                {
                    Toast.makeText(getApplicationContext(),"No se pudo conectar, elegir un dispositivo", Toast.LENGTH_SHORT).show();
                }
            }
            catch (Exception ex)
            {
                Toast.makeText(getApplicationContext(),"err"+ex.toString(), Toast.LENGTH_SHORT).show();
            }
        }

        if(parts[2].equals("ConectarPrinter"))
        {
            AutoConnectPrinter(parts[3]);
        }

        // Runs the connection on a background thread, so the page is not held up while Bluetooth
        // connects.
        if(parts[2].equals("ConectarPrinter_auto"))
        {
           conectAutoPrinter(parts[3]);//auto connect
        }

        // Deletes the app's cache directory and reloads through star_web; the WebView cache is
        // cleared only after the reload has started.
        if(parts[2].equals("Reset_Web"))
        {
            deleteCache(getApplicationContext());
            star_web();
            Toast.makeText(getApplicationContext(), "Sistema de archivo actualizado.", Toast.LENGTH_LONG).show();
            web.clearCache(true);
        }

        if(parts[2].equals("Descarga_app"))
        {
            Toast.makeText(getApplicationContext(), "Abriendo navegador", Toast.LENGTH_LONG).show();
            // Opens the address in parts[3] in whatever external app handles ACTION_VIEW for it.
            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(parts[3]));
            startActivity(browserIntent);
        }
    }
    //limpiar cache por sistema de archivo
    public static void deleteCache(Context context)
    {
        // Any failure while deleting is only printed to the log.
        try
        {
            File dir = context.getCacheDir();
            deleteDir(dir);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }
    public static boolean deleteDir(File dir)
    {
        // Deletes depth first, children before their directory, because a directory must be empty
        // to be deleted. It stops and returns false at the first child that can't be deleted, and
        // a null or nonexistent path returns false.
        if (dir != null && dir.isDirectory())
        {
            String[] children = dir.list();
            for (int i = 0; i < children.length; i++)
            {
                boolean success = deleteDir(new File(dir, children[i]));
                if (!success)
                {
                    return false;
                }
            }
            return dir.delete();
        }
        else if(dir!= null && dir.isFile())
        {
            return dir.delete();
        }
        else
        {
            return false;
        }
    }
    //Auto conect new method con variable
    private void AutoConnectPrinter(String printerName)
    {
        // Does nothing while printerSta is "Si". On success it prints the held dtTik if a PrintRcv
        // is waiting, otherwise an empty line and Salto. On failure it asks the page to show the
        // device list. fromP is cleared only after a successful print, so after a failed PrintRcv
        // attempt the ticket waits for the next successful connection made here.
        try
        {
                if(printerSta.equals("No"))
                {
                    printer.DtDiveces = "";
                    printer.ConectTo = printerName;
                    printer.findBT(getApplicationContext());
                    bloth_sta = printer.openBT(getApplicationContext());
                    if(bloth_sta==1)
                    {
                        printerSta = "Si";//impresora conectada
                        if(fromP ==1)
                        {
                            ImprimirG(dtTik);
                            fromP=0;
                        }
                        else
                        {
                            printer.texto_norm("");
                            printer.Salto();
                        }
                    }
                    else
                    {
                        //cargar el dialogo para elegir los dispositivos
                        web.loadUrl("javascript:show_dis(\"" + printer.DtDiveces + "\")");
                        Toast.makeText(getApplicationContext(), "No se pudo conectar, elegir un dispositivo", Toast.LENGTH_SHORT).show();
                    }
                }
        }
        catch (Exception ex)
        {
            Toast.makeText(getApplicationContext(), "err" + ex.toString(), Toast.LENGTH_SHORT).show();
        }
    }
    //Auto conect new method con variabloe
    private void conectAutoPrinter(String printerName)
    {
        // A successful connection on this thread only sets printerSta, with no toast and no
        // printing, so a ticket waiting in dtTik is not printed by this path.
        Thread hilo1 = new Thread(new Runnable()
        {
            public void run()
            {
                try
                {
                    if (printerSta.equals("No"))
                    {
                        printer.DtDiveces = "";
                        printer.ConectTo = printerName;
                        printer.findBT(getApplicationContext());
                        bloth_sta = printer.openBT(getApplicationContext());
                        if (bloth_sta == 1)
                        {
                            printerSta = "Si";//impresora conectada
                        }
                        else
                        {
                            // Toasts must be shown from the UI thread
                            runOnUiThread(new Runnable()
                            {
                                public void run()
                                {
                                    Toast.makeText(getApplicationContext(),"No se pudo conectar automaticamente con un printer.", Toast.LENGTH_SHORT).show();
                                }
                            });
                        }
                    }
                }
                catch (Exception ex)
                {
                    runOnUiThread(new Runnable()
                    {
                        public void run()
                        {
                            Toast.makeText(getApplicationContext(),"Error al conectar automaticamente", Toast.LENGTH_SHORT).show();
                        }
                    });
                }

            }
        });
        hilo1.start();
    }
    //Enviar un sms
    private void sendSMS(String code, String cell)
    {
        try
        {
            Bitmap bitmap = crear_imagen_texto(code);

            File sdCard = Environment.getExternalStorageDirectory();
            File dir = new File(sdCard.getAbsolutePath() + "/BancaSoft");
            dir.mkdirs();
            String fileName = String.format("%d.png", System.currentTimeMillis());
            File outFile = new File(dir, fileName);
            FileOutputStream outStream = new FileOutputStream(outFile);
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, outStream);

            outStream.flush();
            outStream.close();
            sendAltenaative(cell, outFile.getAbsolutePath());
            Toast.makeText(getApplicationContext(), "Sending SMS RCV To (" + cell+")", Toast.LENGTH_SHORT).show();
        }
        catch (Exception ex)
        {
            String res = ex.toString();
            web.loadUrl("javascript:show_ventana(1,\"<strong><f1>Error</strong>\",\"" + res + "\");");
        }
    }

    private void installApp()
    {
        Intent target = new Intent(Intent.ACTION_VIEW);
        target.setDataAndType(Uri.parse(getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)+"/cmapp.apk"), "application/apk");
        target.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        Log.v("OPEN_FILE_PATH", getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)+"/cmapp.apk");
    }

    /**
     * Shows a hint, then renders and shares the receipt through Enviar_recibo.
     */
    private void CompartirRcv(String code)
    {
        Toast.makeText(getApplicationContext(),"Elegir por domde compartir su recivo", Toast.LENGTH_SHORT).show();
        Enviar_recibo(code);
    }

    private void sendAltenaative(String cell, String url)
    {
        try
        {
            Intent sendIntent = new Intent(Intent.ACTION_SEND);
            sendIntent.setClassName("com.android.mms", "com.android.mms.ui.ComposeMessageActivity");
            sendIntent.putExtra("address", cell);
            sendIntent.putExtra("Recivo", "Recivo de recarga");
            sendIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse(url));
            sendIntent.setType("image/png");
            startActivity(sendIntent);
        }
        catch (Exception ex)
        {

        }
    }

    //Compartir un recivo
    public void Enviar_recibo(String te)
    {
        try
        {
            crear_imagen_texto(te);
            if(androidVersion < android.os.Build.VERSION_CODES.N)
            {
                Intent share = new Intent(Intent.ACTION_SEND);
                share.setType("image/png");
                share.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(imgPath));
                share.putExtra(Intent.EXTRA_TEXT, "Recibo");
                startActivity(Intent.createChooser(share, "Compartir Recibo v<24"));
            }
            else
            {
                //Android new 7+
                Uri apkURI = FileProvider.getUriForFile(getApplicationContext(), getPackageName() + ".provider", imgPath);
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setDataAndType(apkURI, "image/png");
                intent.putExtra(Intent.EXTRA_STREAM, apkURI);
                intent.putExtra(Intent.EXTRA_TEXT, "Recibo");
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                startActivity(Intent.createChooser(intent, "Compartir Recibo"));
            }
        }
        catch (Exception ex)
        {
            String res = ex.toString();
            // Errors, including a failure to write the image, are shown inside the page through
            // its show_ventana function.
            web.loadUrl("javascript:show_ventana(1,\"<strong><f1>ErrorGB:</strong>\",\"" + res + "\");");
        }
    }

    public Bitmap crear_imagen_texto(String Cadena) throws IOException
    {
        imgheight = 250;
        String[] dt = Cadena.split("]");
        // The bitmap is 370 px wide and 20 px tall per row, plus two rows of margin. Example:
        // "Titulo_Recibo]Normal_Total 5]Line_" gives 3 rows and a 100 px bitmap. The canvas starts
        // 20 px down and DrawText moves it 20 px more before each row, so the rows land at 40, 60
        // and 80 px.
        int hl = ((dt.length + 2) * 20);
        yD = 20;

        Bitmap b = Bitmap.createBitmap(370, hl,Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(b);

        //colorfonde
        c.drawRGB(247, 251, 251);
        c.drawBitmap(b, 0, 0, null);

        c.translate(1, yD);
        for(int i =0;i<dt.length;i++)
        {
            try
            {
                // The -1 limit keeps an empty trailing text, so "Line_" still has index 1. A row
                // without '_' throws and is skipped silently.
                String[] dtr = dt[i].split("_", -1);
                DrawText(dtr[1], c, b, dtr[0]);
            }
            catch (Exception ex) { }
        }

        //size de la imagen
        if (imgheight >= 900) { imgheight = imgheight + 100; }

        // Saved under a millisecond timestamp name in the public Downloads folder; writing there
        // relies on the storage permission requested in getAppPerition.
        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);

        dir.mkdirs();
        String fileName = String.format("%d.png", System.currentTimeMillis());
        File outFile = new File(dir, fileName);
        imgPath = outFile;
        FileOutputStream outStream = new FileOutputStream(outFile);

        b.compress(Bitmap.CompressFormat.PNG, 100, outStream);
        outStream.flush();
        outStream.close();

        return b;
    }
    /**
     * Each known mode moves the canvas down yD pixels and draws one StaticLayout 8 px narrower
     * than the bitmap, so rows are evenly spaced whatever their wrapped height. Modes match
     * exactly and case-sensitively. All drawn modes use size 14; NormalN, NormalC and Titulo add
     * bold, and NormalC, Titulo and Line are centered.
     */
    private void DrawText(String text, Canvas c, Bitmap b, String modo)
    {
        TextPaint textPaint = new TextPaint();
        textPaint.setAntiAlias(true);

        if(modo.equals("Normal"))
        {
            imgheight=imgheight +22;
            textPaint.setTextSize(14);
            textPaint.setTextAlign(Paint.Align.LEFT);
            textPaint.setColor(Color.BLACK);
            textPaint.setAlpha(-1);
            StaticLayout sl = new StaticLayout(text, textPaint,b.getWidth()-8, Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, false);
            c.translate(0, yD);
            sl.draw(c);
        }

            if(modo.equals("NormalN"))
            {
                imgheight=imgheight +22;
                textPaint.setTextSize(14);
                textPaint.setTextAlign(Paint.Align.LEFT);
                textPaint.setColor(Color.BLACK);
                textPaint.setAlpha(-1);
                textPaint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
                StaticLayout sl = new StaticLayout(text, textPaint,b.getWidth()-8, Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, false);
                c.translate(0, yD);
                sl.draw(c);
            }

        if(modo.equals("NormalC"))
        {
            imgheight=imgheight +25;
            textPaint.setTextSize(14);
            textPaint.setColor(Color.BLACK);
            textPaint.setAlpha(-1);
            textPaint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
            StaticLayout sl = new StaticLayout(text, textPaint,b.getWidth()-8, Layout.Alignment.ALIGN_CENTER, 1.0f, 0.0f, false);
            c.translate(0, yD);
            sl.draw(c);
        }

        if(modo.equals("Titulo"))
        {
            imgheight=imgheight +25;
            textPaint.setTextSize(14);
            textPaint.setColor(Color.BLACK);
            textPaint.setAlpha(-1);
            textPaint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
            StaticLayout sl = new StaticLayout(text, textPaint,b.getWidth()-8, Layout.Alignment.ALIGN_CENTER, 1.0f, 0.0f, false);
            c.translate(0, yD);
            sl.draw(c);
        }

        if(modo.equals("Line"))
        {
            // Line ignores the row's text and draws a fixed row of dashes.
            text = "------------------------------------------------------------------------------------";
            imgheight=imgheight +25;
            textPaint.setTextSize(14);
            textPaint.setColor(Color.BLACK);
            textPaint.setAlpha(-1);
            StaticLayout sl = new StaticLayout(text, textPaint,b.getWidth()-8, Layout.Alignment.ALIGN_CENTER, 1.0f, 0.0f, false);
            c.translate(0, yD);
            sl.draw(c);
        }

        if(modo.equals("Big"))
        {
            imgheight=imgheight +25;

            textPaint.setTextSize(14);
            textPaint.setTextAlign(Paint.Align.LEFT);
            textPaint.setColor(Color.BLACK);
            textPaint.setAlpha(-1);
            StaticLayout sl = new StaticLayout(text, textPaint,b.getWidth()-8, Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, false);
            c.translate(0, yD);
            sl.draw(c);
        }

        if(modo.equals("Enter"))
        {
            // Enter replaces the text with an empty string, which leaves a blank row of yD pixels.
            text = "";
            imgheight=imgheight +25;
            textPaint.setTextSize(14);
            textPaint.setTextAlign(Paint.Align.LEFT);
            textPaint.setColor(Color.BLACK);
            textPaint.setAlpha(-1);
            StaticLayout sl = new StaticLayout(text, textPaint,b.getWidth()-8, Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, false);
            c.translate(0, yD);
            sl.draw(c);
        }

        // Salto and any unknown mode draw nothing and don't move the canvas, so they take no space
        // in the image, though ImprimirG sends Salto to the printer.
        if(modo.equals("Salto"))
        {
        }
    }
    private void ImprimirG(String Cadena)
    {
        try
        {
            String nota = "";
            // Printing requires bloth_sta to be 1 from the last openBT call. Rows are split as in
            // crear_imagen_texto but without the -1 limit, so "Normal_" has no index 1: that row
            // throws, its message is added to nota, and the remaining rows still print.
            if(bloth_sta==1)
            {
                String[] dt = Cadena.split("]");
                for(int i = 0; i<dt.length;i++)
                {
                    String[] dtr = dt[i].split("_");

                    try
                    {
                        if(dtr[0].equals("Normal"))
                        {
                            printer.texto_norm(dtr[1]);
                        }
                        if(dtr[0].equals("NormalC"))
                        {
                            printer.centrar_normal(dtr[1]);
                        }
                        if(dtr[0].equals("Titulo"))
                        {
                            printer.center_title(dtr[1]);
                        }
                        // Line, Enter and Salto never read the row's text, so they work even when
                        // the row has nothing after '_'.
                        if(dtr[0].equals("Line"))
                        {
                            printer.centrar_normal(printer.line);
                        }
                        if(dtr[0].equals("Big"))
                        {
                            printer.Big(dtr[1]);
                        }
                        if(dtr[0].equals("Enter"))
                        {
                            printer.Enter();
                        }
                        if(dtr[0].equals("Salto"))
                        {
                            printer.Salto();
                        }
                    }
                    catch (Exception ex){ nota = nota + ex.toString() + ")"; }
                }
                // Reports success only when no row failed; otherwise it shows every collected
                // exception, each followed by ')'.
                Toast.makeText(getApplicationContext(), nota.isEmpty() ? "Imprimiendo..." : "Error al imprimir:" + nota, Toast.LENGTH_SHORT).show();
            }
            else
            {
                Toast.makeText(getApplicationContext(), "Conecta la impresora por favor.", Toast.LENGTH_SHORT).show();
            }
        }
        catch (Exception ex)
        {
            Toast.makeText(getApplicationContext(), "Error al imprimir:" + ex.toString(), Toast.LENGTH_SHORT).show();
        }
    }

    private boolean isNetDisponible()
    {
        // Reports only whether the active network is connected, and returns false when there is no
        // active network; it says nothing about whether the saved server can be reached.
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo actNetInfo = connectivityManager.getActiveNetworkInfo();

        return (actNetInfo != null && actNetInfo.isConnected());
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,String[] permissions,int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == SMS_PERMISSION_CODE)
        {
            // An empty grantResults, as when the request is interrupted, counts as denied.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
                Toast.makeText(MainActivity.this, "SMS Permission Granted", Toast.LENGTH_SHORT).show();
            }
            else
            {
                Toast.makeText(MainActivity.this, "SMS Permission Denied", Toast.LENGTH_SHORT).show();
            }
        }
        else if (requestCode == STORAGE_PERMISSION_CODE)
        {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
                Toast.makeText(MainActivity.this, "Storage Permission Granted", Toast.LENGTH_SHORT).show();
            }
            else
            {
                Toast.makeText(MainActivity.this, "Storage Permission Denied", Toast.LENGTH_SHORT).show();
            }
            // SMS is requested after the storage answer, whatever that answer was, which continues
            // the one-at-a-time chain started in getAppPerition.
            checkPermission(Manifest.permission.SEND_SMS, SMS_PERMISSION_CODE);
        }
    }

    //on bakc presed
    @Override
    public void onBackPressed()
    {
        // super is not called, so Back neither closes the activity nor goes back in the WebView
        // history. It only replaces the page when the title equals that exact text.
        Toast.makeText(getApplicationContext(), "Back:" + web.getTitle(), Toast.LENGTH_SHORT).show();
        if(web.getTitle().equals("Página web no disponible"))
        {
            String html = "<html><body><h2>No se pudo cargar la página CS.</h2>" +
                    "<p>1. Verifica tu conexión a internet.</p>" +
                    "<p>2. Cierra y abre la aplicación.</p>" +
                    "<p>3. Si crees que es error del servidor, cambia el servidor </p>" +
                    "</body></html>";
            web.loadDataWithBaseURL("https://",html,"text/html","UTF-8", null);
        }

    }

    //create class Browser_home brquese de la web
    class Browser_home extends WebViewClient
    {
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon)
        {
            super.onPageStarted(view, url, favicon);
        }

        @Override
        public void onPageFinished(WebView view, String url)
        {
            // Copies the page title into the activity title and shows it in a toast; onBackPressed
            // reads the same WebView title.
            String pageTitle = view.getTitle();
            Toast.makeText(getBaseContext(), "finished: " + pageTitle, Toast.LENGTH_SHORT).show();
            setTitle(view.getTitle());
            super.onPageFinished(view, url);
        }
    }

    //Muestra en pantalla completa las vistas personalizadas (video)
    class MyChromeCliente extends WebChromeClient
    {
        /**
         * These fields hold the fullscreen view being shown, plus the UI flags, orientation and
         * callback needed to undo it.
         */
        private View mCustomView;
        private CustomViewCallback mCustomViewCallback;
        protected FrameLayout mFullscreenContainer;
        private int mOriginalOrientation;
        private int mOriginalSystemUiVisibility;
        @Override
        public Bitmap getDefaultVideoPoster()
        {
            if (mCustomView == null) {return null;}
            return BitmapFactory.decodeResource(getApplicationContext().getResources(),R.attr.buttonTint);
        }

        @Override
        public void onHideCustomView()
        {
            ((FrameLayout)getWindow().getDecorView()).removeView(this.mCustomView);
            // Restores the visibility flags and orientation saved in onShowCustomView and tells
            // the WebView the view is gone; this relies on mCustomViewCallback having been set
            // there.
            this.mCustomView = null;
            getWindow().getDecorView().setSystemUiVisibility(this.mOriginalSystemUiVisibility);
            setRequestedOrientation(this.mOriginalOrientation);
            this.mCustomViewCallback.onCustomViewHidden();
            this.mCustomViewCallback = null;
        }

        @Override
        public void onShowCustomView(View view, CustomViewCallback callback)
        {
            // A second show request while a view is already visible hides the current view and
            // does not show the new one.
            if (this.mCustomView != null)
            {
                onHideCustomView();
                return;
            }
            this.mCustomView = view;
            // Saved before anything changes, so onHideCustomView can put them back as they were.
            this.mOriginalSystemUiVisibility = getWindow().getDecorView().getSystemUiVisibility();
            this.mOriginalOrientation = getRequestedOrientation();
            this.mCustomViewCallback = callback;
            ((FrameLayout)getWindow().getDecorView()).addView(this.mCustomView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
            // immersive fullscreen flags
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE);
        }
    }
}
