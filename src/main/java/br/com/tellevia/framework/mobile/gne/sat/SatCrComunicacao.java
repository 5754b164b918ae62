/*
 * SatCrComunicacao is the byte transport the SAT library calls. Construction scans attached USB
 * devices; for each one with a driver it takes port 0, overwriting any port held before. It opens
 * that port at 115200 baud, 8 data bits, 1 stop bit, no parity, and starts a
 * SerialInputOutputManager on its own thread. That thread passes received chunks to onNewData,
 * which queues them in incomingData for read to drain, while write sends with a 1000 ms timeout.
 * Errors from either path reach onRunError, which closes everything and clears SatCr's open flag
 * so the next abreComunicacao builds a new link.
 */
package br.com.tellevia.framework.mobile.gne.sat;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;

import br.com.csdevices.satcare.ICommunicationDevice;
import br.com.tellevia.framework.mobile.exception.TelleviaException;
import br.com.tellevia.frameworksat.geral.Utils;

import com.hoho.android.usbserial.driver.UsbSerialDriver;
import com.hoho.android.usbserial.driver.UsbSerialPort;
import com.hoho.android.usbserial.driver.UsbSerialProber;
import com.hoho.android.usbserial.util.SerialInputOutputManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.Executors;

import org.apache.commons.lang3.ArrayUtils;

class SatCrComunicacao implements ICommunicationDevice, SerialInputOutputManager.Listener {

    private static final String INTENT_ACTION_GRANT_USB = "tellevia.com.br.darumamobilesat.GRANT_USB";
    /**
     * Audit levels for the frameworksat Utils held in UTIL, which is a different class from the
     * gne Utils.
     */
    private static final int LVL_MAIN = 2;
    private static final int LVL_FUNC = 3;

    private Utils UTIL = new Utils();
    private UsbSerialPort usbSerialPort;
    private UsbPermission usbPermission = UsbPermission.Unknown;
    private static final int WRITE_WAIT_MILLIS = 1000;
    /**
     * Guarded by its own monitor: the IO thread fills it through onNewData and read drains it.
     */
    private final List<byte[]> incomingData;
    
    private SerialInputOutputManager usbIoManager;

    public SatCrComunicacao(Context cont) {

        this.open(cont);
        incomingData = new LinkedList<>();

    }

    /**
     * If a device gives no connection and has no permission, a permission request is sent as a
     * broadcast and SecurityException is thrown, ending the scan. Any failure while opening or
     * configuring a port is logged and disconnect resets state, so construction can complete with
     * no usable port.
     */
    public void open(Context cont) throws SecurityException {

        UTIL.fnAbrirFuncao("iniciarComunicacao", LVL_MAIN, new String[] {""});

        UsbManager usbManager = (UsbManager) cont.getSystemService(Context.USB_SERVICE);
        UsbSerialProber prober = UsbSerialProber.getDefaultProber();

        for(UsbDevice device : usbManager.getDeviceList().values()){

            UsbSerialDriver driver = prober.probeDevice(device);          

            if (driver != null) { 

                usbSerialPort = driver.getPorts().get(0);
                UsbDeviceConnection connection = usbManager.openDevice(driver.getDevice());
                
                if (connection == null && usbPermission == UsbPermission.Unknown && !usbManager.hasPermission(driver.getDevice())) {
                    
                    PendingIntent usbPermissionIntent = PendingIntent.getBroadcast(cont, 0, new Intent(INTENT_ACTION_GRANT_USB), 0);
                    usbManager.requestPermission(driver.getDevice(), usbPermissionIntent);
                    throw new SecurityException("Usuário não tem permissão para acessar dispositivo");
                
                }

                try{

                    usbSerialPort.open(connection);
                    usbSerialPort.setParameters(115200, 8, 1, UsbSerialPort.PARITY_NONE);
                    usbIoManager = new SerialInputOutputManager(usbSerialPort, this);              
                    // The executor thread runs the manager's read loop until disconnect calls
                    // stop().
                    Executors.newSingleThreadExecutor().submit(usbIoManager);
                    UTIL.fnSairFuncao("iniciarComunicacao", LVL_MAIN, 1);

                } catch(Exception e) {

                    this.disconnect();
                    e.printStackTrace();
                    UTIL.fnAuditar("Erro iniciar comunicacao: " + e.getMessage(), LVL_FUNC);
                }
            }
        } 
    }

    /**
     * Each step checks for null first, so a second call only clears the SatCr flag again.
     */
    private void disconnect() {

        if (usbIoManager != null) {
            usbIoManager.stop();
        }
        usbIoManager = null;

        SatCr.removerInstanciaComunicacao();

        try {
            if (usbSerialPort != null && usbSerialPort.isOpen()) {
                usbSerialPort.close();
            }
        } catch (IOException ignored) {
        }

        usbSerialPort = null;
    }

    /**
     * Waits up to 5000 ms in total, pausing 5000/dividir ms each round, for example 100 ms for
     * dividir 50. dividir must be positive: 0 throws ArithmeticException. Each pause waits on
     * incomingData, releasing its lock, so onNewData can queue chunks during each pause.
     */
    @Override
    public byte[] read(int dividir) {
 
        try {

            long millisToWait = 5000;
            long maxMillis = millisToWait + System.currentTimeMillis();

            List<Byte> retorno  = new ArrayList<Byte>();

            // After a chunk is taken, one pause passes; if nothing new was queued during it, the
            // collected bytes are returned, so a reply ends at the first quiet pause. onNewData
            // never notifies, so each wait lasts its full pause. A dividir above 5000 gives a
            // pause of 0, and wait(0) returns only when notified.
            while (maxMillis > System.currentTimeMillis()) {
                
                synchronized (incomingData) {
       
                    if (incomingData.size() > 0) {

                        byte[] rcvArray = incomingData.remove(0);

                        for(byte b : rcvArray) {
                            retorno.add(b);
                        }

                        incomingData.wait(millisToWait / dividir);

                        if (incomingData.size() == 0) {

                            return ArrayUtils.toPrimitive(retorno.toArray(new Byte[retorno.size()] ));
                            
                        }
                    } else {
                        incomingData.wait(millisToWait / dividir);
                    }
                }
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        // timeout
        UTIL.fnAuditar("Timeout na leitura do retorno SAT", LVL_MAIN);
        return new byte[0];

    }

    @Override
    public void write(byte[] command) {

        try {
            // A failed write goes to onRunError, which disconnects; write itself does not throw.
            usbSerialPort.write(command, WRITE_WAIT_MILLIS);
        } catch (Exception e) {
            onRunError(e);
        }

    }

    @Override
    public void onNewData(byte[] data) {

        synchronized (incomingData) {
            if (data != null) {
                incomingData.add(data);
            }
        }

    }

    /**
     * Called by the IO thread and by write. When no port is held, the logged exception is swapped
     * for a TelleviaException naming the missing device; nothing is thrown to the caller.
     */
    @Override
    public void onRunError(Exception e) {

        UTIL.fnAuditar("Erro ao executar comando: " + e.getMessage(), LVL_MAIN);

        if (usbSerialPort == null) {
            e = new TelleviaException(-1, "O dispositivo SAT não foi detectado");
        } 

        e.printStackTrace();
        this.disconnect();

    }

    /**
     * Only Unknown is used in this class.
     */
    private enum UsbPermission {
        Unknown,
        Requested,
        Granted,
        Denied
    }

}
