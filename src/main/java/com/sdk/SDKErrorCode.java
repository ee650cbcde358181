/*
 * Integer result codes exchanged between the Java and C++ sides, grouped per operation as
 * constants in nested classes so the same number can mean different things depending on the call
 * that carries it. In the init, login and logout groups 0 is success, 1 is failure and 2 is an
 * exception raised during the step. The pay group adds -1 for testing and uses 2 and 3 for
 * specific errors rather than exceptions. SDKAdaptor's native result methods point to these
 * groups.
 */
package com.sdk;

/**
 * 用于和C++、Java交互的错误码
 */
public class SDKErrorCode {
    /**
     * 初始化错误码
     */
    public class InitErrorCode{
        /**
         * 失败
         */
        public static final int INIT_FAILED = 1;
        /**
         * 成功
         */
        public static final int INIT_SUCCESS = 0;
        /**
         * 初始化过程中有异常
         */
        public static final int INIT_CATCH_EXCEPTION = 2;
    }

    /**
     * 登陆错误码
     */
    public class LoginErrorCode{
        /**
         * 登陆成功
         */
        public static final int LOGIN_SUCCESS = 0;
        /**
         * 登陆失败
         */
        public static final int LOGIN_FAILED = 1;
        /**
         * 登陆过程中有异常
         */
        public static final int LOGIN_CATCH_EXCEPTION = 2;
    }

    /**
     * 登出错误码
     */
    public class LogoutErrorCode{
        /**
         * 登出成功
         */
        public static final int LOGOUT_SUCCESS = 0;
        /**
         * 登出失败
         */
        public static final int LOGOUT_FAILED = 1;
        /**
         * 登出过程中有异常
         */
        public static final int LOGOUT_CATCH_EXCEPTION = 2;
    }

    /**
     * 支付错误码
     */
    public class PayErrorCode{
        /**
         * 供测试用的错误码，无需通知C++
         */
        public static final int PAY_TEST = -1;
        /**
         * 支付成功
         */
        public static final int PAY_SUCCESS = 0;
        /**
         * 支付失败
         */
        public static final int PAY_FAILED = 1;
        /**
         * uniton ID错误, 空或拿不到
         */
        public static final int PAY_ERROR_UNION_ID = 2;
        /**
         * 支付用户受限
         */
        public static final int PAY_ERROR_USER = 3;
    }

    /**
     * 是否要退出错误码
     */
    public class ExitErrorCode{
        /**
         * Here 0 means the exit is confirmed and 1 means it is cancelled, not success and failure;
         * SDKAdaptor's javadoc points nativeExitResult at this group.
         */
        public static final int EXIT_CONFIRM = 0;
        public static final int EXIT_CANCEL = 1;
    }
}
