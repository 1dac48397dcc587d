/*
 * Builds hex command frames for a BLE device and sends them through FastBle. A frame comes either
 * from a fixed table picked by an int code, or from attribute, value, duration and speed fields
 * plus a computed checksum. The resulting string goes to writeBleBluetoothData, which turns it
 * into bytes and writes it to a characteristic, and write results are only logged.
 * indicateBleBluetoothData subscribes to indications on a characteristic and raises the static
 * is50ms flag when one fixed reply arrives.
 */
package com.solnodor.typeface.util;

import android.bluetooth.BluetoothGattCharacteristic;
import android.text.TextUtils;
import android.util.Log;

import com.clj.fastble.BleManager;
import com.clj.fastble.callback.BleIndicateCallback;
import com.clj.fastble.callback.BleWriteCallback;
import com.clj.fastble.data.BleDevice;
import com.clj.fastble.exception.BleException;
import com.clj.fastble.utils.HexUtil;
import com.solnodor.common.util.LogUtil;

/*
 * 描述:蓝牙工具类
 */
public class BleCodeUtils {

    /**
     * Service and characteristic UUIDs used by every write; they are filled from the first
     * characteristic passed to writeBleBluetoothData and kept after that.
     */
    private String mUUID;
    private String charUUID;


    private StringBuilder stringBuilder;
    private StringBuilder sb;
    /**
     * Shared by every write; it only logs progress and failures, so the outcome of a write never
     * reaches the caller of writeBleBluetoothData.
     */
    private BleWriteCallback mWriteCallback = new BleWriteCallback() {
        @Override
        public void onWriteSuccess(int current, int total, byte[] justWrite) {
            LogUtil.e("DemoUser", "写入成功, 当前: " + current
                    + " 总计: " + total
                    + " 写入数据: " + HexUtil.formatHexString(justWrite, true));
        }

        @Override
        public void onWriteFailure(final BleException exception) {
            LogUtil.e("DemoUser", "写入失败, 原因: " + exception.toString());
        }
    };

    /**
     * Static, so it is shared by all instances; the indication callback sets it true when the
     * matching reply arrives, and nothing in this class clears it.
     */
    public static boolean is50ms;

    public BleCodeUtils() {
        sb = new StringBuilder();
        stringBuilder = new StringBuilder();
    }

    /**
     * Codes for getHexString(int); each one maps to one fixed frame string, and a code outside
     * 0..19 yields an empty string.
     */
    public static final int onLight100ms = 0;//亮灯100ms
    public static final int stopSpin = 1;
    public static final int onLightNever = 2;
    public static final int offLight = 3;
    public static final int leftSpin50ms = 4;
    public static final int rightSpin50ms = 5;
    public static final int leftSpinNever = 6;
    public static final int rightSpinNever = 7;
    public static final int leftSpin100ms = 8;
    public static final int rightSpin100ms = 9;
    public static final int leftSpin12700ms = 10;
    public static final int rightSpin12700ms = 11;
    public static final int leftSpinNever5500Speed = 12;
    public static final int rightSpinNever5500Speed = 13;
    public static final int leftSpin4500ms7500Speed = 14;
    public static final int rightSpin4500ms7500Speed = 15;
    public static final int leftSpinNever7500Speed = 16;
    public static final int rightSpinNever7500Speed = 17;
    public static final int leftSpin250ms = 18;
    public static final int rightSpin250ms = 19;

    /**
     * Attribute and value keys for the four-argument getHexString; matching uses equals, so the
     * case must match exactly.
     */
    public static final String LIGHT = "light";
    public static final String SPIN = "spin";
    public static final String STOP_SPIN = "stop_spin";
    public static final String LEFT_SPIN = "left_spin";
    public static final String RIGHT_SPIN = "right_spin";


    public static final String ON_LIGHT = "on_light";
    public static final String OFF_LIGHT = "off_light";

    /**
     * Pure lookup with no state; the result is meant to be passed straight to
     * writeBleBluetoothData.
     */
    public String getHexString(int type) {
        switch (type) {
            case onLight100ms:
                return "ABB08F02FF15";
            case stopSpin:
                return "ABA000FFFFB7";
            case onLightNever:
                return "ABB08FFFFF18";
            case offLight:
                return "ABB080FFFF27";
            case leftSpin50ms:
                return "ABA00101FFB4";
            case rightSpin50ms:
                return "ABA00201FFB3";


            case leftSpinNever:
                return "ABA001FFFFB6";
            case rightSpinNever:
                return "ABA002FFFFB5";

            case leftSpin100ms:
                return "ABA00102FFB3";
            case rightSpin100ms:
                return "ABA00202FFB2";
            case leftSpin12700ms:
                return "ABA001FEFFB7";
            case rightSpin12700ms:
                return "ABA002FEFFB6";

            case leftSpinNever5500Speed:
                return "ABA002FF6E46";
            case rightSpinNever5500Speed:
                return "ABA001FF6E47";

            case leftSpin4500ms7500Speed:
                return "ABA0015A96C4";
            case rightSpin4500ms7500Speed:
                return "ABA0025A96C3";


            case leftSpinNever7500Speed:
                return "ABA002FF961E";
            case rightSpinNever7500Speed:
                return "ABA001FF961F";

            case leftSpin250ms:
                return "ABA00105FFB0";
            case rightSpin250ms:
                return "ABA00205FFAF";
            default:
                return "";
        }
    }

    /**
     * Builds "AB, attr, value, timeLong high, timeLong low, speed/50" and appends a checksum byte.
     * An attr or value that matches no constant adds no byte, so the frame comes out shorter. A
     * null attr or value throws.
     */
    public String getHexString(String attr, String value, int timeLong, int speed) {
        // This local builder shadows the sb field. Fields are comma-separated so that they can be
        // split, summed and rejoined below.
        StringBuilder sb = new StringBuilder();
        sb.append("AB,");
        if (attr.equals(SPIN)) {
            sb.append("A1,");
        } else if (attr.equals(LIGHT)) {
            sb.append("B0,");
        }

        if (value.equals(STOP_SPIN)) {
            sb.append("00,");
        } else if (value.equals(LEFT_SPIN)) {
            sb.append("01,");
        } else if (value.equals(RIGHT_SPIN)) {
            sb.append("02,");
        } else if (value.equals(ON_LIGHT)) {
            sb.append("8F,");
        } else if (value.equals(OFF_LIGHT)) {
            sb.append("80,");
        }
        // timeLong becomes two big-endian bytes, zero-padded: 1000 is 3e8, giving 03,E8. Only
        // 0..65535 fits these branches.
        String timeHex = Integer.toHexString(timeLong);


        if (timeHex.length() == 4) {
            sb.append(timeHex.substring(0, 2));
            sb.append(",");
            sb.append(timeHex.substring(2, 4));
            sb.append(",");
        } else if (timeHex.length() == 3) {
            sb.append("0");
            sb.append(timeHex.substring(0, 1));
            sb.append(",");
            sb.append(timeHex.substring(1, 3));
            sb.append(",");
        } else if (timeHex.length() == 2) {
            sb.append("00");
            sb.append(",");
            sb.append(timeHex + ",");
        } else if (timeHex.length() == 1) {
            sb.append("00");
            sb.append(",");
            sb.append("0");
            sb.append(timeHex + ",");
        } else if (Integer.parseInt(timeHex) == 0) {
            sb.append("00");
            sb.append(",");
            sb.append("00");
            sb.append(",");
        }

        // Speed is sent in units of 50, truncated: 3000 gives 60, hex 3c, sent as 3C. Only a
        // quotient of 0..255 fits one byte.
        String speedHex = Integer.toHexString(speed / 50);
        if (speedHex.length() == 2) {
            sb.append(speedHex);
        } else if (speedHex.length() == 1) {
            sb.append("0");
            sb.append(speedHex);
        } else if (Integer.valueOf(speedHex) == 0) {
            sb.append("00");
        }


        // There is no trailing comma after the speed byte, so split yields exactly the byte
        // tokens. They are rejoined without commas while the checksum is accumulated.
        String[] split = sb.toString().split(",");
        sb.setLength(0);
        // Starts at zero and subtracts every byte, so the result is the negative of the byte sum;
        // the leading AB alone puts it at least 171 below zero.
        int baseNumber = 0;
        for (int i = 0; i < split.length; i++) {
            baseNumber -= Integer.parseInt(split[i], 16);//0XAB 换算成 171
            sb.append(split[i]);
        }
        // 校验位取累减结果的最后一个字节
        String hexString = Integer.toHexString(baseNumber);
        // Because the sum is always negative, toHexString gives eight two's-complement digits, and
        // the last two are the low byte. Example: spin, left_spin, 1000, 3000 gives AB A1 01 03 E8
        // 3C, with a sum of 628; -628 is fffffd8c, so the frame is ABA10103E83C8C. Adding the
        // checksum to the byte sum gives a low byte of 00.
        sb.append(hexString.substring(hexString.length() - 2));
        Log.e("BleCodeUtils", "HexString : " + sb.toString().toUpperCase());
        // Upper-cased so that the lowercase digits from toHexString match the uppercase literal
        // bytes.
        return sb.toString().toUpperCase();

    }


    /**
     * Returns silently on a null device. The characteristic is read only while charUUID is empty,
     * so it must be non-null on the first call. Later calls write to that first target even if a
     * different characteristic is passed.
     */
    public void writeBleBluetoothData(BleDevice bleDevice, BluetoothGattCharacteristic characteristic, String writeHex) {

        if (null == bleDevice) {
            return;
        }

        if (TextUtils.isEmpty(charUUID)) {
            charUUID = characteristic.getUuid().toString();
            mUUID = characteristic.getService()
                    .getUuid()
                    .toString();
        }


        // The write is asynchronous; its outcome goes to mWriteCallback, not to the caller.
        BleManager.getInstance()
                .write(bleDevice, mUUID, charUUID,
                        HexUtil.hexStringToBytes(writeHex),
                        mWriteCallback);


    }


    /**
     * Returns silently if either argument is null. Otherwise the service and characteristic UUIDs
     * come from this characteristic on every call, unlike the cached pair that writes use.
     */
    public void indicateBleBluetoothData(BleDevice bleDevice, BluetoothGattCharacteristic characteristic) {

        if (null == bleDevice || null == characteristic) {
            return;
        }

        // INDICATE
        BleManager.getInstance().indicate(bleDevice,
                characteristic.getService().getUuid()
                        .toString(),
                characteristic.getUuid().toString(),
                new BleIndicateCallback() {


                    @Override
                    public void onIndicateSuccess() {
                    }

                    @Override
                    public void onIndicateFailure(BleException exception) {
                    }


                    @Override
                    public void onCharacteristicChanged(byte[] data) {
                        // Formats the incoming bytes as lowercase hex without separators, the same
                        // form as the comparison literal; any other payload is ignored.
                        String originalValue = HexUtil.formatHexString(data, false);
                        if (!TextUtils.isEmpty(originalValue)) {
                            if (originalValue.equals("abf00102035f")) {
                                is50ms = true;
                                LogUtil.e("DemoUser", "收到数据");
                            }
                        }

                    }
                });

    }


}
