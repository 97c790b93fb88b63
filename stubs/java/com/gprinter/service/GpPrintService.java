// Stand-in for the GPrinter (Jiabo) SDK jar, a printer vendor's jar that no registry serves: the
// printer service. It drives no hardware: each printer id is a port that openPort checks and opens
// and closePort closes, state changes go out as the SDK's "action.connect.status" broadcasts, and
// the commands sent to an open port are kept (getSentCommands) instead of being printed.
package com.gprinter.service;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Base64;
import android.util.SparseArray;

import com.gprinter.aidl.GpService;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

public class GpPrintService extends Service {
    private static final String ACTION_CONNECT_STATUS = "action.connect.status";
    private static final String EXTRA_CONNECT_STATUS = "connect.status";
    private static final String EXTRA_PRINTER_ID = "printer.id";

    private static final int STATE_NONE = 0;
    private static final int STATE_CONNECTING = 2;
    private static final int STATE_CONNECTED = 3;
    private static final int STATE_VALID_PRINTER = 5;

    private static final int PORT_TYPE_BLUETOOTH = 4;

    // result codes, in the order of the SDK's GpCom.ERROR_CODE
    private static final int SUCCESS = 0;
    private static final int FAILED = 1;
    private static final int INVALID_DEVICE_PARAMETERS = 3;
    private static final int DEVICE_ALREADY_OPEN = 4;
    private static final int PORT_IS_NOT_OPEN = 10;
    private static final int INVALID_BLUETOOTH_ADDRESS = 11;

    private final SparseArray<Integer> states = new SparseArray<>();
    private final SparseArray<List<byte[]>> sent = new SparseArray<>();
    private final GpService.Stub binder = new GpService.Stub() {
        @Override
        public int openPort(int printerId, int portType, String deviceName, int portNumber) {
            synchronized (states) {
                if (status(printerId) == STATE_CONNECTED) return DEVICE_ALREADY_OPEN;
                if (portType == PORT_TYPE_BLUETOOTH && !BluetoothAdapter.checkBluetoothAddress(deviceName)) {
                    return INVALID_BLUETOOTH_ADDRESS;
                }
                if (TextUtils.isEmpty(deviceName)) return INVALID_DEVICE_PARAMETERS;
                setState(printerId, STATE_CONNECTING);
                setState(printerId, STATE_CONNECTED);
            }
            // the port answered: report it as a usable printer, as the SDK does after its status query
            broadcast(printerId, STATE_VALID_PRINTER);
            return SUCCESS;
        }

        @Override
        public void closePort(int printerId) {
            synchronized (states) {
                if (status(printerId) != STATE_NONE) setState(printerId, STATE_NONE);
            }
        }

        @Override
        public int getPrinterConnectStatus(int printerId) {
            synchronized (states) {
                return status(printerId);
            }
        }

        @Override
        public int printeTestPage(int printerId) {
            return send(printerId, "SELFTEST\r\n".getBytes(Charset.forName("US-ASCII")));
        }

        @Override
        public int sendLabelCommand(int printerId, String b64) {
            byte[] bytes;
            try {
                bytes = Base64.decode(b64, Base64.DEFAULT);
            } catch (IllegalArgumentException | NullPointerException e) {
                return FAILED;
            }
            return send(printerId, bytes);
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    /** The commands sent to this printer id while its port was open, oldest first. */
    public List<byte[]> getSentCommands(int printerId) {
        synchronized (states) {
            List<byte[]> list = sent.get(printerId);
            return list == null ? new ArrayList<byte[]>() : new ArrayList<>(list);
        }
    }

    private int status(int printerId) {
        return states.get(printerId, STATE_NONE);
    }

    private void setState(int printerId, int state) {
        states.put(printerId, state);
        broadcast(printerId, state);
    }

    private int send(int printerId, byte[] bytes) {
        synchronized (states) {
            if (status(printerId) != STATE_CONNECTED) return PORT_IS_NOT_OPEN;
            List<byte[]> list = sent.get(printerId);
            if (list == null) sent.put(printerId, list = new ArrayList<>());
            list.add(bytes);
            return SUCCESS;
        }
    }

    private void broadcast(int printerId, int state) {
        sendBroadcast(new Intent(ACTION_CONNECT_STATUS)
                .putExtra(EXTRA_CONNECT_STATUS, state)
                .putExtra(EXTRA_PRINTER_ID, printerId)
                .setPackage(getPackageName()));
    }
}
