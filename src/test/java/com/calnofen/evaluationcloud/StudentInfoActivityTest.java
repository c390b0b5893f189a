/*
 * Tests the student-details screen. Its entries reach ExamApplyActivity: phone, gender,
 * nationality, ID number, birthday and a saved photo. The photo button asks again after a denial
 * and then opens the gallery picker. The ID field's checks and the nation and card labels follow
 * the chosen nationality. Helpers answer a pending permission request the way the system screen
 * does and set a date in the picker dialog.
 */
package com.calnofen.evaluationcloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.widget.DatePicker;

import com.calnofen.evaluationcloud.ui.activity.ExamApplyActivity;
import com.calnofen.evaluationcloud.ui.activity.StudentInfoActivity;
import com.calnofen.evaluationcloud.ui.weight.NewEditText;

import org.greenrobot.eventbus.EventBus;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

public class StudentInfoActivityTest extends ApplyTestBase {

    @Test
    public void studentDetailsReachTheApplication() throws Exception {
        ExamApplyActivity apply = openApply();
        StudentInfoActivity s = enterStudent(apply, "李小明");
        // The phone field starts out with the signed-in student's PHONE.
        assertEquals(PHONE, ((NewEditText) s.findViewById(R.id.et_phone)).getText().toString());
        assertEquals("男", text(apply, R.id.tv_gender));
        assertEquals("中国", text(apply, R.id.tv_county));
        assertEquals("汉族", text(apply, R.id.tv_nation));
        assertEquals("身份证号码:", text(apply, R.id.tcardi));
        assertEquals("110101201205010011", text(apply, R.id.tv_cardi));
        // The birthday comes from digits 7 to 14 of the ID "110101201205010011": 20120501 becomes
        // "2012.05.01".
        assertEquals("2012.05.01", text(apply, R.id.tv_birthday));
        File photo = s.getFile();
        // The photo is saved under external storage in /Pic/, and its path becomes the
        // application's picture URL.
        assertTrue(photo.getPath().startsWith(android.os.Environment.getExternalStorageDirectory().getPath() + "/Pic/"));
        assertTrue(photo.length() > 0);
        assertEquals(photo.getPath(), apply.getStudentInfoEntity().getPictureUrl());
        assertEquals(PHONE, apply.getStudentInfoEntity().getPhone());
        // The pay button is still disabled at this point of the application.
        assertFalse(apply.findViewById(R.id.btn_pay).isEnabled());
    }

    @Test
    public void aPermissionDeniedOnceAndThenAllowedOpensTheGallery() {
        signIn();
        StudentInfoActivity s = launch(StudentInfoActivity.class, new Intent());
        String read = Manifest.permission.READ_EXTERNAL_STORAGE;
        // Only WRITE is granted, so READ is the permission asked for. The rationale flag makes the
        // explanation dialog appear after a denial.
        shadowOf(s.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        shadowOf(s.getPackageManager()).setShouldShowRequestPermissionRationale(read, true);
        s.findViewById(R.id.tv_photo).performClick();
        answerPermission(s, PackageManager.PERMISSION_DENIED);
        // Confirming the 权限申请 dialog makes the screen request READ again.
        waitForDialog(R.id.dialog_title, "权限申请").findViewById(R.id.dialog_confirm).performClick();
        // READ is granted before the second answer, so a later permission check agrees with the
        // granted result.
        shadowOf(s.getApplication()).grantPermissions(read);
        answerPermission(s, PackageManager.PERMISSION_GRANTED);
        assertEquals(Intent.ACTION_GET_CONTENT, shadowOf(s).getNextStartedActivityForResult().intent.getAction());
    }

    /** The system's permission screen answers the request the activity has just made. */
    private static void answerPermission(Activity a, int result) {
        // The pending permission request is answered through receiveResult with the last requested
        // names. Its results array holds a single entry, which fits a request for one permission.
        Intent asked = shadowOf(a).getNextStartedActivityForResult().intent;
        shadowOf(a).receiveResult(asked, Activity.RESULT_OK, new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", shadowOf(a).getLastRequestedPermission().requestedPermissions)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[]{result}));
    }

    @Test
    public void identityChecksFollowTheNationalityAndTheBirthdayPicker() {
        signIn();
        ActivityController<StudentInfoActivity> screen = Robolectric.buildActivity(StudentInfoActivity.class, new Intent()).setup();
        StudentInfoActivity s = screen.get();
        NewEditText id = s.findViewById(R.id.et_id);
        // const2 opens the nationality picker.
        s.findViewById(R.id.const2).performClick();
        pick("中国");
        // The birth digits 20129999 are not a date, so the ID is rejected with 身份证号码输入错误.
        id.setText("110101201299990011");
        assertTrue(id.isErroShowing());
        assertEquals("身份证号码输入错误", text(id, R.id.tv_erro));
        // A valid ID ending in X is accepted, and the birthday fills in from it as 1999.12.31.
        id.setText("11010119991231002X");
        assertFalse(id.isErroShowing());
        assertEquals("1999.12.31", text(s, R.id.tvbirthday));
        // With only 16 characters, the birthday field is emptied.
        id.setText("1101011999123100");
        assertEquals("", text(s, R.id.tvbirthday));

        s.findViewById(R.id.container4).performClick();
        // DatePicker months are zero-based, so month 2 shows as 03: "2011.03.09".
        pickDate(2011, 2, 9);
        assertEquals("2011.03.09", text(s, R.id.tvbirthday));

        s.findViewById(R.id.const2).performClick();
        // Choosing 美国 switches the card type to 护照 and the nation to 其他.
        pick("美国");
        assertEquals("护照", text(s, R.id.tvcardid));
        assertEquals("其他", text(s, R.id.tvnation));
        // Resetting first means a dialog from an earlier click can't be mistaken for one opened by
        // container3.
        ShadowDialog.reset();
        s.findViewById(R.id.container3).performClick();
        assertEquals(null, ShadowDialog.getLatestDialog());
        // "E1" is too short for a passport and is rejected; "E12345678" passes.
        id.setText("E1");
        assertEquals("护照输入错误", text(id, R.id.tv_erro));
        id.setText("E12345678");
        assertFalse(id.isErroShowing());
        assertFalse(s.findViewById(R.id.btn_next).isEnabled());
        screen.destroy();
        // Destroying the screen unregisters it from the default EventBus.
        assertFalse(EventBus.getDefault().isRegistered(s));
    }

    private static void pickDate(int year, int month, int day) {
        // Sets the date on dp_date in the latest dialog and confirms it; month is zero-based.
        android.app.Dialog d = ShadowDialog.getLatestDialog();
        ((DatePicker) d.findViewById(R.id.dp_date)).updateDate(year, month, day);
        d.findViewById(R.id.tv_date_confirm).performClick();
    }
}
