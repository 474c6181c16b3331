package com.example.testmyappv10;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.widget.Toast;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Set;
import java.util.UUID;

/**
 * Holds a single printer connection. The expected order is findBT, then openBT returning 1, then
 * the print methods, then closeBT.
 */
public class Cl_Imprimir {
    String name="";
    String Empresa_name="Empresa OS" ;//NOMBRE DE LA EMPRESA
    String Telefono="000-000-0000";//TELEFONO DONDE SE PUEDE CONTACTAR A LA EMPRESA
    String Direc="No definido";//DIRECCION DE LA EMPRESA
    public String DtDiveces="";//VARIABLE CON LOS NOMBRES DE LOS DISPOSITIVOS BLUETOOTH EMPAREJADOS SEPARADOS POR COMA
    public String ConectTo="";///VARIABLE EDITABLE PARA ESTABLECER EL NOMBRE DEL DISPOSITIVO A CONECTAR (VACIO PARA BUSCAR LAS IMPRESORAS CONOCIDAS EN findBT)
    int s=0;
    public String tamLetra="M";//S:PEQUE;M:MEDIANO;L:GRANDE
    public String line="--------------------------------";
    Thread workerThread;
    byte[] readBuffer;

    int readBufferPosition;
    volatile boolean stopWorker;
    BluetoothAdapter mBluetoothAdapter;
    BluetoothSocket mmSocket;
    BluetoothDevice mmDevice;
    InputStream mmInputStream;
    String clie_tel="";
    String clie_dir="";
    String clie_id="";
    String clie_cod="";
    String clie_ced="";

    //esta funcion sirve para buscar los disposotivos bluetooth
    public void findBT(Context cont) {

        try {
            mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            if(mBluetoothAdapter == null) {
                Toast.makeText(cont, "no hay blotooth disponible", Toast.LENGTH_SHORT).show();
            }

            if(!mBluetoothAdapter.isEnabled()) {
                Intent enableBluetooth = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                enableBluetooth.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                cont.startActivity(enableBluetooth);
            }

            Set<BluetoothDevice> pairedDevices = mBluetoothAdapter.getBondedDevices();
            if(pairedDevices.size() > 0) {
                for (BluetoothDevice device : pairedDevices) {

                    name=device.getName().toString();
                    // Names are appended and each ends with a comma. DtDiveces is not cleared
                    // here, so every call adds the whole list again.
                    DtDiveces=DtDiveces+device.getName().toString()+",";
                  // With ConectTo empty, any paired device with one of the four listed names is
                  // taken. If several match, the last one in the set order wins. If none match,
                  // mmDevice keeps its previous value.
                  if(ConectTo.equals("")) {
                      if (device.getName().equals("BlueTooth Printer")) {
                          mmDevice = device;
                      }
                      if (device.getName().equals("ZEBRA MZ-220")) {
                          mmDevice = device;
                      }
                      if (device.getName().equals("MTP-II")) {
                          mmDevice = device;
                      }
                      if (device.getName().equals("PC900")) {
                          mmDevice = device;
                      }
                  }else{
                      if (device.getName().equals(ConectTo)) {
                          mmDevice = device;
                      }
                  }}

            }
            // name holds the last device iterated, which is not necessarily mmDevice.
            Toast.makeText(cont, "blutooth Conectado con "+name, Toast.LENGTH_SHORT).show();
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }
    OutputStream print;
    // esta funcion sirve para abrir la conexion; retorna 1 si todo sale bien, 0 si hay un error (por ejemplo si mmDevice es null)
    public int openBT(Context cont) throws IOException {int cone=0;
        try {

            UUID uuid = UUID.fromString("00001101-0000-1000-8000-00805f9b34fb"); //Standard SerialPortService ID
            // If mmDevice is null, or the connection fails, the exception is caught, the socket
            // is closed and 0 is returned.
            mmSocket = mmDevice.createRfcommSocketToServiceRecord(uuid);
            // connect() blocks until the link is made or fails.
            mmSocket.connect();
            print = mmSocket.getOutputStream();
            mmInputStream = mmSocket.getInputStream();
            cone=1;
            // The reader starts only once both streams have been obtained.
            beginListenForData();

        } catch (Exception ex) {
           ex.printStackTrace();
           if (mmSocket != null) { try { mmSocket.close(); } catch (IOException e) {} }
        }
        return cone;
    }
// imprime un texto de prueba para comprobar la conexion
    public void test_imprimir() throws IOException {
        try{
            center_title("Empresa Demo");
            centrar_normal("Tel:000-000-000");
            centrar_normal("Ha conectado exitosamente");
            texto_norm(line);
        }catch (Exception err){throw err;}
    }
    // esta funcion sirve para escrivir texto normal M,S,L la especificamos en la vaiable tamletra
    public void texto_norm(String texto) throws IOException {
        try{ byte[] format = { 27, 33, 0 };
            String msg=texto;
            byte[] arrey = { 27, 33, 0 };
            int entro=0;
            // The mode byte comes from tamLetra: M gives 0x10, S gives 0x01, L gives 0x16. Any
            // other value falls back to the S byte.
            if ("M".equals(tamLetra)) {
                format[2] = ((byte)(arrey[2] | 0x10));
                entro=1;
            }
            if ("S".equals(tamLetra)) {
                format[2] = ((byte)(arrey[2] | 0x01));
                entro=1;
            }
            if ("L".equals(tamLetra)) {
                format[2] = ((byte)(arrey[2] | 0x16));
                entro=1;
            }
            if(entro==0){
                format[2] = ((byte)(arrey[2] | 0x01));
            }
            print.write(format);
            // getBytes() uses the platform default charset, so non-ASCII text depends on it. If
            // print is null or the write fails, the error goes on to the caller.
            print.write(msg.getBytes(), 0, msg.getBytes().length);
            print.write("\n".getBytes());
        }catch (Exception err){throw err;}
    }
    //esta funcion imprime un salto de linea
    public void Salto() throws IOException {
        try{byte[] format = { 27, 33, 0 };
            String msg="";
            byte[] arrey = { 27, 33, 0 };
            // Each assignment ORs a constant into arrey[2], which is always 0, so only the last
            // assignment decides the mode byte; the byte sent here is 0x02.
            format[2] = ((byte)(arrey[2] | 0x08));
            format[2] = ((byte)(arrey[2] | 0x02));
            format[2] = ((byte)(arrey[2] | 0x20));
            format[2] = ((byte)(arrey[2] | 0x02));
            print.write(format);
            print.write(msg.getBytes(), 0, msg.getBytes().length);
            print.write("\n".getBytes());
            }catch (Exception err){throw err;}
    }
    //esta funcion imprime un salto de linea
    public void Enter() throws IOException {
        try{
            byte[] format = { 27, 33, 0 };
            String msg="";
            byte[] arrey = { 27, 33, 0 };
            // As in Salto, only the last assignment counts, so the mode byte sent is 0x02.
            format[2] = ((byte)(arrey[2] | 0x08));
            format[2] = ((byte)(arrey[2] | 0x10));
            format[2] = ((byte)(arrey[2] | 0x20));
            format[2] = ((byte)(arrey[2] | 0x02));
            print.write(format);
            print.write(msg.getBytes(), 0, msg.getBytes().length);
            print.write("\n".getBytes());
        }catch (Exception err){throw err;}
    }

    //esta funcion sirve para escrivir un texto en el centro utilizando el tamaño normal de la letra
    public void centrar_normal(String texto) throws IOException {
        try{
            byte[] format = { 27, 33, 0 };
            String esp=get_space(32,texto);
            String msg=esp+texto+esp;
            byte[] arrey = { 27, 33, 0 };
            // Only the last assignment counts, so the mode byte sent is 0x02. Centering uses a
            // width of 32, the same as the length of line.
            format[2] = ((byte)(arrey[2] | 0x05));
            format[2] = ((byte)(arrey[2] | 0x02));
            format[2] = ((byte)(arrey[2] | 0x02));
            print.write(format);
            print.write(msg.getBytes(), 0, msg.getBytes().length);
            print.write("\n".getBytes());
        }catch (Exception err){throw err;}
    }
    //esta funcion sirve peara escrivir un texto centrado en tamaño mediano
    public void center_title(String texto) throws IOException {
        try{
            byte[] format = { 27, 33, 0 };
            String esp=get_space(16,texto);
            String msg=esp+texto+esp;
            byte[] arrey = { 27, 33, 0 };
            // Only the last assignment counts, so the mode byte sent is 0x20. Centering uses a
            // width of 16 instead of 32.
            format[2] = ((byte)(arrey[2] | 0x08));
            format[2] = ((byte)(arrey[2] | 0x10));
            format[2] = ((byte)(arrey[2] | 0x20));
            print.write(format);
            print.write(msg.getBytes(), 0, msg.getBytes().length);
            print.write("\n".getBytes());
        }catch (Exception err){throw err;}
    }
//esta funcion sirve para escrivir un texto utilizando el tamaño grande de la letra
    public void Big(String texto) throws IOException {
        try{
            byte[] format = { 27, 33, 0 };
            String msg=texto;
            byte[] arrey = { 27, 33, 0 };
            format[2] = ((byte)(arrey[2] | 0x08));
            format[2] = ((byte)(arrey[2] | 0x10));
            format[2] = ((byte)(arrey[2] | 0x20));
            print.write(format);
            print.write(msg.getBytes(), 0, msg.getBytes().length);
            print.write("\n".getBytes());
        }catch (Exception err){
            throw err;
        }
    }
// devuelve los espacios necesarios para centrar un texto en un ancho de max caracteres
    private String get_space(int max, String tx) {
        String cad="";
        int tcad=tx.length();
        if(tcad<max) {
            int res=max-tcad;
             res=res/2;

            if(res>=1){
                for(int i=0;i<res;i++){
                    cad+=" ";
                }
            }
        }
        return cad;
    }
//lee en un hilo aparte los datos que llegan de la impresora
    public void beginListenForData() {
        try {
            // new Handler() binds to the Looper of the calling thread. A thread without a Looper
            // throws here, and the reader is then never started.
            final Handler handler = new Handler();

            final byte delimiter = 10; //This is the ASCII code for a newline character

           stopWorker = false;
            readBufferPosition = 0;
            readBuffer = new byte[1024];

            workerThread = new Thread(new Runnable() {
                public void run() {

                    while (!Thread.currentThread().isInterrupted() && !stopWorker) {

                        try {

                            // available() does not block, so this loop keeps polling until
                            // stopWorker is set, by closeBT or by an IOException.
                            int bytesAvailable = mmInputStream.available();

                            if (bytesAvailable > 0) {

                                byte[] packetBytes = new byte[bytesAvailable];
                                mmInputStream.read(packetBytes);

                                for (int i = 0; i < bytesAvailable; i++) {

                                    byte b = packetBytes[i];
                                    if (b == delimiter) {

                                        byte[] encodedBytes = new byte[readBufferPosition];
                                        System.arraycopy(readBuffer, 0, encodedBytes, 0, encodedBytes.length);
                                        final String data = new String(encodedBytes, "US-ASCII");
                                        readBufferPosition = 0;

                                        handler.post(new Runnable() {
                                            public void run() {
                                            }
                                        });

                                    }
                                    else {
                                        // A line is collected here until a newline byte arrives,
                                        // so no single line may exceed the 1024 bytes of
                                        // readBuffer.
                                        readBuffer[readBufferPosition++] = b;
                                    }
                                }
                            }

                        }
                        catch (IOException ex) {
                            stopWorker = true;
                        }

                    }
                }
            });

            workerThread.start();

        }catch(Exception ex){
            ex.printStackTrace();

        }
    }
    //esta funcion es la que se encarga de mandar los datos a la impresora
    public void sendData(String texto) throws IOException {
        try {
            print.write(texto.getBytes());
        }catch (Exception err){
        err.printStackTrace();
        throw err;
        }

    }

    // esta funcion esta serrando la cinecion Bluetooth
    public void closeBT() throws IOException {
        try {
            // The flag is set first so the reader loop can end. Each close runs even if the one
            // before it throws.
            stopWorker = true;
            try { print.close(); } finally {
            try { mmInputStream.close(); } finally { mmSocket.close(); } }
            s=0;
            } catch ( Exception ex) {
            ex.printStackTrace();}
    }
    public void Print_reci(String cli, String cuota, String pago_echo, String fecha, String Cobrador,String sa_b) throws IOException {
        // A failed write ends the receipt early and the error goes on to the caller.
        try {
            // clie_ced, clie_tel and clie_dir are printed with whatever values they hold after
            // this call.
            get_clientes_dt(cli);
            center_title(Empresa_name);
            centrar_normal("Tel:"+Telefono);
            centrar_normal(Direc);
            print.write("\n".getBytes());
            center_title("Recibo de pago");
            texto_norm(line);
            print.write("\n".getBytes());
            texto_norm("Fecha "+fecha);
            texto_norm("Dispositivo: Telefono01");//aqui van las tecnicas que permitan conocer el dispositivo que esta sieno usado
            texto_norm("               Clave:0001144");//aqui la clave del a transaccion
            texto_norm("                   No:0012");//aqui a transaccion#
            texto_norm("Cliente:"+cli);
            texto_norm("Cedula: "+clie_ced);
            texto_norm("Tel: "+clie_tel);
            texto_norm("Dir: "+clie_dir);
            texto_norm(line);
            center_title("Cobrado");
            center_title(cuota);
            texto_norm(line);
            texto_norm("Cuota Num: "+pago_echo);
            texto_norm(sa_b);//aqui impreme si se adelanto o actraso
            texto_norm("Proximo Pago: 00-00-0000");//aquimuestro cual la proxima fecha do pago presente
            print.write("\n".getBytes());
            print.write("\n".getBytes());
            texto_norm(line);
            centrar_normal("..Recibido por..");/// la imprecion del recibio por es con la firma del cliente
            print.write("\n".getBytes());
            center_title("..Asistido por..");
            centrar_normal(Cobrador);
            print.write("\n".getBytes());
            print.write("\n".getBytes());
            print.write("\n".getBytes());
        } catch ( Exception ex) {throw ex;}
    }

    private void get_clientes_dt(String clie) {

    }
}
