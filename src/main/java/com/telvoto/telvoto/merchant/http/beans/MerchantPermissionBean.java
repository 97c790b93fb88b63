/*
 * Permission state of the current account: whether it is valid, its identity type, its sub-account
 * status and its business type.
 */
package com.telvoto.telvoto.merchant.http.beans;

public class MerchantPermissionBean {
    /**
     * 是否有效
     */
    boolean IsValid;
    /**
     * 商家身份类型
     */
    int MerchantIdentityType;
    /**
     * 	1正常 10停用   (对于主商户来说也有状态)
     */
    int SubAccountStatus;
    
    String BusinessType;
    
    public String getBusinessType() {
		return BusinessType;
	}

	public int getMerchantIdentityType() {
        return MerchantIdentityType;
    }
    
    /**
     * Identity type 1 means sub-merchant. MessageActivity uses this check to hide the notification
     * entry row and to show the no-message layout only for sub-merchants.
     */
    public boolean isSubMerchant(){
        return getMerchantIdentityType()==1;
    }

    public int getSubAccountStatus() {
        return SubAccountStatus;
    }
    
    public boolean isValid() {
		return IsValid;
	}

	public void setBusinessType(String businessType) {
		BusinessType = businessType;
	}

	public void setMerchantIdentityType(int merchantIdentityType) {
        MerchantIdentityType = merchantIdentityType;
    }

    public void setSubAccountStatus(int subAccountStatus) {
        SubAccountStatus = subAccountStatus;
    }
    
    public void setValid(boolean isValid) {
		IsValid = isValid;
	}
}
