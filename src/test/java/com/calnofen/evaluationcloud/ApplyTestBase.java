package com.calnofen.evaluationcloud;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.calnofen.evaluationcloud.config.Config;
import com.calnofen.evaluationcloud.ui.activity.ExamApplyActivity;
import com.calnofen.evaluationcloud.ui.activity.ExamInfoActivity;
import com.calnofen.evaluationcloud.ui.activity.MainActivity;
import com.calnofen.evaluationcloud.ui.activity.StudentInfoActivity;
import com.calnofen.evaluationcloud.ui.weight.ButtonEditText;
import com.calnofen.evaluationcloud.ui.weight.NewEditText;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import standin.StandIns;

/** Walks the application screens as a user does, from MainFragment's exam entry. */
public abstract class ApplyTestBase extends AppTestBase {

    protected static void grantAll() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
    }

    /** Signs in, opens Main and taps the exam entry; returns the application screen. */
    protected static ExamApplyActivity openApply() {
        signIn();
        grantAll();
        MainActivity main = launch(MainActivity.class, new Intent());
        main.findViewById(R.id.li_exam).performClick();
        return launch(ExamApplyActivity.class, waitForStart(main, ExamApplyActivity.class));
    }

    /** Taps the row labelled {@code label} (null: the first row) in the selector dialog on top. */
    protected static void pick(String label) {
        ListView list = waitForDialog(R.id.lv_selector, v -> true).findViewById(R.id.lv_selector);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (label == null || label.equals(list.getAdapter().getItem(i))) {
                shadowOf(list).performItemClick(i);
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        fail("no row " + label);
    }

    /** Answers the gallery request the activity has just made with a fresh PNG. */
    protected static void answerGallery(Activity activity) throws Exception {
        answerGallery(activity, true);
    }

    /** Answers the gallery request with a fresh PNG, or with one that can't be read. */
    protected static void answerGallery(Activity activity, boolean readable) throws Exception {
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, request.getAction());
        File f = new File(RuntimeEnvironment.getApplication().getCacheDir(), "gallery" + System.nanoTime() + ".png");
        Bitmap b = Bitmap.createBitmap(60, 80, Bitmap.Config.ARGB_8888);
        b.eraseColor(0xff3366cc);
        try (FileOutputStream out = new FileOutputStream(f)) {
            b.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        if (!readable) {
            f.delete();
        }
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(f)));
    }

    /** Fills the student form (Chinese ID card, photo) and taps 下一步. */
    protected static StudentInfoActivity enterStudent(ExamApplyActivity apply, String name) throws Exception {
        apply.findViewById(R.id.const1).performClick();
        StudentInfoActivity s = launch(StudentInfoActivity.class, waitForStart(apply, StudentInfoActivity.class));
        ((NewEditText) s.findViewById(R.id.et_name)).setText(name);
        s.findViewById(R.id.container1).performClick();
        pick("男");
        s.findViewById(R.id.const2).performClick();
        pick("中国");
        s.findViewById(R.id.container3).performClick();
        pick("汉族");
        ((NewEditText) s.findViewById(R.id.et_id)).setText("110101201205010011");
        s.findViewById(R.id.tv_photo).performClick();
        answerGallery(s);
        s.findViewById(R.id.btn_next).performClick();
        waitForStart(s, ExamApplyActivity.class);
        waitFor(() -> name.equals(text(apply, R.id.tv_name)));
        return s;
    }

    /** Types ABC123, picks {@code level}, the first tune of each group and a certificate when asked; taps 下一步. */
    protected static ExamInfoActivity enterExam(ExamApplyActivity apply, String level) throws Exception {
        apply.findViewById(R.id.const2).performClick();
        ExamInfoActivity e = launch(ExamInfoActivity.class, waitForStart(apply, ExamInfoActivity.class));
        ((ButtonEditText) e.findViewById(R.id.et_examcode)).setText("ABC123");
        waitFor(() -> "钢琴一级".equals(text(e, R.id.tvlevel)));
        if (!level.equals("钢琴一级")) {
            e.findViewById(R.id.container2).performClick();
            pick(level);
        }
        LinearLayout groups = e.findViewById(R.id.li_group);
        for (int i = 0; i < groups.getChildCount(); i++) {
            groups.getChildAt(i).performClick();
            pick(null);
        }
        if (e.findViewById(R.id.li_upphoto).getVisibility() == View.VISIBLE) {
            e.findViewById(R.id.tv_photo).performClick();
            answerGallery(e);
        }
        e.findViewById(R.id.btn_next).performClick();
        waitForStart(e, ExamApplyActivity.class);
        waitFor(() -> apply.findViewById(R.id.btn_pay).isEnabled());
        return e;
    }

    /** Taps 支付 and then the notice dialog's button {@code button} (支付 or 模拟考试). */
    protected static void payButton(ExamApplyActivity apply, String button) {
        apply.findViewById(R.id.btn_pay).performClick();
        int id = button.equals("支付") ? R.id.dialog_confirm : R.id.dialog_cancel;
        waitForDialog(id, button).findViewById(id).performClick();
    }

    /** The object stored under an OSS URL the app sent, checked against the local file it came from. */
    protected static void assertUploaded(File local, Object url) throws Exception {
        String key = Uri.parse((String) url).getPath().substring(1);
        assertArrayEquals(Files.readAllBytes(local.toPath()), StandIns.oss().object(Config.OSSBUCKET_IMAGE, key));
    }

    protected static Dialog waitForPayDialog() {
        return waitForDialog(R.id.li_ali, v -> true);
    }
}
