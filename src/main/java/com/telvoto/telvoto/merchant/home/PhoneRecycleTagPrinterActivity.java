/*
 * Shows a phone-recycling tag built from a pipe-separated intent extra and prints it as a label
 * through a bound print service. onCreate lays out the tag text and QR code, then binds the
 * service. The connection callback stores the service interface and refreshes the printer status,
 * and onDestroy unbinds it. The print button checks the connection first; only then does it render
 * the on-screen tag view to a bitmap, wrap it in label commands and send them Base64-encoded to
 * the service. Tapping the printer name opens the Bluetooth device list, and returning from it
 * triggers another status check.
 */
package com.telvoto.telvoto.merchant.home;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Base64;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.EncodeHintType;
import com.gprinter.aidl.GpService;
import com.gprinter.command.EscCommand;
import com.gprinter.command.LabelCommand;
import com.gprinter.service.GpPrintService;
import com.telvoto.telvoto.merchant.R;
import com.telvoto.telvoto.merchant.base.NavigationBarActivity;
import com.telvoto.telvoto.merchant.base.PrinterNameProvider;
import com.telvoto.telvoto.merchant.engin.bluetoothprinter.BluetoothListActivity;
import com.telvoto.telvoto.merchant.util.tool.DateTimeUtils;
import com.telvoto.telvoto.merchant.util.tool.ImageUtils;

import java.util.Vector;

import net.glxn.qrgen.android.QRCode;

import org.apache.commons.lang.ArrayUtils;

public class PhoneRecycleTagPrinterActivity extends NavigationBarActivity {

    private GpService printService;
    /**
     * Created with the activity, so the same instance is used to bind in onCreate and to unbind in
     * onDestroy.
     */
    private PrinterServiceConnection printerConnection = new PrinterServiceConnection();
    TextView statusText;
    TextView printerNameText;
    ImageView qrCodeImage;

    private void createRootLayout() {
        statusText = (TextView) findViewById(R.id.txt_statue);
        printerNameText = (TextView) findViewById(R.id.txt_printer);
        qrCodeImage = (ImageView) findViewById(R.id.img_qrCode);
        this.showTagInfo();

    }

    private void showTagInfo() {
        // The code reads four fields from PRINT_TAGS in order: brand and model, merchant number,
        // IMEI, and the QR content. For example, A|B|C|D shows A as the model and encodes D.
        String info = getIntent().getStringExtra("PRINT_TAGS");
        if (TextUtils.isEmpty(info)) {
            Toast.makeText(getActivity(), "回收信息缺失！", Toast.LENGTH_SHORT).show();
            finish();
        } else {
            // The pipe is escaped because split takes a regular expression.
            String[] tags = info.split("\\|");
            TextView phoneModelText = (TextView) findViewById(R.id.txt_phoneModel);
            TextView merchantText = (TextView) findViewById(R.id.txt_merchant);
            TextView imeiText = (TextView) findViewById(R.id.txt_imei);
            TextView timeText = (TextView) findViewById(R.id.txt_time);

            phoneModelText.setText("品牌型号:" + tags[0]);
            merchantText.setText("商家编号:" + tags[1]);
            imeiText.setText("imei:" + tags[2]);
            timeText.setText("time:" + DateTimeUtils.getCurrentTime());

            // The QR image is 200 by 200 pixels with a margin of one module, and it encodes the
            // fourth field as UTF-8.
            Bitmap qrCode = QRCode.from(tags[3])
                    .withSize(200, 200)
                    .withCharset("utf-8")
                    .withHint(EncodeHintType.MARGIN, 1)
                    .bitmap();

            qrCodeImage.setImageBitmap(qrCode);
        }
    }

    private void printTagLabel() {
        LabelCommand tsc = new LabelCommand();
        tsc.addSize(50, 30); // 设置标签尺寸，按照实际尺寸设置

        tsc.addDirection(LabelCommand.DIRECTION.BACKWARD, LabelCommand.MIRROR.NORMAL); // 设置打印方向

        tsc.addReference(0, 0);// 设置原点坐标

        tsc.addTear(EscCommand.ENABLE.ON); // 撕纸模式开启

        tsc.addCls();// 清除打印缓冲区

        // The label is a snapshot of the on-screen layout_test view, so it prints whatever that
        // view currently shows, including the QR code set in showTagInfo.
        Bitmap rawImg = ImageUtils.createBitmapFromView(findViewById(R.id.layout_test));

        Matrix matrix = new Matrix();
        // Each axis is scaled separately to a fixed 360 by 195 bitmap. For example, a 720 by 390
        // capture is halved on both axes, while a capture with another aspect ratio is stretched
        // to fit.
        matrix.postScale(360f / rawImg.getWidth(), 195f / rawImg.getHeight()); //长和宽放大缩小的比例
        Bitmap resizeImg = Bitmap.createBitmap(rawImg, 0, 0, rawImg.getWidth(), rawImg.getHeight(), matrix, true);

        // The image is placed at x 12, y 20, and the width argument is the scaled bitmap's width
        // of about 360.
        tsc.addBitmap(12,
                20,
                LabelCommand.BITMAP_MODE.OVERWRITE,
                resizeImg.getWidth(),
                resizeImg);

        tsc.addPrint(1, 1); // 打印标签

        tsc.addSound(2, 100); // 打印标签后 蜂鸣器响

        Vector<Byte> command = tsc.getCommand(); // 获取发送的标签命令

        // The service call takes a string, so the Byte vector is unboxed to a byte array and
        // Base64-encoded.
        String cmds = Base64.encodeToString(ArrayUtils.toPrimitive(command.toArray(new Byte[command.size()])), Base64.DEFAULT);

        int rel = 0;
        try {
            // Only a return of 0 is reported to the user; other return codes and a RemoteException
            // show no message.
            rel = printService.sendLabelCommand(0, cmds);
            if (rel == 0) {
                Toast.makeText(getActivity(), "已向打印机发送指令，正在打印", Toast.LENGTH_SHORT).show();
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    private boolean checkPrinterConnected() {
        boolean connected;
        try {
            // 打印服务未绑定时视为未连接
            connected = printService != null && printService.getPrinterConnectStatus(0) == 3;
            if (connected) {
                statusText.setText("已经连接打印设备，可打印此标签");
                printerNameText.setText(PrinterNameProvider.INSTANCE.getPrinterName());
            } else {
                statusText.setText("未连接打印设备，请打开蓝牙，连接打印机");
                printerNameText.setText("");
            }
        } catch (RemoteException e) {
            e.printStackTrace();
            connected = false;
        }

        return connected;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Rechecks after any returning activity, including the Bluetooth list, so the status
        // reflects a printer picked there.
        checkPrinterConnected();
    }

    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.txt_printer:
                startActivityForResult(new Intent(this, BluetoothListActivity.class), 0);
                break;
            case R.id.btn_print:
                if (this.checkPrinterConnected()) {
                    this.printTagLabel();
                } else {
                    Toast.makeText(getActivity(), "打印机未连接或异常断开！", Toast.LENGTH_SHORT).show();
                }
                break;
            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_phonerecycle_tag_printer);
        createRootLayout();
        setTitle("打印标签");
        bindService(new Intent(this, GpPrintService.class),
                printerConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unbindService(printerConnection);
    }

    class PrinterServiceConnection implements ServiceConnection {

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // Until this runs, printService is null, which checkPrinterConnected treats as not
            // connected.
            printService = GpService.Stub.asInterface(iBinder);
            checkPrinterConnected();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Cleared so later checks report the printer as not connected instead of calling a
            // disconnected binder.
            printService = null;
        }
    }
}
