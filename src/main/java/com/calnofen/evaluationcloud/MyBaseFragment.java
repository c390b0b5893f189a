/*
 * Serves as the base class for fragments hosted in a MyBaseActivity. On attach it keeps the host
 * activity and takes its config data source, and most IBaseView calls are forwarded to that host,
 * so dialogs, loading and permission sequences share the activity's state. Only showMsg toasts
 * directly.
 */
package com.calnofen.evaluationcloud;

import android.content.Context;
import android.view.View;

import com.calnofen.evaluationcloud.api.AutoConfigDataSource;
import com.elrorio.framework.BaseFragment;
import com.elrorio.framework.util.ToastUtils;

public abstract class MyBaseFragment extends BaseFragment implements IBaseView{
    public MyBaseActivity myBaseActivity;
    public boolean isLocation=false;
    protected AutoConfigDataSource autoConfigDataSource;
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The cast throws ClassCastException if the host is not a MyBaseActivity.
        myBaseActivity= (MyBaseActivity) getActivity();
        appContext = mActivity.getApplicationContext();
        // Reads the host field at attach time, so it is set only if the activity has already run
        // initDataSource.
        autoConfigDataSource=myBaseActivity.autoConfigDataSource;
    }

    @Override
    public void unVisible() {
    }

    @Override
    public void setView(View view) {
        initView(view);
    }

    public abstract void initView(View view);

    @Override
    public void showMsg(String msg) {
        ToastUtils.showShort(TheApplication.getInstance(),msg);
    }

    @Override
    public void showError(boolean isShowDialog, Exception e) {
        myBaseActivity.showError(isShowDialog,e);
    }

    @Override
    public void requestPermissions(MyBaseActivity.OnPermissionGranted onPermissionGranted, String... permission) {
        // Permission requests share the host's index and status list, so a fragment and its
        // activity should not run sequences at the same time.
        myBaseActivity.requestPermissions(onPermissionGranted,permission);
    }

    @Override
    public void showNoCloseDialog(String msg, String title) {
        myBaseActivity.showNoCloseDialog(msg, title);
    }

    @Override
    public void showDialog(String msg, String title) {
        myBaseActivity.showDialog(msg, title);
    }

    @Override
    public void showLoading() {
        myBaseActivity.showLoading();
    }

    @Override
    public void hideLoading() {
        myBaseActivity.hideLoading();
    }

    @Override
    public void reLogin(boolean isShowDialog) {
        myBaseActivity.reLogin(isShowDialog);
    }

}
