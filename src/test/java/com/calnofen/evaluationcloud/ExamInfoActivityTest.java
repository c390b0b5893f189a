/*
 * Checks how the exam screen turns an exam code into the level, committee, price, tunes and
 * certificate photo carried back to the application. It also checks how the scanner screen reads a
 * code from the camera preview or from a picked picture. For the camera path, frame draws a QR
 * code into an NV21 preview buffer handed to the Robolectric camera shadow; for the album path,
 * image draws one into a PNG returned as the picked file. The scanner's result intent is passed
 * back to the exam screen as its activity result.
 */
package com.calnofen.evaluationcloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.net.Uri;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.LinearLayout;

import com.calnofen.evaluationcloud.ui.activity.CaptureActivity;
import com.calnofen.evaluationcloud.ui.activity.ExamApplyActivity;
import com.calnofen.evaluationcloud.ui.activity.ExamInfoActivity;
import com.calnofen.evaluationcloud.ui.pojo.ExamTuneEntity;
import com.calnofen.evaluationcloud.ui.weight.ButtonEditText;
import com.calnofen.evaluationcloud.ui.weight.camera.bean.ZxingConfig;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

public class ExamInfoActivityTest extends ApplyTestBase {

    @Test
    public void examCodeLevelAndTunesReachTheApplication() throws Exception {
        ExamApplyActivity apply = openApply();
        apply.findViewById(R.id.const2).performClick();
        ExamInfoActivity e = launch(ExamInfoActivity.class, waitForStart(apply, ExamInfoActivity.class));
        ButtonEditText code = e.findViewById(R.id.et_examcode);
        code.setText("QQQ999");
        // An unknown code shows its error inside the field instead of filling the exam details.
        waitFor(code::isErroShowing);
        assertEquals("考级码不存在", text(code, R.id.tv_erro));

        // The code typed in lowercase still resolves, and the application later shows it as typed,
        // 考级码:abc123.
        code.setText("abc123");
        waitFor(() -> "钢琴一级".equals(text(e, R.id.tvlevel)));
        assertEquals("北京音乐考级委员会", text(e, R.id.tv_subname));
        assertEquals("钢琴", text(e, R.id.tvsubject));
        // The photo section stays hidden for 钢琴一级 and appears once 钢琴二级 is picked, together with
        // its price and two tune groups, each opening its own picker.
        assertEquals(View.GONE, e.findViewById(R.id.li_upphoto).getVisibility());
        e.findViewById(R.id.container2).performClick();
        pick("钢琴二级");
        assertEquals(View.VISIBLE, e.findViewById(R.id.li_upphoto).getVisibility());
        assertEquals("￥260.0", text(e, R.id.tv_amount));
        LinearLayout groups = e.findViewById(R.id.li_group);
        assertEquals(2, groups.getChildCount());
        groups.getChildAt(0).performClick();
        pick("布格缪勒 第2首");
        groups.getChildAt(1).performClick();
        pick("快乐的农夫");
        // Next stays disabled with both tunes picked until a certificate photo is chosen.
        assertFalse(e.findViewById(R.id.btn_next).isEnabled());
        e.findViewById(R.id.tv_photo).performClick();
        answerGallery(e);
        assertTrue(e.findViewById(R.id.btn_next).isEnabled());
        e.findViewById(R.id.tv_photo).performClick();
        answerGallery(e, false); // a picture that can't be read drops the photo
        assertEquals("图片读取失败，请重新选择", ShadowToast.getTextOfLatestToast());
        assertFalse(e.findViewById(R.id.btn_next).isEnabled());
        e.findViewById(R.id.tv_photo).performClick();
        // A readable picture afterwards enables Next again, so a failed read leaves the screen
        // usable.
        answerGallery(e);
        assertTrue(e.findViewById(R.id.btn_next).isEnabled());

        e.findViewById(R.id.btn_next).performClick();
        waitForStart(e, ExamApplyActivity.class);
        // Next returns to ExamApplyActivity, whose fields are checked once the chosen exam has
        // been applied to them.
        waitFor(() -> "钢琴(钢琴二级)".equals(text(apply, R.id.tv_subject)));
        assertEquals("考级码:abc123", text(apply, R.id.tv_scode));
        assertEquals("北京音乐考级委员会", text(apply, R.id.tv_commen));
        assertEquals("￥260.0", text(apply, R.id.tv_price));
        ExamTuneEntity[] tunes = apply.getExamTunes();
        assertEquals("1022", tunes[0].getId());
        // Tune names reach the application with a 乐曲: prefix; the first tune is checked by its id.
        assertEquals("乐曲:快乐的农夫", tunes[1].getName());
        // The certificate is kept as the local file's path, and the file must not be empty;
        // uploading waits for the pay step.
        assertEquals(e.getFile().getPath(), apply.getExamInfoEntity().getCertificatePicUrl());
        assertTrue(e.getFile().length() > 0);
    }

    @Test
    public void scannedCodeFromCameraOrAlbumFillsTheField() throws Exception {
        signIn();
        grantAll();
        ExamInfoActivity e = launch(ExamInfoActivity.class, new Intent());
        ((ButtonEditText) e.findViewById(R.id.et_examcode)).getTvButton().performClick();
        // The scan button starts CaptureActivity for a result; the same intent is used below to
        // deliver that result back.
        Intent scan = shadowOf(e).getNextStartedActivityForResult().intent;
        assertEquals(CaptureActivity.class.getName(), scan.getComponent().getClassName());

        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        // Registers a back-facing camera at index 0 with the shadow so the scanner finds one to
        // open.
        ShadowCamera.addCameraInfo(0, back);
        CaptureActivity capture = launch(CaptureActivity.class, scan);
        // Without a ZxingConfig asking for it, the album button is hidden.
        assertEquals(View.GONE, capture.findViewById(R.id.tv_album).getVisibility());
        SurfaceHolder holder = ((SurfaceView) capture.findViewById(R.id.sv_preview)).getHolder();
        // The fake surface is not created on its own, so each registered callback is told by hand
        // that it exists and the scanner's surface handling runs.
        for (SurfaceHolder.Callback c : shadowOf((SurfaceView) capture.findViewById(R.id.sv_preview)).getFakeSurfaceHolder().getCallbacks()) {
            c.surfaceCreated(holder);
        }
        // The scanner's private camera field is read by reflection to reach the preview callback
        // and the preview size.
        Camera camera = ReflectionHelpers.getField(capture, "camera");
        Camera.Size size = camera.getParameters().getPreviewSize();
        // An NV21 frame needs width*height luminance bytes plus half as many for chroma; at
        // 640x480 that is 307200 + 153600 = 460800 bytes. This blank frame holds no code, so the
        // scanner keeps running for the next one.
        shadowOf(camera).invokePreviewCallback(new byte[size.width * size.height * 3 / 2]); // an empty frame: no code
        // The decoded text is a URL; the field later holds only ABC123, the value of its code
        // parameter.
        shadowOf(camera).invokePreviewCallback(frame("https://exam.example/apply?code=ABC123", size.width, size.height));
        waitFor(capture::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(capture).getResultCode());
        // The scanner's result goes to the exam screen under the original request intent, which
        // fills the field and starts the code lookup.
        shadowOf(e).receiveResult(scan, Activity.RESULT_OK, shadowOf(capture).getResultIntent());
        assertEquals("ABC123", ((ButtonEditText) e.findViewById(R.id.et_examcode)).getText().toString());
        waitFor(() -> "北京音乐考级委员会".equals(text(e, R.id.tv_subname)));

        ZxingConfig config = new ZxingConfig();
        config.setShowAlbum(true);
        CaptureActivity album = launch(CaptureActivity.class,
                new Intent(e, CaptureActivity.class).putExtra("zxingConfig", config));
        // With the album enabled, the button opens a picker for a result; the picked file's Uri is
        // then handed back as the result data.
        album.findViewById(R.id.tv_album).performClick();
        Intent pickImage = shadowOf(album).getNextStartedActivityForResult().intent;
        File png = new File(RuntimeEnvironment.getApplication().getCacheDir(), "qr.png");
        // Writes a 300x300 PNG of XYZ789 to the cache directory and returns it as the picked
        // picture.
        ImageIO.write(image("XYZ789", 300), "png", png);
        shadowOf(album).receiveResult(pickImage, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));
        assertTrue(album.isFinishing());
        // The album result finishes the scanner with the decoded text under codedContent.
        assertEquals("XYZ789", shadowOf(album).getResultIntent().getStringExtra("codedContent"));
    }

    /** An NV21 preview frame: the code drawn on the luminance plane, neutral chroma. */
    private static byte[] frame(String text, int width, int height) throws Exception {
        // Encodes at the preview size, so each luminance byte matches exactly one matrix cell.
        BitMatrix m = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, width, height);
        byte[] f = new byte[width * height * 3 / 2];
        // Fills the whole buffer with 128 first; the luminance bytes are overwritten below, and
        // the chroma half after them keeps 128, the neutral value.
        java.util.Arrays.fill(f, (byte) 128);
        // Byte i lies at column i % width and row i / width; at width 640, i = 641 is cell (1, 1).
        // Dark cells become 0 and light ones 255.
        for (int i = 0; i < width * height; i++) f[i] = (byte) (m.get(i % width, i / width) ? 0 : 255);
        return f;
    }

    private static BufferedImage image(String text, int side) throws Exception {
        BitMatrix m = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, side, side);
        BufferedImage img = new BufferedImage(side, side, BufferedImage.TYPE_INT_RGB);
        // Same row-major walk as frame, writing black 0 or white 0xffffff per pixel; at side 300,
        // i = 301 is pixel (1, 1).
        for (int i = 0; i < side * side; i++) img.setRGB(i % side, i / side, m.get(i % side, i / side) ? 0 : 0xffffff);
        return img;
    }
}
