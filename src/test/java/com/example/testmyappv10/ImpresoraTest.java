package com.example.testmyappv10;

import static com.example.testmyappv10.MainActivityTest.iniciar;
import static com.example.testmyappv10.MainActivityTest.navegar;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Looper;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ImpresoraTest
{
    static final String ESC = "\u001b!";
    static final String TICKET = "Titulo_Recibo]Normal_Linea%201]Line_]NormalC_Gracias";
    static final String IMPRESO = ESC + "\u0020     Recibo     \n" + ESC + "\u0010Linea 1\n"
            + ESC + "\u0002--------------------------------\n" + ESC + "\u0002            Gracias            \n";

    Context contexto = RuntimeEnvironment.getApplication();
    InputStream salida;
    Cl_Imprimir abierta;

    // pairs the named printers; what any of them receives arrives in salida (the shadow shares one socket)
    void emparejar(String... nombres) throws Exception
    {
        Set<BluetoothDevice> emparejados = new HashSet<>();
        for (String nombre : nombres)
        {
            BluetoothDevice impresora = ShadowBluetoothDevice.newInstance("00:11:22:33:44:0" + emparejados.size());
            shadowOf(impresora).setName(nombre);
            emparejados.add(impresora);
        }
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(emparejados);
        salida = shadowOf(emparejados.iterator().next().createRfcommSocketToServiceRecord(UUID.randomUUID())).getOutputStreamSink();
    }

    String leer() throws Exception
    {
        byte[] bytes = new byte[salida.available()];
        salida.read(bytes);
        return new String(bytes, StandardCharsets.ISO_8859_1);
    }

    MainActivity actividad()
    {
        MainActivity actividad = iniciar();
        abierta = actividad.printer;
        return actividad;
    }

    Cl_Imprimir conectar(String nombre) throws Exception
    {
        abierta = new Cl_Imprimir();
        abierta.ConectTo = nombre;
        abierta.findBT(contexto);
        assertEquals(1, abierta.openBT(contexto));
        return abierta;
    }

    @After
    public void cerrar() throws Exception
    {
        if (abierta != null && abierta.print != null) abierta.closeBT();
    }

    @Test
    public void savePrinterConectaConElNombre() throws Exception
    {
        emparejar("PT-210");
        MainActivity actividad = actividad();
        navegar(actividad, "http://servidor.local/v?&Block&SavePrinter&Otra");
        assertEquals("No se pudo conectar, elegir un dispositivo", ShadowToast.getTextOfLatestToast());
        assertEquals("", leer());

        navegar(actividad, "http://servidor.local/v?&Block&SavePrinter&PT-210");
        assertTrue(ShadowToast.showedToast("Conectado exitosamente"));
        assertEquals(ESC + "\u0010Conectado con Impresora\n" + ESC + "\u0002\n", leer());
    }

    @Test
    public void conectarPrinterAlimentaUnaLineaOMuestraLaLista() throws Exception
    {
        emparejar("PT-210");
        MainActivity actividad = actividad();
        navegar(actividad, "http://servidor.local/v?&Block&ConectarPrinter&Otra");
        assertEquals("javascript:show_dis(\"PT-210,\")", shadowOf(actividad.web).getLastLoadedUrl());
        // a real WebView stays on its page through a javascript: call; the shadow does not
        shadowOf(actividad.web).pushEntryToHistory(MainActivityTest.SET);

        navegar(actividad, "http://servidor.local/v?&Block&ConectarPrinter&PT-210");
        assertEquals(ESC + "\u0010\n" + ESC + "\u0002\n", leer());
        assertEquals("Si", actividad.printerSta);
    }

    @Test
    public void conectarPrinterAutoEnSegundoPlano() throws Exception
    {
        emparejar("PT-210");
        MainActivity actividad = actividad();
        int toasts = ShadowToast.shownToastCount();
        navegar(actividad, "http://servidor.local/v?&Block&ConectarPrinter_auto&Otra");
        for (int i = 0; i < 100 && ShadowToast.shownToastCount() == toasts; i++)
        {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals("No se pudo conectar automaticamente con un printer.", ShadowToast.getTextOfLatestToast());

        navegar(actividad, "http://servidor.local/v?&Block&ConectarPrinter_auto&PT-210");
        for (int i = 0; i < 100 && !actividad.printerSta.equals("Si"); i++) Thread.sleep(20);
        assertEquals("Si", actividad.printerSta);
    }

    @Test
    public void mostrarListaDaLosNombresYConectaUnaConocida() throws Exception
    {
        emparejar("Otra", "MTP-II");
        MainActivity actividad = actividad();
        assertTrue(navegar(actividad, "http://servidor.local/v?&Block&MostrarLista"));
        String lista = shadowOf(actividad.web).getLastLoadedUrl();
        assertTrue(lista, lista.equals("javascript:show_dis(\"Otra,MTP-II,\")") || lista.equals("javascript:show_dis(\"MTP-II,Otra,\")"));
        assertEquals("MTP-II", actividad.printer.mmDevice.getName());
        assertTrue(leer().contains("Conectado con Impresora"));
    }

    @Test
    public void printRcvConectaSiHaceFaltaEImprime() throws Exception
    {
        emparejar("PT-210");
        MainActivity actividad = actividad();
        navegar(actividad, "http://servidor.local/v?&Block&PrintRcv&" + TICKET + "&X&PT-210");
        assertEquals(IMPRESO, leer());

        navegar(actividad, "http://servidor.local/v?&Block&PrintRcv&" + TICKET);
        assertEquals(IMPRESO, leer());
    }

    @Test
    public void llamadasDeLaImpresora() throws Exception
    {
        emparejar("PT-210");
        Cl_Imprimir impresora = conectar("PT-210");
        impresora.test_imprimir();
        assertEquals(ESC + "\u0020  Empresa Demo  \n" + ESC + "\u0002        Tel:000-000-000        \n"
                + ESC + "\u0002   Ha conectado exitosamente   \n" + ESC + "\u0010" + impresora.line + "\n", leer());

        impresora.Print_reci("Juan", "RD$500", "3", "01-12-2026", "Pedro", "Al dia");
        String recibo = leer();
        for (String parte : new String[] { "Empresa OS", "Recibo de pago", "Fecha 01-12-2026", "Cliente:Juan", "RD$500", "Cuota Num: 3", "Al dia", "Pedro" })
            assertTrue(parte, recibo.contains(parte));
        assertTrue(recibo.matches("(?s).*Pedro +\n\n\n\n"));

        impresora.sendData("texto crudo");
        assertEquals("texto crudo", leer());

        impresora.closeBT();
        impresora.workerThread.join(2000);
        assertFalse(impresora.workerThread.isAlive());
    }

    @Test
    public void textoNormSegunElTamano() throws Exception
    {
        emparejar("PT-210");
        Cl_Imprimir impresora = conectar("PT-210");
        String[][] casos = { { "M", "\u0010" }, { "S", "\u0001" }, { "L", "\u0016" }, { "X", "\u0001" } };
        for (String[] caso : casos)
        {
            impresora.tamLetra = caso[0];
            impresora.texto_norm("a");
            assertEquals(ESC + caso[1] + "a\n", leer());
        }
    }

    @Test
    public void centradoNoRellenaTextosLargos() throws Exception
    {
        emparejar("PT-210");
        Cl_Imprimir impresora = conectar("PT-210");
        impresora.center_title("Mas de dieciseis letras");
        impresora.centrar_normal("Un texto de mas de treinta y dos letras");
        assertEquals(ESC + "\u0020Mas de dieciseis letras\n" + ESC + "\u0002Un texto de mas de treinta y dos letras\n", leer());
    }

    @Test
    public void findBTEligeConocidaONombradaYOpenBTSinDispositivo() throws Exception
    {
        emparejar("Otra", "PC900");
        Cl_Imprimir impresora = new Cl_Imprimir();
        impresora.findBT(contexto);
        assertEquals("PC900", impresora.mmDevice.getName());
        impresora.ConectTo = "Otra";
        impresora.findBT(contexto);
        assertEquals("Otra", impresora.mmDevice.getName());

        emparejar("Otra");
        Cl_Imprimir sinConocida = new Cl_Imprimir();
        sinConocida.findBT(contexto);
        assertNull(sinConocida.mmDevice);
        assertEquals(0, sinConocida.openBT(contexto));
    }
}
