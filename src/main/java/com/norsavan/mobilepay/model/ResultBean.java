/*
 * Holds the fixed result codes and the user-facing Chinese messages for the outcome of an
 * operation, paired by name as X_CODE and X_MSG. The class declares only public static final
 * String constants, with no state, methods or call order to respect. Codes are strings rather than
 * numbers, so leading zeros are part of the value and comparison must use string equality. For
 * most four-digit codes the first two digits group them by area, for example 01 for login, 07 for
 * ordering dishes, 10 for payment, 19 for reversing a checkout and 30 for takeout orders.
 */
package com.norsavan.mobilepay.model;

/**
 * 返回状态存储类
 */
public class ResultBean {
	/**
	 * These values are compile-time constants, so Java copies them into every class that reads
	 * them; changing a code or message here means recompiling those classes too, or they keep the
	 * old value.
	 */
	public static final String SUCCESS_CODE = "0";
	public static final String SUCCESS_MSG = "操作成功！";

	/**
	 * "0" is the only code whose message reports success; the generic failure code "1" is one
	 * character wide, unlike every other failure code.
	 */
	public static final String FAILURE_CODE = "1";
	public static final String FAILURE_MSG = "操作失败";

	/**
	 * The POS and license codes are three characters wide, so "001" and "0001" are different codes
	 * even though both would parse to the number 1.
	 */
	public static final String POS_NOTEXIST_CODE = "001";
	public static final String POS_NOTEXIST_MSG = "该pos号不存在！";

	public static final String SING_WRONG_CODE = "002";
	public static final String SING_WRONG_MSG = "签名验证错误！";

	public static final String POS_FULL_CODE = "003";
	public static final String POS_FULL_MSG = "pos数量达到最大值！";

	public static final String POS_LICENSEWRONG_CODE = "004";
	public static final String POS_LICENSEWRONG_MSG = "授权文件校验失败！";

	public static final String POS_LICENSOVERDUE_CODE = "005";
	public static final String POS_LICENSOVERDUE_MSG = "授权文件已失效！";

	// 基础错误码
	public static final String EP_NULL_CODE = "0001";
	/**
	 * This text is nearly identical to OPERATOR_NOTEXIST_MSG under code 0007, so a caller can only
	 * tell the two cases apart by code, not by message.
	 */
	public static final String EP_NULL_MSG = "操作员不存在";

	public static final String TABLE_DISABLE_CODE = "0002";
	public static final String TABLE_DISABLE_MSG = "桌台不存在或桌台暂不可用";

	public static final String EP_ROLE_CODE = "0003";
	public static final String EP_ROLE_MSG = "操作员权限不够";

	public static final String TARGETTABLE_DISABLE_CODE = "0004";
	public static final String TARGETTABLE_DISABLE_MSG = "目标桌台不存在或目标桌台暂不可用";

	public static final String EXIST_BILLPRE_CODE = "0005";
	/**
	 * One code covers several refusals to cancel a table: not opened, dishes already ordered, or a
	 * pre-settlement record already existing.
	 */
	public static final String EXIST_BILLPRE_MSG = "该桌台未开台或已点菜或已经存在预结记录，不允许撤台！";

	public static final String TABLE_NOTEXISTORINUSE_CODE = "0006";
	public static final String TABLE_NOTEXISTORINUSE_MSG = "该桌台不存在或者状态不正确！";

	public static final String OPERATOR_NOTEXIST_CODE = "0007";
	public static final String OPERATOR_NOTEXIST_MSG = "操作员不存在！";

	public static final String TAKER_NOTEXIST_CODE = "0008";
	public static final String TAKER_NOTEXIST_MSG = "点菜员不存在！";

	public static final String ORDER_EXIST_CODE = "0009";
	public static final String ORDER_EXIST_MSG = "该菜单已点过！";

	public static final String TABLE_EMPTY_CODE = "0010";
	public static final String TABLE_EMPTY_MSG = "该桌台已结账，请重新进行开台操作！";

	// 登录错误码
	public static final String LOGIN_USERNOTEXIST_CODE = "0101";
	public static final String LOGIN_USERNOTEXIST_MSG = "登录失败-该用户不存在！";

	public static final String LOGIN_ROLE_CODE = "0102";
	public static final String LOGIN_ROLE_MSG = "登录失败-该用户不具备登录权限！";

	public static final String LOGIN_PWDWRONG_CODE = "0103";
	public static final String LOGIN_PWDWRONG_MSG = "登录失败-密码错误！";

	public static final String LOGIN_USERWRONG_CODE = "0104";
	public static final String LOGIN_USERWRONG_MSG = "登录失败-该用户不允许登录！";

	/**
	 * 0106 is declared before 0105, so declaration order does not follow code order; check the
	 * values themselves before reusing a number.
	 */
	public static final String LOGIN_CODEWRONG_CODE = "0106";
	public static final String LOGIN_CODEWRONG_MSG = "登录失败-请求参数不正确！";

	public static final String LOGIN_NOTCLOSESHIFT_CODE = "0105";
	public static final String LOGIN_NOTCLOSESHIFT_MSG = "发现未关班记录，请先进行关班操作！";

	public static final String TABLE_OPEN_CODE = "0107";
	public static final String TABLE_OPEN_MSG = "该台使用中！";

	public static final String LOGIN_LOGIN_CODE = "0108";
	public static final String LOGIN_LOGIN_MSG = "该工号处于登录状态";

	public static final String LOGIN_DAYOVER_CODE = "0109";
	public static final String LOGIN_DAYOVER_MSG = "门店未设置日结转，不允许登录";
	
	// 数据对比错误码
	public static final String COMPARE_FROMWRONG_CODE = "0201";
	public static final String COMPARE_FROMWRONG_MSG = "获取最新数据文件失败";

	public static final String UPTOCLOUD_WRONG_CODE = "0202";
	public static final String UPTOCLOUD_WRONG_MSG = "上传数据失败-云服务未响应";

	// 修改密码错误码
	public static final String OLDPWD_WRONG_CODE = "0301";
	public static final String OLDPWD_WRONG_MSG = "账户名或密码输入错误！";

	// 授权错误码
	public static final String ACCREDIT_EPNOTEXIST_CODE = "0401";
	public static final String ACCREDIT_EPNOTEXIST_MSG = "授权失败-操作员不存在！";

	public static final String ACCREDIT_ACEPNOTEXIST_CODE = "0402";
	public static final String ACCREDIT_ACEPNOTEXIST_MSG = "授权失败-授权用户不存在！";

	public static final String ACCREDIT_ACEPPWDWRONG_CODE = "0403";
	public static final String ACCREDIT_ACEPPWDWRONG_MSG = "授权失败-授权用户密码不正确！";

	public static final String ACCREDIT_ACEPROLE_CODE = "0404";
	public static final String ACCREDIT_ACEPROLE_MSG = "授权失败-授权用户不具备此权限！";

	// 点菜相关错误码（07为前缀）
	public static final String TABLE_NOT_OPEN_CODE="0701";
	public static final String TABLE_NOT_OPEN_MSG="桌台尚未开台";
	
	public static final String DISHES_NULL_CODE="0703";
	public static final String DISHES_NULL_MSG="部分菜品不存在";
	
	public static final String DISHES_NOT_ORDER_CODE="0704";
	public static final String DISHES_NOT_ORDER_MSG="请至少选择一样菜品";
	
	public static final String TABLE_NO_DISHES_CODE="0705";
	public static final String TABLE_NO_DISHES_MSG="尚未点菜";
	
	public static final String RC_NULL_CODE="0706";
	public static final String RC_NULL_MSG="未选择菜品类别";
	
	public static final String DISHES_NOT_CHOOSE_CODE="0707";
	public static final String DISHES_NOT_CHOOSE_MSG="没有选择菜品";
	
	public static final String DISHES_NOT_ORDERED_CODE="0708";
	public static final String DISHES_NOT_ORDERED_MSG="退菜菜品未点";
	
	public static final String DISHES_TOO_MUCH_CODE="0709";
	public static final String DISHES_TOO_MUCH_MSG="退菜数量大于已点数量";
	
	public static final String DISHES_ALL_BACK_CODE="0710";
	public static final String DISHES_ALL_BACK_MSG="菜品已经退完";
	
	public static final String BILL_DETAIL_NULL_CODE="0711";
	public static final String BILL_DETAIL_NULL_MSG="账单明细不存在";
	
	public static final String TABLEBILL_NOTEXIST_CODE="0712";
	public static final String TABLEBILL_NOTEXIST_MSG="桌台账单不存在";
	
	public static final String TABLEDISHES_NOTEXIST_CODE="0713";
	/**
	 * This message text is the same as DISHES_NOT_ORDERED_MSG under code 0708, so again only the
	 * code separates the two cases.
	 */
	public static final String TABLEDISHES_NOTEXIST_MSG="退菜菜品未点";

	public static final String TABLE_MENU_CODE="0718";
	public static final String TABLE_MENU_MSG="此桌台未开台";
	
	public static final String MENU_NOTEXIST_CODE="0719";
	public static final String MENU_NOTEXIST_MSG="不存在菜谱!";
	
	public static final String VALUETABLE_NOTEXIST_CODE="0714";
	public static final String VALUETABLE_NOTEXIST_MSG="值台员不存在!";
	
	public static final String OPENDISHES_NOTEXIST_CODE="0715";
	public static final String OPENDISHES_NOTEXIST_MSG="不能进行起菜操作，因没有等叫的菜品!";
	
	public static final String HURRYDISHES_NOTEXIST_CODE="0716";
	public static final String HURRYDISHES_NOTEXIST_MSG="不能进行催菜操作，因没有起菜的菜品!";
	
	public static final String FREE_EXIST_CODE="0717";
	/**
	 * Its message reports that a dish cannot be given free more than once.
	 */
	public static final String FREE_EXIST_MSG="菜品不可以重复赠送！";
	
	// 转菜相关
	public static final String TRANSFER_NOT_CODE="0801";
	/**
	 * Its message says moving dishes is not needed when the source and target table are the same.
	 */
	public static final String TRANSFER_NOT_MSG="同一桌台不需要转菜";
	// 结账相关错误码
	public static final String BILLPAY_NOTENOUGH_CODE="1001";
	/**
	 * Despite the constant's name, the message reports that the amount paid does not match the
	 * amount due, not only that it falls short.
	 */
	public static final String BILLPAY_NOTENOUGH_MSG="交款金额与应缴金额不符!";
	
	//更新
	public static final String UPDATE_ING_CODE="1101";
	public static final String UPDATE_ING_MSG="更新中";
	
	public static final String UPDATE_NO_CODE="1102";
	public static final String UPDATE_NO_MSG="不需要更新";
	
	public static final String UPDATE_BILL_CODE="1103";
	/**
	 * Among the 11 codes, this message states its cause: unsettled bills block the update.
	 */
	public static final String UPDATE_BILL_MSG="有未结账数据，无法更新";
	
	//班次相关
	public static final String EP_CHECKOUTROLE_CODE="1201";
	/**
	 * The message says the operator has no shift information.
	 */
	public static final String EP_CHECKOUTROLE_MSG="该操作员不存在班次信息";

	// 机构码
	public static final String OGN_NOTEXIST_CODE = "1501";
	public static final String OGN_NOTEXIST_MSG = "门店不存在！";

	public static final String OFF_DUTY_CODE = "1502";
	/**
	 * 1502 and 1503 report, in turn, that the user is not yet on duty and that the user has
	 * already handed over the shift.
	 */
	public static final String OFF_DUTY_MSG = "您还未当班！";

	public static final String SHIFT_CODE = "1503";
	public static final String SHIFT_MSG = "您已交班！";
	
	//反结账
	public static final String BILLNULL_CODE = "1901";
	/**
	 * The 19 group covers refusals to reverse a settled bill: no bill, table occupied, no record,
	 * a table state that does not allow it, and the time for reversal having passed.
	 */
	public static final String BILLNULL_MSG = "账单不存在";

	public static final String TABLEUSING_CODE = "1902";
	public static final String TABLEUSING_MSG = "桌台被占用";

	public static final String RECORD_NOTEXIST_CODE = "1903";
	public static final String RECORD_NOTEXIST_MSG = "记录不存在";

	public static final String CHECKINGOUT_WRONG_CODE = "1904";
	public static final String CHECKINGOUT_WRONG_MSG = "该桌台状态不允许反结账单";

	public static final String CHECKOUT_TIME_CODE = "1905";
	public static final String CHECKOUT_TIME_MSG = "反结账时间已过";
	
	//异常
	public static final String EXCEPTION_CODE = "2000";
	/**
	 * 2000 is the only code in its group, and its message reports a failed network connection.
	 */
	public static final String EXCEPTION_MSG = "网络连接失败！";
	
	//外卖订单异常
    public static final String CANCLE_TAKEOUT_CODE="3001";//无法拒单
    /**
     * Each takeout message states that the order is already in that state, rejected for 3001 and
     * accepted for 3002, matching the trailing notes that it cannot be rejected or accepted again.
     */
    public static final String CANCLE_TAKEOUT_MSG="订单已拒单！";
    public static final String EXIST_TAKEOUT_CODE="3002";//无法接单
    public static final String EXIST_TAKEOUT_MSG="订单已接单！";
}
