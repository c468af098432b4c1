package net.obriro.android.coupons;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;

/**
 * Punch codes as a business's code printer makes them for CBPunchingService (AES-CBC under the
 * app's key, a JSON of "iv" and "value", in Base64), and the camera frames that show one.
 */
final class PunchCodes {

    /** CBPunchingService.AES_KEY, as in the first commit. */
    private static final byte[] AES_KEY = new byte[32];

    private PunchCodes() {}

    /** A code for count punches of a punchcard. */
    static String punches(String punchcardId, String code, int count) throws Exception {
        return encode(new JSONObject().put("punchcards", new org.json.JSONArray().put(
                new JSONObject().put("punchcard_id", punchcardId).put("code", code).put("count", count))).toString());
    }

    private static String encode(String plaintext) throws Exception {
        final byte[] iv = new byte[16];
        new SecureRandom().nextBytes(iv);
        final Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(AES_KEY, "AES"), new IvParameterSpec(iv));
        final StringBuilder hex = new StringBuilder();
        for (byte b : iv) {
            hex.append(String.format("%02x", b));
        }
        final String value = Base64.getEncoder().encodeToString(cipher.doFinal(plaintext.getBytes(StandardCharsets.UTF_8)));
        return Base64.getEncoder().encodeToString(new JSONObject().put("iv", hex).put("value", value).toString()
                .getBytes(StandardCharsets.UTF_8));
    }

    /** A preview frame (NV21) of the given size in which the camera sees a QR code of the text. */
    static byte[] frame(String text, int width, int height) throws Exception {
        final int side = Math.min(width, height);
        final BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, side, side);
        final byte[] frame = new byte[width * height * 3 / 2];
        Arrays.fill(frame, (byte)0xff);
        Arrays.fill(frame, width * height, frame.length, (byte)0x80);
        final int left = (width - side) / 2;
        final int top = (height - side) / 2;
        for (int y = 0; y < side; y++) {
            for (int x = 0; x < side; x++) {
                if (matrix.get(x, y)) {
                    frame[(top + y) * width + left + x] = 0;
                }
            }
        }
        return frame;
    }
}
