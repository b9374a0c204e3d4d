/*
 * Validates a phone number and a password typed by the user; each method shows one short Toast
 * with the reason and returns false at the first rule that fails, checking null or empty first,
 * then length, then the allowed pattern.
 */
package com.tortemex.selfdriving.common;

import android.content.Context;
import android.widget.Toast;

/**
 * 用来检测用户输入的用户名和密码是否出错的类
 *
 *
 */
public class CheckInput {

	/**
	 * 检测手机号码的方法
	 *
	 * @param uphoneStr
	 *            需要检测的手机号码
	 * @param mContext
	 *            上下文对象
	 * @return 是否通过检测
	 */
	public static Boolean checkPhone(String uphoneStr, Context mContext) {
		// Accepts 13 or 18 followed by any digit, or 15 followed by any digit but 4, then 8 more
		// digits: 11 digits in all, so 15012345678 passes and 15412345678 fails.
		String regexphone = "^((13[0-9])|(15[^4,\\D])|(18[0-9]))\\d{8}$";
		if (uphoneStr == null || uphoneStr.equalsIgnoreCase("")) {
			Toast.makeText(mContext, "手机号不能为空", Toast.LENGTH_SHORT).show();
			return false;
		} else {
			if (uphoneStr.length() != 11) {
				Toast.makeText(mContext, "手机号码位数不正确", Toast.LENGTH_SHORT).show();
				return false;
			} else {
				if (!uphoneStr.matches(regexphone)) {
					Toast.makeText(mContext, "手机号码的格式不正确", Toast.LENGTH_SHORT).show();
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * 检测密码的方法
	 *
	 * @param psw
	 *            需要检测的密码
	 * @param mContext
	 *            上下文对象
	 * @return 是否通过检测
	 */
	public static Boolean checkPsw(String psw, Context mContext) {
		String regex = "^[A-Za-z0-9]+$";
		if (psw == null || psw.equalsIgnoreCase("")) {
			Toast.makeText(mContext, "密码不能为空", Toast.LENGTH_SHORT).show();
			return false;
		} else {
			// Length is tested before the character pattern, so a 5-character input containing
			// symbols gets only the length message.
			if (psw.length() < 6 || psw.length() > 20) {
				Toast.makeText(mContext, "请输入6~20位的密码", Toast.LENGTH_SHORT)
						.show();
				return false;
			} else {
				if (!psw.matches(regex)) {
					Toast.makeText(mContext, "密码只能包含数字和英文字母",
							Toast.LENGTH_SHORT).show();
					return false;
				}
			}
		}
		return true;
	}
}
