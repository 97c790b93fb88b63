package com.android.customer_view;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * <p>可嵌套布局的RadioGroup：任意层级中的CompoundButton互斥选中</p>
 */
public class NestRadioGroup extends LinearLayout{
	
	// holds the checked id; the selection is empty by default
	private int checkedId = View.NO_ID;
	// tracks children radio buttons checked state
	private CompoundButton.OnCheckedChangeListener checkedChangeListener;
	// when true, checkedChangeListener discards events
	private boolean checkingInternally = false;
	// callback when the checked radio button has changed
	private OnCheckedIdChangeListener checkedIdListener;
	// the hierarchy change listener
	private HierarchyChangeRelay hierarchyRelay;
	
	// ===============================================
	// Constructors
	// ===============================================
	public NestRadioGroup(Context context) {
		super(context);
		init();
	}
	public NestRadioGroup(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}
	private void init() {
		// NO_ID代表所有的RadioButton都没有被选中
		checkedId = View.NO_ID;
		setOrientation(HORIZONTAL);
		
		checkedChangeListener = new CheckedChangeListener();
		
		hierarchyRelay = new HierarchyChangeRelay();
		super.setOnHierarchyChangeListener(hierarchyRelay);
	}
	
	
	// ===============================================
	// Public & Protected methods
	/*编程设置RadioButton间的互斥*/
	public void check(int id) {
		// don't even bother
		if (id != View.NO_ID && (id == checkedId)) {
			return;
		}
		
		checkingInternally = true;
		// 取消上一次的选中
		if (checkedId != View.NO_ID ) {
			setButtonChecked(checkedId, false);
		}
		
		// 设置id对应的RadioButton被选中
		if (id != View.NO_ID) {
			setButtonChecked(id, true);
		}
		checkingInternally = false;
		
		setCheckedId(id);
	}
	@Override
	public void addView(View child, int index, ViewGroup.LayoutParams params) {
		CompoundButton button = findFirstCompoundButton(child);
		if (button != null && button.isChecked()) {
			checkingInternally = true;
			if (checkedId != View.NO_ID) {
				setButtonChecked(checkedId, false);
			}
			checkingInternally = false;
			setCheckedId(button.getId());
		}
		
		super.addView(child, index, params);
	}
	
	@Override
	protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
		return p instanceof RadioLayoutParams;
	}
	@Override
	protected LinearLayout.LayoutParams generateDefaultLayoutParams() {
		return new RadioLayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
	}
	@Override
	public RadioLayoutParams generateLayoutParams(AttributeSet attrs) {
		return new RadioLayoutParams(getContext(), attrs);
	}
	/**
	 * Sets the checked state of the specified compound button.
	 * @param id 组件的id
	 * @param checked are we checking or unchecking the id
	 */
	private void setButtonChecked(int id, boolean checked) {
		View view = (findViewById(id));
		if (view != null && view instanceof CompoundButton) {
			((CompoundButton)view).setChecked(checked);
		}
	}
	
	/**
	 * @param view 当前被检查的一级容器，可以是RadioButton/CheckBox/布局嵌套
	 */
	private static CompoundButton findFirstCompoundButton(View view) {
		if (view instanceof CompoundButton) {
			return (CompoundButton) view;
		}
		
		if (view instanceof ViewGroup) {
			ViewGroup parent = (ViewGroup) view;
			final int count = parent.getChildCount();
			CompoundButton child;

			for (int i = 0; i < count; i++) {
				// 获取当前组内的子组件
				child = findFirstCompoundButton(parent.getChildAt(i));
				if (child != null) {
					return child;
				}
			}
		}
		return null;
	}

	/** Adds every compound button in view, itself or nested, to buttons. */
	private static List<CompoundButton> findCompoundButtons(View view, List<CompoundButton> buttons) {
		if (view instanceof CompoundButton) {
			buttons.add((CompoundButton) view);
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				findCompoundButtons(((ViewGroup) view).getChildAt(i), buttons);
			}
		}
		return buttons;
	}

	/*setOnCheckedChangeListener接口回调*/
	private void setCheckedId(int id) {
		this.checkedId = id;
		
		if (this.checkedIdListener != null) {
			this.checkedIdListener.onCheckedIdChanged(this, checkedId);
		}
	}
	public int getCheckedRadioButtonId() {
		return checkedId;
	}

	/** 
	 * This set the state of any of the children that have been marked as
	 * checked.
	 *
	 * @see #addView(View, int, android.view.ViewGroup.LayoutParams)
	 */
	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		
		if (checkedId != View.NO_ID) {
			checkingInternally = true;
			
			setButtonChecked(checkedId, true);
			
			checkingInternally = false;
			
			setCheckedId(checkedId);
		}
	}


	// ===============================================
	// Listeners
	// ===============================================
	public static interface OnCheckedIdChangeListener {
		void onCheckedIdChanged(NestRadioGroup group, int checkedId);
	}
	public void setOnCheckedChangeListener(OnCheckedIdChangeListener listener) {
		this.checkedIdListener = listener;
	}

	
	@Override
	public void setOnHierarchyChangeListener(OnHierarchyChangeListener listener) {
		hierarchyRelay.userListener = listener;
	}

	// ===============================================
	// Inner classes
	// ===============================================
	/** 布局参数的适配子类 */
	public static class RadioLayoutParams extends LinearLayout.LayoutParams {

		// 直接继承的其父类的构造方法
		public RadioLayoutParams(int width, int height) {
			super(width, height);
		}
		
		public RadioLayoutParams(Context c, AttributeSet attrs) {
			super(c, attrs);
		}
		
		@Override
		protected void setBaseAttributes(TypedArray a, int widthAttr, int heightAttr) {
			if (a.hasValue(widthAttr)) {
				width = a.getLayoutDimension(widthAttr, "layout_width");
			} else {
				width = WRAP_CONTENT;
			}

			if (a.hasValue(heightAttr)) {
				height = a.getLayoutDimension(heightAttr, "layout_height");
			} else {
				height = WRAP_CONTENT;
			}
		}
	}
	
	/** <p>CompoundButton.OnCheckedChangeListener接口实现</p> */
	private class CheckedChangeListener implements CompoundButton.OnCheckedChangeListener {
		/**
		 * Called when the checked state of a compound button has changed.
		 *
		 * @param buttonView The compound button view whose state has changed.
		 * @param isChecked  The new checked state of buttonView.
		 */
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			// prevents from infinite recursion
			if (checkingInternally) {
				return;
			}
			
			checkingInternally = true;
			if (checkedId != View.NO_ID) {
				setButtonChecked(checkedId, false);
			}
			checkingInternally = false;
			
			// an unchecked button leaves nothing checked
			int id = isChecked ? buttonView.getId() : View.NO_ID;
			setCheckedId(id);
		}
	}
	
	private class HierarchyChangeRelay implements OnHierarchyChangeListener {
		
		private ViewGroup.OnHierarchyChangeListener userListener;
		/**
		 * Called when a new child view has been added to the hierarchy.
		 *
		 * @param parent The view that has been modified by the change in the hierarchy.
		 * @param child  The view that is added to the hierarchy.
		 */
		@Override
		@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
		public void onChildViewAdded(View parent, View child) {
			// checks the new child radio button
			if (parent == NestRadioGroup.this) {
				// every compound button in the child, nested ones included, joins the group
				for (CompoundButton btn : findCompoundButtons(child, new ArrayList<CompoundButton>())) {
					int id = btn.getId();
					if (id == View.NO_ID) {
						// 兼容版本17
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
							id = View.generateViewId();
							btn.setId(id);
						}
					}
					
					btn.setOnCheckedChangeListener(checkedChangeListener);
				}
			}
			
			if (userListener != null) {
				userListener.onChildViewAdded(parent, child);
			}
		}
		/**
		 * Called when a child view has been removed from receiver hierarchy.
		 *
		 * @param parent The view that has been modified by the change in the hierarchy.
		 * @param child  The view that is removed from the hierarchy.
		 */
		@Override
		public void onChildViewRemoved(View parent, View child) {
			if (parent == NestRadioGroup.this) {
				for (CompoundButton btn : findCompoundButtons(child, new ArrayList<CompoundButton>())) {
					btn.setOnCheckedChangeListener(null);  // 解除
				}
			}
			
			if (userListener != null) {
				userListener.onChildViewRemoved(parent, child);
			}
		}
	}

}
