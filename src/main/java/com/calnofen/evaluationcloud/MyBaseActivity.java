/*
 * Serves as the base class for screens. During setView it binds the activity to the shared config
 * data source, creates its loading dialog, locks portrait orientation and registers the activity
 * with FinishActivityManager; onDestroy unregisters it. Subclasses supply initView, which runs
 * after the loading dialog exists. Errors go through showError, which hides loading and turns the
 * exception into a toast via showDialog. Permissions are asked one at a time by a self-recursive
 * requestPermissions that keeps its position and results in instance fields, so only one request
 * sequence should run at a time.
 */
package com.calnofen.evaluationcloud;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.View;

import androidx.appcompat.widget.Toolbar;

import com.calnofen.evaluationcloud.api.AutoConfigDataRepository;
import com.calnofen.evaluationcloud.api.AutoConfigDataSource;
import com.calnofen.evaluationcloud.storage.SpUtils;
import com.calnofen.evaluationcloud.ui.activity.LoginActivity;
import com.calnofen.evaluationcloud.ui.weight.dialog.CustomDialog;
import com.calnofen.evaluationcloud.ui.weight.dialog.CustomSmallDialog;
import com.calnofen.evaluationcloud.ui.weight.dialog.LoadingDialog;
import com.elrorio.framework.BaseActivity;
import com.elrorio.framework.exception.ApiException;
import com.elrorio.framework.exception.MyException;
import com.elrorio.framework.util.FinishActivityManager;
import com.elrorio.framework.util.LogUtils;
import com.elrorio.framework.util.ToastUtils;

import java.util.ArrayList;
import java.util.List;

public abstract class MyBaseActivity extends BaseActivity implements IBaseView {
    private Toolbar toolbar;
    private boolean initLoacation=false;
    private LoadingDialog loadingDialog;
    /**
     * Exposes the activity itself as a Context for anonymous listeners, where this would refer to
     * the listener instead.
     */
    public Context context=this;
    public String[] datas1=new String[10];
    /**
     * Holds the permission dialog currently shown so its own click handler can dismiss it; each
     * new dialog overwrites it.
     */
    CustomDialog customDialog;
    private CustomSmallDialog customSmallDialog;

    /**
     * Status codes reported for each permission in the current sequence; checked for 2 or 3 once
     * the sequence ends, then cleared.
     */
    private List<Integer> permissionStatus=new ArrayList<>();
    public AutoConfigDataSource autoConfigDataSource;
    /**
     * Binds the activity to the AutoConfigDataRepository singleton; MyBaseFragment reads this
     * field when it is attached.
     */
    @Override
    public void initDataSource() {
        autoConfigDataSource= AutoConfigDataRepository.getInstance();
    }
    @Override
    public void setView(Bundle savedInstanceState) {
        setStatusBarMode(true);
        // Created before initView so subclasses can call showLoading while building their views.
        loadingDialog=new LoadingDialog(this);
        initView(savedInstanceState);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        // Paired with finishActivity in onDestroy.
        FinishActivityManager.getManager().addActivity(this);
    }

    public AutoConfigDataSource getAutoConfigDataSource() {
        return autoConfigDataSource;
    }

    public abstract void initView(Bundle savedInstanceState);


    @Override
    public void showMsg(String msg) {
    ToastUtils.showShort(TheApplication.getInstance(),msg);
    }

    @Override
    public void showError(boolean isShowDialog, Exception e) {
        hideLoading();
        LogUtils.e(e);
        if(isShowDialog){
            // The default text is a network-error message, kept only for the listed MyException
            // codes; ApiException supplies its own message, and any other exception ends up with
            // an empty string.
            String exception ="网络异常，请稍后重试";

            if(e instanceof ApiException){
                exception=((ApiException) e).getMsg();
            }else if(e instanceof MyException){
                // Example: a MyException with code 45002 keeps the network-error text, while code
                // 40000 hits default and clears it.
                switch (((MyException) e).getCode()){
                    case 55001:
                    case 65000:
                    case 45001:
                    case 45002:
                    case 45003:
                        break;
                    default:
                        exception="";
                        break;
                }
            }else{
                exception="";
            }
            // showDialog in this class toasts the message and ignores the title argument.
            showDialog(exception, "我知道了");
    }
    }
    /**
     * Position in the permission array; advanced on each grant and reset to 0 when the sequence
     * ends or the user is sent to settings.
     */
    private int index=0;
    @Override
    public void requestPermissions(final OnPermissionGranted onPermissionGranted, final String... permission) {
        // Example: for {A, B}, both reported as 1, index goes 0, 1, 2; at 2 the else branch sees
        // statuses [1, 1] and calls onAllGranted. An empty array reaches the else branch at once.
        if(index<permission.length) {
            reqeustPermission(new BaseActivity.requestPermissionListener() {
                @Override
                public void onNext(String currentPermission, int done) {
                    // Recorded before the switch, so a code other than 1, 2 or 3 is stored but
                    // neither advances index nor ends the sequence.
                    permissionStatus.add(done);
                    switch (done) {
                        // Code 1 moves on to the next permission through recursion.
                        case 1:
                            index = index + 1;
                            requestPermissions(onPermissionGranted, permission);
                            break;
                        case 2:
                            // Code 2 asks for the same permission again once the user confirms;
                            // tapping outside cannot dismiss the dialog.
                            customDialog = new CustomDialog(context, "权限申请", appContext.getResources().getString(R.string.permission_tip1), "确定", new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    customDialog.dismiss();
                                    // The same permission is asked again, so its denied status goes.
                                    permissionStatus.remove(permissionStatus.size() - 1);
                                    requestPermissions(onPermissionGranted, permission);
                                }
                            });
                            customDialog.setCanceledOnTouchOutside(false);
                            customDialog.show();
                            break;
                        case 3:
                            customDialog = new CustomDialog(context, "权限申请", appContext.getResources().getString(R.string.permission_tip1), "确定", new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    customDialog.dismiss();
                                    // Code 3 abandons the sequence: state is reset here because
                                    // the else branch that would reset it is never reached, and
                                    // onAllGranted is not called.
                                    index=0;
                                    permissionStatus.clear();
                                    toSelfSetting();
                                }
                            });
                            customDialog.setCanceledOnTouchOutside(false);
                            customDialog.show();
                            break;

                    }
                }

                @Override
                public void onComplet() {
                    Log.e("tag", "tag");

                }
            }, permission[index]);
        }else{
            index=0;
            // Any recorded 2 or 3 blocks onAllGranted; a code-2 retry removes its entry first, so
            // a later grant of that permission still counts.
            if(!permissionStatus.contains(2)&&!permissionStatus.contains(3))
            onPermissionGranted.onAllGranted();
            permissionStatus.clear();
        }
    }
    public interface OnPermissionGranted {
        void onAllGranted();
    }
    /**
     * Opens this app's system details page from the application context; FLAG_ACTIVITY_NEW_TASK is
     * needed because the start does not come from an activity.
     */
    public static void toSelfSetting() {
        Intent intent = new Intent();
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.GINGERBREAD) {
            intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            intent.setData(Uri.fromParts("package", TheApplication.getInstance().getPackageName(), null));
        } else if (android.os.Build.VERSION.SDK_INT <= android.os.Build.VERSION_CODES.FROYO) {
            intent.setAction(Intent.ACTION_VIEW);
            intent.setClassName("com.android.settings", "com.android.setting.InstalledAppDetails");
            intent.putExtra("com.android.settings.ApplicationPkgName", TheApplication.getInstance().getPackageName());
        }
        TheApplication.getInstance().startActivity(intent);
    }

    @Override
    public void showNoCloseDialog(String msg, String title) {

    }

    @Override
    public void showDialog(String msg, String title) {
        showMsg(msg);
    }

    @Override
    public void showLoading() {
        // Null until setView runs, so earlier calls do nothing.
        if(loadingDialog!=null)
            loadingDialog.show();
    }

    @Override
    public void hideLoading() {
        // Any exception from dismissing is logged rather than thrown, so showError and reLogin can
        // call this at any point.
        try {
            if(loadingDialog!=null&&loadingDialog.isShowing())
        loadingDialog.dismiss();
        }catch (Exception e){
            Log.e("tag",e.getMessage());
        }
    }

    @Override
    public void reLogin(boolean isShowDialog) {
        // SpUtils.exit runs before the dialog, so it takes effect even if the user never taps
        // confirm.
        SpUtils.exit();
        hideLoading();
        if(isShowDialog) {
            customSmallDialog=new CustomSmallDialog(this, "提醒", "该账号已在其他设备登录请重新登录", "确定", new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    customSmallDialog.dismiss();
                   // With the dialog, this activity finishes after opening the login screen; in
                   // the else branch it stays in the back stack.
                   startActivity(LoginActivity.class);
                   finish();
                }
            });
            customSmallDialog.show();
        }else
        startActivity(LoginActivity.class);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        FinishActivityManager.getManager().finishActivity(this);
    }

}
