package com.solnodor.typeface.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The gimbal frame "AB attr value timeHi timeLo speed/50 checksum", where the checksum is
 * the byte that makes all seven bytes sum to 0 mod 256. Expected frames are worked out by hand.
 */
@RunWith(RobolectricTestRunner.class)
public class BleCodeUtilsTest {

    private final BleCodeUtils utils = new BleCodeUtils();

    @Test
    public void framesTimeAsTwoBytesAndEndsInChecksum() {
        // 5 = 0x5 -> 00 05; 100/50 = 02; AB+A1+01+00+05+02 = 340 = 0x154, 0x100-0x54 = AC
        assertEquals("ABA101000502AC", utils.getHexString(BleCodeUtils.SPIN, BleCodeUtils.LEFT_SPIN, 5, 100));
        // 200 = 0xC8 -> 00 C8; 520/50 = 10 = 0A; sum 544 = 0x220, 0x100-0x20 = E0
        assertEquals("ABA10200C80AE0", utils.getHexString(BleCodeUtils.SPIN, BleCodeUtils.RIGHT_SPIN, 200, 520));
        // 1000 = 0x3E8 -> 03 E8; 0/50 = 00; sum 567 = 0x237, 0x100-0x37 = C9
        assertEquals("ABA10003E800C9", utils.getHexString(BleCodeUtils.SPIN, BleCodeUtils.STOP_SPIN, 1000, 0));
        // 7500 = 0x1D4C -> 1D 4C; 12750/50 = 255 = FF; AB+B0+8F+1D+4C+FF = 850 = 0x352, 0x100-0x52 = AE
        assertEquals("ABB08F1D4CFFAE", utils.getHexString(BleCodeUtils.LIGHT, BleCodeUtils.ON_LIGHT, 7500, 12750));
    }

    @Test
    public void leftSpinNeverAtSpeedFramesShareTheirDirection() {
        assertEquals("ABA002FF6E46", utils.getHexString(BleCodeUtils.leftSpinNever5500Speed));
        // 7500/50 = 150 = 96; AB+A0+02+FF+96 = 738 = 0x2E2, 0x100-0xE2 = 1E
        assertEquals("ABA002FF961E", utils.getHexString(BleCodeUtils.leftSpinNever7500Speed));
    }
}
