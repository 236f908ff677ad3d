/*
 * Base activity for screens with a custom toolbar: it sets a shared toolbar layout as content,
 * installs its toolbar as the support action bar and inflates the subclass's layout from
 * getContentViewID into a frame inside it. Helpers then fill a left title or back view, a centered
 * title and a right bar of buttons kept in call order. Each part is found by id on first use and
 * kept in a field. A subclass may also give a menu resource and a click handler.
 */
package com.sn.library.app;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sn.library.R;
import com.sn.library.util.ImageUtils;
import com.sn.library.util.PxDpUtils;

/**
 * 带有ActionBar样式的基类
 *
 */
public abstract class ActionBarActivity extends BaseActivity {

	
	private FrameLayout baseContent;
	private Toolbar toolbar;
	
	private TextView tvTitle;
	private TextView tvLeftTitle;
	private LinearLayout barLayout;

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_left_title_bar);
		
		initView();
	}

	private void initView() {
		baseContent = findViewById(R.id.contentLayout);
		toolbar = findViewById(R.id.toolbar);
	    // Clears the toolbar's own title text; titles set later through setTitle go to the
	    // centered text view instead.
	    toolbar.setTitle("");
	    setSupportActionBar(toolbar);
	    

	    
		// Zero or a negative id adds no content. Inflating without a parent drops the root
		// element's layout attributes, so addView gives it the frame's defaults.
		int id = getContentViewID();
		if (id > 0) {
			View view = LinearLayout.inflate(this, id, null);
			baseContent.addView(view);
		}
	}

	/**
	 * 展示内容布局内容
	 * 
	 * @return
	 */
	protected abstract int getContentViewID();

	/**
	 * 设置左边标题栏目
	 * 
	 * @param title
	 * @param resId
	 * @param listener
	 */
	public void showBack(CharSequence title, int resId, View.OnClickListener listener) {
		// Does nothing before onCreate has found the toolbar. Title and icon are handled apart: an
		// empty title keeps the current text, and resId 0 keeps the current icon and listener.
		if (toolbar == null)
			return;
		if (!TextUtils.isEmpty(title)) {
			if (tvLeftTitle == null)
				tvLeftTitle = findViewById(R.id.text_title_left);
            tvLeftTitle.setText(title);
            tvLeftTitle.setVisibility(View.VISIBLE);
		}

		if (resId > 0) {
			if (tvLeftTitle == null)
				tvLeftTitle = findViewById(R.id.text_title_left);
			ImageUtils.setCompoundDrawablesLeft(tvLeftTitle, resId);
			// The listener is attached only when an icon is given, so a title-only call leaves the
			// view without one.
			tvLeftTitle.setOnClickListener(listener);
			tvLeftTitle.setVisibility(View.VISIBLE);
		}
		
	}

	/**
	 * 设置title文本
	 */
	@Override
	public void setTitle(CharSequence title) {
		if (TextUtils.isEmpty(title))
			return;

		if (tvTitle == null)
		    tvTitle = findViewById(R.id.text_title_center);
		// If the layout has no centered title view the call has no effect; otherwise the toolbar's
		// own title is cleared so the text is not shown twice.
		if (tvTitle != null) {
		     toolbar.setTitle(null);
		     tvTitle.setText(title);
		     tvTitle.setVisibility(View.VISIBLE);
		}
	}
	/**
	 * 在右边布局内增加文字Button控件
	 * 
	 * @param title
	 * @param listener
	 */
	public void addButton(CharSequence title, View.OnClickListener listener) {
		if (TextUtils.isEmpty(title))
			return;
		// Each call appends a new button at the end of the right bar, so the first button added
		// has index 0 in getRightButtonByIndex.
		if (barLayout == null)
			barLayout = findViewById(R.id.right_bar_layout);
		if (barLayout != null) {
			Button textBtn = (Button) LayoutInflater.from(this).inflate(R.layout.btn_text_actionbar, null);
			textBtn.setText(title);
			textBtn.setPadding(PxDpUtils.dp2px(this, 0), 0, PxDpUtils.dp2px(this, 10), 0);
			textBtn.setOnClickListener(listener);

			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			params.setMargins(PxDpUtils.dp2px(this, 0), 5, PxDpUtils.dp2px(this, 0), 5);
			textBtn.setLayoutParams(params);

			barLayout.addView(textBtn);
			barLayout.setVisibility(View.VISIBLE);
		}

	}
	/**
	 * 在右边布局内增加带图标的Button控件
	 * 
	 * @param title
	 * @param listener
	 */
	public void addButtonWithIcon(CharSequence title, Drawable drawableLeft, Drawable drawableTop, Drawable drawableRight,
			Drawable drawableBottom, View.OnClickListener listener) {
		if (TextUtils.isEmpty(title))
			return;
		if (barLayout == null) {
			barLayout = findViewById(R.id.right_bar_layout);
		}
		if (barLayout != null) {
			Button textBtn = (Button) LayoutInflater.from(this).inflate(R.layout.btn_text_actionbar, null);
			textBtn.setText(title);

			// setCompoundDrawables draws each drawable within its own bounds, so each one given
			// gets bounds of its minimum size here; a null slot leaves that side empty.
			if (null != drawableLeft) {
				drawableLeft.setBounds(0, 0, drawableLeft.getMinimumWidth(), drawableLeft.getMinimumHeight());
			}
			if (null != drawableTop) {
				drawableTop.setBounds(0, 0, drawableTop.getMinimumWidth(), drawableTop.getMinimumHeight());
			}
			if (null != drawableRight) {
				drawableRight.setBounds(0, 0, drawableRight.getMinimumWidth(), drawableRight.getMinimumHeight());
			}
			if (null != drawableBottom) {
				drawableBottom.setBounds(0, 0, drawableBottom.getMinimumWidth(), drawableBottom.getMinimumHeight());
			}

			textBtn.setCompoundDrawablePadding(PxDpUtils.dp2px(this, 3));
			textBtn.setCompoundDrawables(drawableLeft, drawableTop, drawableRight, drawableBottom);
			textBtn.setPadding(PxDpUtils.dp2px(this, 0), 0, PxDpUtils.dp2px(this, 10), 0);
			textBtn.setOnClickListener(listener);

			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			params.setMargins(PxDpUtils.dp2px(this, 0), 5, PxDpUtils.dp2px(this, 0), 5);
			textBtn.setLayoutParams(params);
			
			barLayout.addView(textBtn);
			barLayout.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * 增加右侧按钮
	 * 
	 * @param resId
	 * @param listener
	 */
	public void addButton(int resId, View.OnClickListener listener) {
		// resId 0 or less adds nothing; the image button gets 15 dp of right padding and no
		// explicit layout parameters, unlike the text buttons.
		if (resId > 0) {
			if (barLayout == null)
				barLayout = findViewById(R.id.right_bar_layout);
			if (barLayout != null) {
				ImageView image_btn = (ImageView) LayoutInflater.from(this).inflate(R.layout.btn_img_actionbar, null);
				image_btn.setOnClickListener(listener);
				image_btn.setPadding(PxDpUtils.dp2px(this, 0), 0, PxDpUtils.dp2px(this, 15), 0);
				image_btn.setImageDrawable(getResources().getDrawable(resId));

				barLayout.addView(image_btn);
				barLayout.setVisibility(View.VISIBLE);
			}
		}
	}
	
	/**
	 * 根据索引获得右边的控件
	 * 
	 * @param index
	 * @return
	 */
	public View getRightButtonByIndex(int index) {
		// barLayout is set only by the add methods, so this returns null until one of them has
		// run. Indexes count every child in add order; out of range, including negative, gives
		// null.
		if (null == barLayout)
			return null;

		if (barLayout.getChildCount() > index) {
			return barLayout.getChildAt(index);
		} else {
			return null;
		}
	}
	
	/**
	 * 获得menu的layout创建menu
	 */
	protected int getMenuLayoutId() {
		return 0;
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The support action bar clears the toolbar's menu and rebuilds it here, so the menu from
		// getMenuLayoutId() is inflated here each time.
		setInflateMenu();
		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * 利用layout创建menu
	 */
	private void setInflateMenu() {
		// Inflates onto the toolbar itself rather than into the menu argument, and replaces the
		// toolbar's click listener on each call, routing clicks to callbackOnMenuAction.
		if (getMenuLayoutId() > 0) {
			toolbar.inflateMenu(getMenuLayoutId());
			toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
				@Override
				public boolean onMenuItemClick(MenuItem item) {
					return callbackOnMenuAction(item);
				}
			});
		}
	}

	/**
	 * menu点击事件
	 * 
	 * @param item
	 */
	protected boolean callbackOnMenuAction(MenuItem item) {
		// Reports every click as not handled; subclasses override and return true for the items
		// they consume.
		return false;
	}
}
