package com.adventnet.servicedesk.helpdesk.form;

import org.apache.struts.action.ActionForm;

/**
 * <p>Form bean of the change password and reset password pages.</p>
 */
public class ChangePasswordForm extends ActionForm
	{
		/**
		 * Every field stays null until Struts fills it from a request parameter of the same name.
		 */
		private String loginName = null;
		private String domainName = null;
		private String oldPwd = null;
		private String newPwd = null;
		private String confirmNewPwd = null;
		private String changePwdButton = null;
		private String resetPwdButton = null;
		private String sendPwdMail = null;
		private String fileProtectPwd = null;

		public String getLoginName()
			{
				return loginName;
			}
		public void setLoginName(String loginNameArg)
			{
				this.loginName = loginNameArg;
			}
		public String getDomainName()
			{
				return domainName;
			}
		public void setDomainName(String domainNameArg)
			{
				this.domainName = domainNameArg;
			}
		public String getOldPwd()
			{
				return oldPwd;
			}
		public void setOldPwd(String oldPwdArg)
			{
				this.oldPwd = oldPwdArg;
			}
		public String getNewPwd()
			{
				return newPwd;
			}
		public void setNewPwd(String newPwdArg)
			{
				this.newPwd = newPwdArg;
			}
		/**
		 * <p>The accessors keep the lower-case form ChangePasswordAction calls.</p>
		 */
		public String getconfirmNewPwd()
			{
				return confirmNewPwd;
			}
		public void setconfirmNewPwd(String confirmNewPwdArg)
			{
				this.confirmNewPwd = confirmNewPwdArg;
			}
		public String getChangePwdButton()
			{
				return changePwdButton;
			}
		public void setChangePwdButton(String changePwdButtonArg)
			{
				this.changePwdButton = changePwdButtonArg;
			}
		public String getResetPwdButton()
			{
				return resetPwdButton;
			}
		public void setResetPwdButton(String resetPwdButtonArg)
			{
				this.resetPwdButton = resetPwdButtonArg;
			}
		public String getSendPwdMail()
			{
				return sendPwdMail;
			}
		public void setSendPwdMail(String sendPwdMailArg)
			{
				this.sendPwdMail = sendPwdMailArg;
			}
		public String getFileProtectPwd()
			{
				return fileProtectPwd;
			}
		public void setFileProtectPwd(String fileProtectPwdArg)
			{
				this.fileProtectPwd = fileProtectPwdArg;
			}
	}
