/*
 * Frame layout that shows one of its children at a time: the content view found after inflation or
 * one of four status pages. setStatus builds a page the first time it is asked for, using the
 * shared static Config, adds it as a new child and hides every other child. Later Config changes
 * therefore only affect pages not yet built. Tip pages carry a reload button that forwards clicks
 * to the listener set with setOnReloadListener.
 */
package com.sn.library.view.loading;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sn.library.R;
import com.sn.library.util.PxDpUtils;

/**
 * 加载状态布局：包裹一个内容子View（布局文件中的第一个子View），在内容、空数据、错误、无网络、加载中
 * 几个页面之间切换。除内容外的页面在第一次显示时按全局配置getConfig()创建。
 */
public class LoadingLayout extends FrameLayout {

	/** setStatus的取值 */
	public static final int STATUS_SUCCESS = 0;
	public static final int STATUS_EMPTY = 1;
	public static final int STATUS_ERROR = 2;
	public static final int STATUS_NO_NETWORK = 3;
	public static final int STATUS_LOADING = 4;

	/**
	 * Static, so every LoadingLayout in the process reads the same settings.
	 */
	private static Config mConfig = new Config();

	/**
	 * Null when the layout file gives no child; STATUS_SUCCESS then hides every page and shows
	 * nothing.
	 */
	private View contentView;
	/**
	 * The four pages stay null until their status is first requested.
	 */
	private View emptyPage;
	private View errorPage;
	private View noNetworkPage;
	private View loadingPage;

	private OnReloadListener listener;

	/**
	 * Only this constructor exists, so the layout is meant to be inflated from XML.
	 */
	public LoadingLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		// Only the first child from the layout file is the content; the pages are added after it.
		if (getChildCount() > 0) {
			contentView = getChildAt(0);
		}
	}

	/**
	 * 切换页面：0 内容，1 空数据，2 错误，3 无网络，4 加载中，其他值不做处理
	 * 
	 * @param status
	 */
	public void setStatus(int status) {
		View shown;
		switch (status) {
		case STATUS_SUCCESS:
			shown = contentView;
			break;
		case STATUS_EMPTY:
			if (emptyPage == null)
				emptyPage = createTipPage(mConfig.emptyText, mConfig.emptyImage);
			shown = emptyPage;
			break;
		case STATUS_ERROR:
			if (errorPage == null)
				errorPage = createTipPage(mConfig.errorText, mConfig.errorImage);
			shown = errorPage;
			break;
		case STATUS_NO_NETWORK:
			if (noNetworkPage == null)
				noNetworkPage = createTipPage(mConfig.noNetworkText, mConfig.noNetworkImage);
			shown = noNetworkPage;
			break;
		case STATUS_LOADING:
			if (loadingPage == null) {
				// Inflating against this gives the root FrameLayout layout params; attachToRoot
				// false returns the inflated view itself, which is then added.
				loadingPage = LayoutInflater.from(getContext()).inflate(mConfig.loadingPageLayout, this, false);
				addView(loadingPage);
			}
			shown = loadingPage;
			break;
		default:
			// An unknown status returns before the loop, leaving visibility unchanged.
			return;
		}
		// Every child is visited, including any extra views from the layout file, so anything
		// other than the chosen page is set to GONE.
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			child.setVisibility(child == shown ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * 图片、提示文字和重新加载按钮竖直居中排列的页面
	 */
	private View createTipPage(String text, int imageId) {
		Context context = getContext();
		LinearLayout page = new LinearLayout(context);
		page.setOrientation(LinearLayout.VERTICAL);
		page.setGravity(Gravity.CENTER);
		// The Config color is a resource id; a value that is not a color resource makes getColor
		// throw Resources.NotFoundException.
		page.setBackgroundColor(ContextCompat.getColor(context, mConfig.pageBackgroundColor));

		// An image id of 0 or less leaves the page without an image.
		if (imageId > 0) {
			ImageView image = new ImageView(context);
			image.setImageResource(imageId);
			page.addView(image);
		}

		// An empty text, such as the error text AppConfig sets, leaves only the image and button.
		if (!TextUtils.isEmpty(text)) {
			TextView tip = new TextView(context);
			tip.setText(text);
			tip.setTextColor(ContextCompat.getColor(context, mConfig.tipTextColor));
			tip.setTextSize(TypedValue.COMPLEX_UNIT_SP, mConfig.tipTextSize);
			tip.setGravity(Gravity.CENTER);
			tip.setPadding(0, PxDpUtils.dp2px(context, 10), 0, 0);
			page.addView(tip);
		}

		Button reload = new Button(context);
		reload.setText(mConfig.reloadButtonText);
		reload.setTextSize(TypedValue.COMPLEX_UNIT_SP, mConfig.reloadButtonTextSize);
		reload.setTextColor(ContextCompat.getColor(context, mConfig.reloadButtonTextColor));
		// The listener field is read at click time, so a listener set after the page was built
		// still receives clicks.
		reload.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (listener != null)
					listener.onReload(v);
			}
		});
		// Width and height are dp; the defaults 150x40 at density 2.0 become 300x80 pixels.
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				PxDpUtils.dp2px(context, mConfig.reloadButtonWidth), PxDpUtils.dp2px(context, mConfig.reloadButtonHeight));
		params.topMargin = PxDpUtils.dp2px(context, 20);
		page.addView(reload, params);

		// Each page fills the layout, covering the content while it is shown.
		addView(page, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		return page;
	}

	/**
	 * Null removes the listener; reload clicks are then ignored.
	 */
	public void setOnReloadListener(OnReloadListener listener) {
		this.listener = listener;
	}

	/**
	 * 全局配置，对之后第一次显示的页面生效
	 */
	public static Config getConfig() {
		return mConfig;
	}

	/**
	 * Called with the reload button that was tapped.
	 */
	public interface OnReloadListener {
		void onReload(View v);
	}

	/**
	 * 各页面的文字、图片、颜色（颜色资源id）和尺寸（文字sp，按钮dp），setter可链式调用
	 */
	public static class Config {

		/**
		 * Tip texts; an empty string leaves the text line off that page.
		 */
		private String errorText = "加载失败，请稍后重试";
		private String emptyText = "暂无数据";
		private String noNetworkText = "无网络连接，请检查网络";
		/**
		 * Drawable resource ids; 0 leaves the image off.
		 */
		private int errorImage = R.mipmap.ic_load_status_error;
		private int emptyImage = R.mipmap.ic_load_status_empty;
		private int noNetworkImage = R.mipmap.ic_load_status_no_network;
		/**
		 * Colors are resource ids resolved with ContextCompat.getColor, not ARGB values.
		 */
		private int tipTextColor = R.color.gray;
		/**
		 * Text sizes are in sp.
		 */
		private int tipTextSize = 14;
		private int pageBackgroundColor = R.color.full_transparent;
		private String reloadButtonText = "重新加载";
		private int reloadButtonTextSize = 14;
		private int reloadButtonTextColor = R.color.gray;
		/**
		 * Button size in dp, converted with PxDpUtils.dp2px when the page is built.
		 */
		private int reloadButtonWidth = 150;
		private int reloadButtonHeight = 40;
		/**
		 * Layout resource inflated for the loading page; read only the first time that page is
		 * shown.
		 */
		private int loadingPageLayout = R.layout.common_loading_page;

		public Config setErrorText(String text) {
			errorText = text;
			return this;
		}

		public Config setEmptyText(String text) {
			emptyText = text;
			return this;
		}

		public Config setNoNetworkText(String text) {
			noNetworkText = text;
			return this;
		}

		public Config setErrorImage(int id) {
			errorImage = id;
			return this;
		}

		public Config setEmptyImage(int id) {
			emptyImage = id;
			return this;
		}

		public Config setNoNetworkImage(int id) {
			noNetworkImage = id;
			return this;
		}

		public Config setAllTipTextColor(int colorId) {
			tipTextColor = colorId;
			return this;
		}

		public Config setAllTipTextSize(int sp) {
			tipTextSize = sp;
			return this;
		}

		public Config setAllPageBackgroundColor(int colorId) {
			pageBackgroundColor = colorId;
			return this;
		}

		public Config setReloadButtonText(String text) {
			reloadButtonText = text;
			return this;
		}

		public Config setReloadButtonTextSize(int sp) {
			reloadButtonTextSize = sp;
			return this;
		}

		public Config setReloadButtonTextColor(int colorId) {
			reloadButtonTextColor = colorId;
			return this;
		}

		public Config setReloadButtonWidthAndHeight(int widthDp, int heightDp) {
			reloadButtonWidth = widthDp;
			reloadButtonHeight = heightDp;
			return this;
		}

		public Config setLoadingPageLayout(int id) {
			loadingPageLayout = id;
			return this;
		}
	}
}
