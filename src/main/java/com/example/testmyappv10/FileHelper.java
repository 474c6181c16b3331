/*
 * Keeps one server URL in servidor.txt inside the app's private files folder. leerURL reads the
 * whole file as UTF-8 and trims it, giving null when the file is missing, blank or unreadable;
 * guardarURL replaces the file's contents, so only the last saved URL survives, and a write
 * failure is only printed.
 */
package com.example.testmyappv10;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

//Guarda la URL del servidor en un archivo privado de la app
public class FileHelper
{
    static final String ARCHIVO = "servidor.txt";

    //devuelve la URL guardada o null si no hay ninguna
    static String leerURL(Context contexto)
    {
        File archivo = new File(contexto.getFilesDir(), ARCHIVO);
        if (!archivo.exists())
        {
            return null;
        }
        try (FileInputStream entrada = new FileInputStream(archivo))
        {
            byte[] datos = new byte[(int) archivo.length()];
            int leidos = entrada.read(datos);
            // read returns -1 at end of file, and Math.max turns that into an empty string.
            String url = new String(datos, 0, Math.max(leidos, 0), StandardCharsets.UTF_8).trim();
            return url.isEmpty() ? null : url;
        }
        catch (IOException ex)
        {
            return null;
        }
    }

    static void guardarURL(Context contexto, String url)
    {
        try (FileOutputStream salida = contexto.openFileOutput(ARCHIVO, Context.MODE_PRIVATE))
        {
            salida.write(url.getBytes(StandardCharsets.UTF_8));
        }
        catch (IOException ex)
        {
            ex.printStackTrace();
        }
    }
}
