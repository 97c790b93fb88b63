/*
 * Plain holder for a work card entry with id, employer name and small image, an operator message
 * and a status. Its fields are read and written through getters and setters.
 */
package com.telvoto.telvoto.merchant.http.beans;

public class MakeWorkCardBean {
	int Id;
	String EmployerName;
	String EmployerSmallImg;
	String OperatorMsg;
	/**
	 * Nothing in this class interprets the status code; callers decide what each value means.
	 */
	int Status;
	
	public String getEmployerName() {
		return EmployerName;
	}
	public String getEmployerSmallImg() {
		return EmployerSmallImg;
	}
	public int getId() {
		return Id;
	}
	public String getOperatorMsg() {
		return OperatorMsg;
	}
	public int getStatus() {
		return Status;
	}
	public void setEmployerName(String employerName) {
		EmployerName = employerName;
	}
	public void setEmployerSmallImg(String employerSmallImg) {
		EmployerSmallImg = employerSmallImg;
	}
	public void setId(int id) {
		Id = id;
	}
	public void setOperatorMsg(String operatorMsg) {
		OperatorMsg = operatorMsg;
	}
	public void setStatus(int status) {
		Status = status;
	}
}
