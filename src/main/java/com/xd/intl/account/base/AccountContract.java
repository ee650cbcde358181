/*
 * Presenter–view contracts for two screens. Sign-in: the presenter filters login entries from a
 * LoginEntriesConfig, the view lists the resulting LoginEntryType values and shows a distribution
 * logo, and login(type) starts a sign-in of that type. Account safety: load feeds the current
 * account and bound accounts to the view, handlerBindAccount leads to bind or unbind dialogs, and
 * deleteAccount to the deletion dialogs. Each presenter takes its view through attachView and
 * releases it through unAttachView, so presenter calls made between the two have a view to report
 * to.
 */
package com.xd.intl.account.base;

import com.xd.intl.account.bean.AccountBindBean;
import com.xd.intl.account.entity.LoginEntriesConfig;
import com.xd.intl.account.entity.LoginEntryType;

import java.util.List;

public interface AccountContract {

    /**
     * View side of sign-in; the presenter drives it, and dismissSignIn closes it.
     */
    interface AccountSignInView {
        void showSignIn(List<LoginEntryType> list);

        void showDistributionLogo();

        void showToast(String msg);

        void dismissSignIn();
    }

    /**
     * resetLoginStatus sits beside login so a new attempt can follow one that ended.
     */
    interface AccountSignInPresenter {
        void attachView(AccountSignInView view);
        void filterLoginEntries(LoginEntriesConfig config);
        void login(LoginEntryType type);
        void resetLoginStatus();
        void unAttachView();
    }

    /******************************
     * AccountSafe
     ******************************/
    interface AccountSafeView {

        /**
         * 显示当前登录账号
         *
         * @param entry       登录入口类型
         * @param accountId   当前账号 ID
         */
        void showCurrentAccountInfo(String entry, String accountId, boolean canDeleteAccount);

        /**
         * 显示绑定账号视图
         *
         * @param bindAccounts 绑定账号信息
         */
        void showBindAccount(List<AccountBindBean> bindAccounts);

        /**
         * 注销提醒
         */
        void showDeleteAccountDialog();

        /**
         * 注销二次确认弹框
         */
        void showConfirmDeleteDialog();

        /**
         * 取消绑定账号
         *
         * @param account      绑定账号类型信息
         * @param needLoginOut 是否是当前账号绑定  true-当前账号，此时取消绑定的时候需要返回登录页面
         */
        void showUnBindAccountDialog(AccountBindBean account, boolean needLoginOut);

        /**
         * 更新账号服务端绑定状态
         *
         * @param account 绑定账号类型信息
         */
        void updateBindAccountStatus(AccountBindBean account);

        /**
         * Takes the same account and needLoginOut flag as showUnBindAccountDialog, so the second
         * confirmation acts on the same account as the first dialog.
         */
        void showConfirmUnBindAccountDialog(AccountBindBean account, boolean needLoginOut);

        void returnSignIn();

        void showError(String msg);

        void showToast(String msg);
    }

    /**
     * handlerBindAccount takes one AccountBindBean, so binding and unbinding of an entry both pass
     * through this single call.
     */
    interface AccountSafePresenter {
        void attachView(AccountSafeView view);

        void unAttachView();

        void load();

        void handlerBindAccount(AccountBindBean bean);

        void deleteAccount();
    }
}
