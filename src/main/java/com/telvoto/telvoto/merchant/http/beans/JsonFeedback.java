package com.telvoto.telvoto.merchant.http.beans;

public class JsonFeedback {
	/**
	 * 意见内容
	 */
	public String CommentText;
	/**
	 * 资源类型	1：商城管理系统 2：商户中心 3：商城
	 */
	public int ResourceType = 2;
	/**
	 * 反馈类型 1：功能建议 2：Bug反馈
	 */
	public int FeedType = 1;
}
