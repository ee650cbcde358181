/*
 * Groups the integer result codes for SDK init, login, logout, payment and exit into nested
 * constant classes; in each group, zero means success or confirmation.
 */
package xd.sce.game;

public class SDKErrorCode {
    /**
     * The nested classes are inner classes but hold only compile-time constants, so code reads
     * them as SDKErrorCode.InitErrorCode.INIT_SUCCESS without any instance.
     */
    public class InitErrorCode {
        public static final int INIT_SUCCESS = 0;
        public static final int INIT_FAILED = 1;
        public static final int INIT_CATCH_EXCEPTION = 2;
    }

    public class LoginErrorCode {
        public static final int LOGIN_SUCCESS = 0;
        public static final int LOGIN_FAILED = 1;
        public static final int LOGIN_CATCH_EXCEPTION = 2;
        public static final int LOGIN_CANCEL = 3;
    }

    public class LogoutErrorCode {
        public static final int LOGOUT_SUCCESS = 0;
        public static final int LOGOUT_FAILED = 1;
        public static final int LOGOUT_CATCH_EXCEPTION = 2;
    }

    /**
     * Only payment has a negative code, -1 for a test payment; every failure code in this class is
     * positive.
     */
    public class PayErrorCode {
        // 付款成功
        public static final int PAY_SUCCESS = 0;
        // 测试支付
        public static final int PAY_TEST = -1;
        // 支付失败
        public static final int PAY_FAILED = 1;
        // 编号已经被支付
        public static final int PAY_ERROR_UNION_ID = 2;
        // 付款用户错误
        public static final int PAY_ERROR_USER = 3;
    }

    public class ExitErrorCode {
        public static final int EXIT_CONFIRM = 0;
        public static final int EXIT_CANCEL = 1;
    }
}
