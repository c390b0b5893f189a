/*
 * Declares the view-side contract shared by the base activity and the base fragment: permission
 * requests, messages, error and dialog display, the loading indicator and forced re-login.
 */
package com.calnofen.evaluationcloud;

import com.elrorio.framework.BaseView;

public interface IBaseView extends BaseView {
    void requestPermissions(MyBaseActivity.OnPermissionGranted onPermissionGranted, String... permission);
    void showNoCloseDialog(String msg, String title);
    void showMsg(String msg);
    void showError(boolean isShowDialog,Exception e);
    void showDialog(String msg, String title);
    void showLoading();
    void hideLoading();
    void reLogin(boolean isShowDialog);


}
