/*
 * Checks the ScanCodeVc page, which binds a device by its 6-character code, either typed into the
 * VerificationCodeView or read from an album image holding a QR code. The fake server's bound list
 * for user 10001 is the proof of a binding. Each test builds the scan page directly except the
 * first, which opens it from MainActivity's + button to check that a binding makes the play page
 * reload. png() draws a 200 x 200 image, blank or carrying a QR code, into the cache directory,
 * and pick() feeds its path to the album selector's result listener.
 */
package com.FenveNor.SiYuPlay.PlayModule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ImageButton;

import androidx.recyclerview.widget.RecyclerView;

import com.FenveNor.SiYuPlay.Host;
import com.FenveNor.SiYuPlay.MainActivity;
import com.FenveNor.SiYuPlay.R;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.luck.picture.lib.config.SelectorProviders;
import com.luck.picture.lib.entity.LocalMedia;
import com.tuo.customview.VerificationCodeView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import siyuplay.server.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class ScanCodeTest {

    /** Job 9: + on the play tab opens the scan page; a typed 6-character code is bound with addcode and the play page reloads. */
    @Test
    public void typedCodeBindsDeviceAndPlayPageReloads() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView pager = main.findViewById(R.id.device_list);
        // One card for the device bound by default.
        assertTrue(Host.await(() -> pager.getAdapter().getItemCount() == 1));
        main.findViewById(R.id.add_device).performClick();
        // The intent the + button started is reused to build the scan page.
        Intent intent = shadowOf(main).getNextStartedActivity();
        ScanCodeVc scan = Robolectric.buildActivity(ScanCodeVc.class, intent).setup().get();
        EditText code = ((VerificationCodeView) scan.findViewById(R.id.codeView)).getEditText();
        // Five characters do not submit, and the settle shows the page is still open.
        code.setText("B2C3D");
        Host.settle(300);
        assertFalse(scan.isFinishing());
        // The sixth character submits the code.
        code.append("4");
        assertTrue(Host.await(scan::isFinishing));
        assertTrue(ShadowToast.showedToast("Binding succeeded"));
        // The new code is appended after the default device.
        assertEquals(List.of("A1B2C3", "B2C3D4"), BackendServer.start().user("10001").bound);
        // The play page reloads and shows the second card.
        assertTrue(Host.await(() -> pager.getAdapter().getItemCount() == 2));
    }

    /** Job 9 rules: an unknown code toasts the server's errmsg and binds nothing; the torch button toggles its icon. */
    @Test
    public void unknownCodeToastsErrmsgAndTorchToggles() {
        ScanCodeVc scan = Robolectric.buildActivity(ScanCodeVc.class).setup().get();
        ImageButton torch = scan.findViewById(R.id.flashlightBtn);
        // Each tap swaps the torch icon between flashlight_h and flashlight_n.
        torch.performClick();
        assertEquals(R.mipmap.flashlight_h, shadowOf(torch.getDrawable()).getCreatedFromResId());
        torch.performClick();
        assertEquals(R.mipmap.flashlight_n, shadowOf(torch.getDrawable()).getCreatedFromResId());
        ((VerificationCodeView) scan.findViewById(R.id.codeView)).getEditText().setText("ZZ9999");
        // A rejected code still closes the page, after the server's errmsg toast.
        assertTrue(Host.await(scan::isFinishing));
        assertTrue(ShadowToast.showedToast("Product code does not exist"));
        assertEquals(List.of("A1B2C3"), BackendServer.start().user("10001").bound);
    }

    /** Job 9, album: an image without a QR code toasts device_code_error and stays; one with a QR code binds it. */
    @Test
    public void albumImageBindsItsQrCode() throws Exception {
        ScanCodeVc scan = Robolectric.buildActivity(ScanCodeVc.class).setup().get();
        // A blank image has no QR code, so the page toasts and stays open.
        pick(scan, png(scan, null));
        assertTrue(Host.await(() -> ShadowToast.showedToast("Please enter the device code")));
        assertFalse(scan.isFinishing());
        pick(scan, png(scan, "B2C3D4"));
        assertTrue(Host.await(scan::isFinishing));
        assertEquals(List.of("A1B2C3", "B2C3D4"), BackendServer.start().user("10001").bound);
    }

    private static void pick(ScanCodeVc scan, String path) {
        Host.settle(1000);
        // albumBtnTap sets up the selector, whose result listener is then called by hand with one
        // LocalMedia, as if the user had picked the file.
        scan.albumBtnTap(null);
        LocalMedia media = new LocalMedia();
        media.setPath(path);
        SelectorProviders.getInstance().getSelectorConfig().onResultCallListener.onResult(new ArrayList<>(List.of(media)));
    }

    private static String png(ScanCodeVc scan, String text) throws Exception {
        // A new BitMatrix(200) has every bit clear, so the null case draws an all-white square.
        BitMatrix qr = text == null ? new BitMatrix(200) : new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 200, 200);
        BufferedImage image = new BufferedImage(200, 200, BufferedImage.TYPE_INT_RGB);
        // Set bits become black pixels and clear bits become white.
        for (int x = 0; x < 200; x++) for (int y = 0; y < 200; y++) image.setRGB(x, y, qr.get(x, y) ? 0 : 0xFFFFFF);
        // Named after the code, or plain for the blank image, so the two picks write different
        // files.
        File file = new File(scan.getCacheDir(), (text == null ? "plain" : text) + ".png");
        ImageIO.write(image, "png", file);
        return file.getPath();
    }
}
